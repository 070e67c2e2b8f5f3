package sts.drivers.cardholder;

import java.io.FileOutputStream;

/**
 *
 * Interface to be implemented by
 * serial protocol layers.
 *
 */
public interface STSSerialProtocolLayerIF
{
    /**
     * Interface fields are implicitly static and final, so this is a constant shared by all
     * implementations.
     */
    public static String version = "STS Serial Protocol Layer Interface 1.10 26/04/05";
    /**
     * Returns the version of the protocol layer that is being used.
     * @return The version information for the interface or class that is implementing
     * this function.
     */
    public String getVersion();
    /**
     * Opens the driver for use.
     * @param commPortName Name of the comm. port to open (e.g. "COM1").
     * @param capabilities The capabilities string.
     * @param protocolPageTimeout Timeout value, set in milliseconds.
     * @param protocolNumRetries Number of retries.
     */
    public void open(String commPortName, String capabilities,int protocolPageTimeout,int protocolNumRetries) throws Exception;
    /**
     * Closes the driver.
     *
     */
    public void close();
    /**
     * Sends a message through the protocol layer and returns the response.
     *
     * @param message The message that is sent to the interface.
     * @param messageLength The length of the actual message within the array.
     * @return The response message.
     */
    public byte[] protocolLayer(byte[] message,int messageLength);
    /**
     * Lets another thread stop a protocolLayer call that is in progress.
     */
    public void interruptTransportLayer();
    /**
     * Have we synced with the reader for the first time?
     * @return True if we have synced with the reader for the first time
     */
    boolean hasSyncedForFirstTime();
    /**
     * Resets the synced state.
     */
    public void resetSynced();
    /**
     * Sets the amount.
     * @param amount The amount as a long value.
     */
    void setAmount(long amount);
    /**
     * Sets the cashback amount.
     * @param cashbackAmount The cashback amount as a long value.
     */
    void setCashbackAmount(long cashbackAmount);
    /**
     * Sets the currency code as an integer number.
     * @param code The currency code value.
     */
    void setCurrencyCode(int code);
    /**
     * Sets the transaction type.
     * @param type The type of transaction that is going to be performed.
     */
    void setTransactionType(int type);
    /**
     * Enables or disables the PIN try counter.
     * @param inUse True or false
     * @param tryCounter The try counter.
     */
    void setPinTryCounter(boolean inUse, int tryCounter);
    /**
     * Enable debugging.
     * @param d Enable debugging output true or false
     */
    public void setDebugOn(boolean d);
    /**
     * Set the debug output stream.
     * @param o The output stream <code>{@link java.io.FileOutputStream}</code> object used
     * for the log files.
     */
    public void setDebugOutputStream(FileOutputStream o);
}
