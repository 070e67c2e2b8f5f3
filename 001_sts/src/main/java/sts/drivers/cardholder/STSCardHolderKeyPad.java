package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;

/**
 * Cardholder keypad device driver, which adds PIN entry, key reads and menus to the display
 * contract.
 */
public
interface STSCardHolderKeyPad
{
public static final String version = "STS Cardholder Keypad 1.80 29/09/2009";

public
String getVersion();

public
void setParent(STSTerminal parent);

public
void open()
	throws STSCardReaderException;

public
void close();

public
boolean getState();

public
byte[] exchangeAPDU(byte[] originalRequest, int originalRequestType);

/**
In theory, a layer pass-through mechanism

@param originalRequest A downcall from something
@param originalRequestType Request type parameter
@return A reply
*/
public
byte[] transportLayer(byte[] originalRequest, int originalRequestType);

public
void interruptTransportLayer();

/**
@param requestPayload payload
@param responseTimeoutMillis The amount of time to wait for a response
@return the response
*/
public
byte[] checkPIN(byte[] requestPayload, int responseTimeoutMillis);

public
byte[] getKey();
/**
@param timeoutMillis milliseconds to wait for the key
@return key entry
*/
public
byte[] getKey(int timeoutMillis);

public
byte[] getMenuOption(String prompt,
						 int timeoutMillis,
						 String[] options,
						 int[] responseCodes,
						 int initialOptionIndex);

/**
 * Runs the given number of commands from the macro APDU, one after another.
 */
public
byte[] executePINMacro(byte[] macroAPDU,int numberOfMacroCommandsToExecute);

} /* end of class 'STSCardHolderKeyPad' */
