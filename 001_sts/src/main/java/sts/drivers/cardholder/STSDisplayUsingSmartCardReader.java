/*
 * Drives a cardholder display through the terminal's smart card reader. setParent takes the reader
 * and terminal, and open() then loads a message-language handler by reflection. Message,
 * code-table, language, parameter and listener calls go to that handler, while beep and
 * displayText build reader commands and send them straight through the reader. Calls that use the
 * handler need open() first, since it is only set there and close() drops it; debug output goes
 * through the terminal, so setParent must come before anything that logs.
 */
package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSLanguageUtilities;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageListener;

public class STSDisplayUsingSmartCardReader
    implements STSCardHolderDisplay
{
    private static final String VERSION = "STS Display Using Smart Card Reader  V1.00 27/04/2007";
    private STSSmartCardReader cardReader;
    private STSTerminal terminal;
    /**
     * Null until open() succeeds and null again after close(). displayMessage,
     * getCurrentCodeTable, getLanguage and setParameter dereference it directly, while the
     * listener methods check for null first.
     */
    private STSDisplayMessageLanguage display = null;
    /**
     * Only set after the handler has loaded, so a failed open() leaves it false; getState reports
     * it.
     */
    private boolean open = false;
    /**
     * Fixed command that beep() sends unchanged.
     */
    private static final byte COMMAND_BEEP[] = {
        -1, 10, 0, 0, 0, 0
    };

    public STSDisplayUsingSmartCardReader()
    {
    }

    public String getVersion()
    {
        return "STS Display Using Smart Card Reader  V1.00 27/04/2007";
    }

    public void setParent(STSTerminal parentTerminal)
    {
        cardReader = parentTerminal.getSmartCardReader();
        terminal = parentTerminal;
        // terminal is assigned before this call because debugTime forwards to it.
        debugTime("[STSDisplayUsingSmartCardReader-setParent] complete");
    }

    public void open()
        throws STSCardReaderException
    {
        // Both checks reject an open() made before setParent, or made with a parent that has no
        // card reader.
        if(cardReader == null)
            throw new STSCardReaderException("STSDisplayUsingSmartCardReader requires a card reader");
        if(terminal == null)
            throw new STSCardReaderException("STSDisplayUsingSmartCardReader requires a terminal");
        // A new handler instance is created on every open(). If loading throws, display and open
        // keep their previous values.
        display = loadMessageHandler(terminal);
        display.setParent(terminal);
        open = true;
    }

    public void close()
    {
        open = false;
        display = null;
    }

    public byte[] exchangeAPDU(byte commandBytes[], int timeout)
    {
        return cardReader.exchangeAPDU(commandBytes, timeout);
    }

    public byte[] transportLayer(byte commandBytes[], int timeout)
    {
        return cardReader.transportLayer(commandBytes, timeout);
    }

    /**
     * The class name comes from the terminal registry and is created with its no-arg constructor.
     * The resulting object must implement STSDisplayMessageLanguage before it is wired to the
     * terminal.
     */
    private STSDisplayMessageLanguage loadMessageHandler(STSTerminal m)
        throws STSCardReaderException
    {
        try
        {
            Class messageHandlerClass = Class.forName(m.registry.getTerminalMessageHandlerClass());
            Object messageHandlerObject = messageHandlerClass.newInstance();
            if(messageHandlerObject instanceof STSDisplayMessageLanguage)
            {
                STSDisplayMessageLanguage messageHandler = (STSDisplayMessageLanguage)messageHandlerObject;
                messageHandler.setTerminal(m);
                messageHandler.setParent(m);
                return messageHandler;
            } else
            {
                throw new STSCardReaderException((new StringBuilder()).append("Invalid message handler class specified: ").append(messageHandlerClass).toString());
            }
        }
        catch(Exception cne)
        {
            // Every failure is rewrapped here with the original as its cause, including the
            // invalid-class exception thrown just above.
            throw new STSCardReaderException("The message handler class could not be loaded", cne);
        }
    }

    public void beep()
    {
        debugTime("[STSDisplayUsingSmartCardReader-beep]");
        // Uses the reader's own timeout, and the response is ignored.
        cardReader.exchangeAPDU(COMMAND_BEEP, cardReader.getTimeout());
    }

    public void displayMessage(int m)
    {
        debugTime((new StringBuilder()).append("[STSDisplayUsingSmartCardReader-displayMessage] ").append(m).toString());
        // Hands the terminal registry and this display to the handler, which decides what is shown
        // for message number m.
        display.displayMessage(m, terminal.registry, this);
    }

    /**
     * Optionally clears the screen, then sends one text command whose payload is the code table,
     * column, row and the text encoded for that code table. It returns the reader's raw response.
     */
    public byte[] displayText(int codeTable, int c, int r, String text, boolean clear)
    {
        debugTime((new StringBuilder()).append("[STSDisplayUsingSmartCardReader-displayText] codeTable=").append(codeTable).append(" (").append(c).append(",").append(r).append(") '").append(text).append("'").append(clear ? "clear" : "no clear").toString());
        STSAPDU command;
        byte response[];
        if(clear)
        {
            command = new STSAPDU(255, 4, 0, 4, null);
            debugObject("[STSDisplayUsingSmartCardReader-displayText] clearing screen", command);
            response = cardReader.exchangeAPDU(command.getAPDU(), cardReader.getTimeout());
            // The clear must answer exactly the two RESP_OK bytes. A three-byte or mismatched
            // reply is returned as is, and the text is never sent.
            if(response.length != 2 || response[0] != STSSerialPortConstants.RESP_OK[0] || response[1] != STSSerialPortConstants.RESP_OK[1])
                return response;
        }
        // The fourth argument here is 1, where the overload without a code table uses 0; the
        // payload here also starts with the code-table byte.
        command = new STSAPDU(255, 5, 0, 1, null);
        command.writePayload(codeTable);
        command.writePayload(c);
        command.writePayload(r);
        command.writePayload(STSLanguageUtilities.getBytes(text, codeTable));
        debugObject("[STSDisplayUsingSmartCardReader-displayText] APDU", command);
        return cardReader.exchangeAPDU(command.getAPDU(), cardReader.getTimeout());
    }

    /**
     * Same clear-then-write sequence, but the payload holds only column, row and text, and the
     * text is encoded with getSafeBytes instead of per code table.
     */
    public byte[] displayText(int c, int r, String text, boolean clear)
    {
        debugTime((new StringBuilder()).append("[STSDisplayUsingSmartCardReader-displayText] (").append(c).append(",").append(r).append(") '").append(text).append("'").append(clear ? "clear" : "no clear").toString());
        STSAPDU command;
        byte response[];
        if(clear)
        {
            command = new STSAPDU(255, 4, 0, 4, null);
            debugObject("[STSDisplayUsingSmartCardReader-displayText] clearing screen", command);
            response = cardReader.exchangeAPDU(command.getAPDU(), cardReader.getTimeout());
            if(response.length != 2 || response[0] != STSSerialPortConstants.RESP_OK[0] || response[1] != STSSerialPortConstants.RESP_OK[1])
                return response;
        }
        command = new STSAPDU(255, 5, 0, 0, null);
        command.writePayload(c);
        command.writePayload(r);
        command.writePayload(STSLanguageUtilities.getSafeBytes(text));
        debugObject("[STSDisplayUsingSmartCardReader-displayText] APDU", command);
        return cardReader.exchangeAPDU(command.getAPDU(), cardReader.getTimeout());
    }

    public int getCurrentCodeTable()
    {
        debugTime("[STSDisplayUsingSmartCardReader-getCurrentCodeTable]");
        return display.getCurrentCodeTable();
    }

    public String getLanguage()
    {
        debugTime("[STSDisplayUsingSmartCardReader-getLanguage]");
        return display.getLanguage();
    }

    /**
     * Reflects only whether open() has completed without a later close(), not the reader's
     * condition.
     */
    public boolean getState()
    {
        return open;
    }

    public void setParameter(int codeTable, String parameter, int key)
    {
        // The key argument is logged under the label index.
        debugTime((new StringBuilder()).append("[STSDisplayUsingSmartCardReader-setParameter] codeTable=").append(codeTable).append(" parameter='").append(parameter).append("'").append(" index=").append(key).toString());
        display.setParameter(codeTable, parameter, key);
    }

    public void setParameter(String parameter, int index)
    {
        debugTime((new StringBuilder()).append("[STSDisplayUsingSmartCardReader-setParameter] parameter='").append(parameter).append("'").append(" index=").append(index).toString());
        display.setParameter(parameter, index);
    }

    /**
     * Calls made before open() or after close() are silently dropped. Because each open() creates
     * a new handler, listeners have to be added again after reopening.
     */
    public void addDisplayMessageListener(DisplayMessageListener l)
    {
        if(display != null)
            display.addDisplayMessageListener(l);
    }

    public void removeDisplayMessageListener(DisplayMessageListener l)
    {
        if(display != null)
            display.removeDisplayMessageListener(l);
    }

    protected void debugTime(String message)
    {
        terminal.debugTime(message);
    }

    protected void debugBytes(String m, byte data[])
    {
        terminal.debugBytes(m, data);
    }

    protected void debugBytes(String m, byte data[], boolean justAscii)
    {
        terminal.debugBytes(m, data, justAscii);
    }

    protected void debugError(String m, Throwable t)
    {
        terminal.debugError(m, t);
    }

    protected void debugObject(String m, Object o)
    {
        // toString is only built when debugging is on, so logging costs nothing otherwise.
        if(terminal.isDebugOn())
            terminal.debugTime((new StringBuilder()).append(m).append(" ").append(o.toString()).toString());
    }
}
