/*
 * Serial pin pad reader driver that, once opened, wraps the serial port as a physical layer and
 * hands off to subclasses to build further layers on top; the request paths turn card reader
 * exceptions into error response bytes instead of throwing.
 */
package sts.drivers.cardholder;

public abstract
class STSAbstractLayeredSerialPinPadReader  extends STSSerialSmartPinPadReader
{
private static final String version =
	"Abstract Layered Serial Pin Pad Reader Driver 1.10 07/02/2008";

public
String getVersion()
{
	return version;
}

protected
STSCardReaderLayerInterface physicalLayer;

public
void open()
	throws STSCardReaderException
{
 	super.open();
	// physicalLayer is assigned before setupLayers so the abstract setup step can already reach
	// it.
	physicalLayer = new STSSerialPortLayerWrapper(port);
	setupLayers();
}

protected
abstract
void setupLayers()
	throws STSCardReaderException;

protected synchronized
byte[] protocolLayer(byte[] command, int timeout)
{
	try
		{
		// A failure comes back as the exception's error response bytes, so the caller gets bytes
		// rather than an exception.
		return sendAndReceiveAPDULayer(command, timeout, false);
		}
	catch (STSCardReaderException e)
		{
		return e.getErrorResponse();
		}
}

protected
abstract
byte[] sendAndReceiveAPDULayer(byte[] command,
										 int timeout,
										 boolean isNotify)
	throws STSCardReaderException;

public synchronized
byte[] transportLayer(byte[] command, int timeout)
{
	try
		{
		return sendAndReceiveTransportLayer(command, timeout, false);
		}
	catch (STSCardReaderException e)
		{
		return e.getErrorResponse();
		}
}

protected
abstract
byte[] sendAndReceiveTransportLayer(byte[] command,
												int timeout,
												boolean isNotify)
	throws STSCardReaderException;

public
void interruptTransportLayer()
{
	interruptLayers();
}

protected
abstract
void interruptLayers();


public
boolean isNotify(byte[] msg, int sourcePortNumber)
{
	try
		{
		return physicalLayer.isMessageComplete(msg, sourcePortNumber);
		}
	catch (STSCardReaderException e)
		{
		// If the physical layer cannot judge the message, it is treated as complete.
		return true;
		}
}

} /* end of class 'STSAbstractLayeredSerialPinPadReader' */
