/*
 * Contract for deciding whether a received byte message is accepted.
 */
package sts.drivers.cardholder;

public interface MessageReceiver {
		
	public boolean acceptMessage(byte[] message);
	
}
