/*
 * Contract for one layer in a stacked card reader link: each layer is joined to the layers above
 * and below it, and can send, receive, exchange, interrupt and decide whether a message is
 * complete.
 */
package sts.drivers.cardholder;

public
interface STSCardReaderLayerInterface
{
public
void setLayerAbove(STSCardReaderLayerInterface thisLayer);

public
void setLayerBelow(STSCardReaderLayerInterface thisLayer);

public
byte[] sendAndReceive(final byte[] originalRequest,
				final int originalRequestType,
				boolean isNotify)
	throws STSCardReaderException;

public
void send(final byte[] originalRequest)
	throws STSCardReaderException;

public
byte[] receive(int timeoutMillis, boolean isNotify)
	throws STSCardReaderException;

public
void interrupt();

public
boolean isMessageComplete(byte[] msg, int sourcePortNumber)
	throws STSCardReaderException;

} /* end of class 'STSCardReaderLayerInterface' */
