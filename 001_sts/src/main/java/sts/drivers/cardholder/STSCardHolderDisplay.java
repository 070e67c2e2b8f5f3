package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.drivers.common.displaymessage.DisplayMessageSource;

/**
 * Cardholder display device driver; each method works on the device opened by open().
 */
public
interface STSCardHolderDisplay extends DisplayMessageSource
{
public static final String version = "STS Cardholder Display 1.50 26/06/2009";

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

/**
 * Sends a raw APDU to the device and returns the device's reply bytes.
 */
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
void setParameter(int parameterLabel, String data, int position);

/**
@param parameterLabel A label for a parameter
@param value new value for the parameter
*/
public
void setParameter(String parameterLabel, int value);

/**
 * The code table chooses the character set for the text; force sets whether the text is shown at
 * once.
 */
public
byte[] displayText(int lcdCodeTable, int displayPosition, String text, boolean force);

public
byte[] displayText(int lcdCodeTable, int displayPosition,
			int time, String text, boolean forceDisplay);

public
String getLanguage();

public
int getCurrentCodeTable();

public
void displayMessage(int messageNumber);

public
void beep();

} /* end of class 'STSCardHolderDisplay' */
