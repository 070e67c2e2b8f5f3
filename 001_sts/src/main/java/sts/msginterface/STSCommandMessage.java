/*
 * Parses a fixed-layout command string that starts with 'C' into source id, command id, timeout,
 * transaction reference and up to nine parameters, then serves them through getters. setMessage
 * does all parsing and validation and sets attached only at its very end. Every getter checks
 * attached first, so a message that was never given or failed to parse yields STSMessageException
 * instead of partly filled fields. A message can be attached only once; a failed parse leaves
 * attached false, so setMessage may be called again.
 */
package sts.msginterface;

import java.util.Vector;

// Message layout: 'C' + length(4) + source id(4) + command id(2) + timeout(4) + tref length(2) + tref
//                 [+ parameter count(1) + (parameter length(3) + parameter)*]

public class STSCommandMessage implements STSMsgConstants
{

    /**
     * Returned by getVersion and printed as the first line of toString.
     */
    private final static String version = "STS Command Message 1.0 23/11/2004";

    /**
     * The raw string is kept so that toString can show its length field.
     */
    private String message = null;
    /**
     * Source id, command id, tref length digits and tref joined together, skipping the timeout;
     * built in setMessage.
     */
    private String responseInfo = null;
    /**
     * Set only after a whole message has parsed; it gates every getter and blocks a second
     * setMessage.
     */
    private boolean attached = false;

    protected String sourceId;
    protected String commandID;
    protected int timeout;
    protected String tref;
    /**
     * Parameter strings in message order; getParameter numbers them from 1.
     */
    protected Vector parameters;

    // Constructors --------------

    public STSCommandMessage()
    {
    }


    /**
     * Parses at once, so a malformed string makes the constructor throw.
     */
    public STSCommandMessage(String m) throws STSMessageException
    {
        setMessage(m);
    }

    // Public --------------------

    public void setMessage(String m) throws STSMessageException
    {
        if (attached)
        {
            throw new STSMessageException("Command Message has already been attached");
        }
        message = m;
        // Parameters are cleared before any check, so a failed parse cannot leave elements from an
        // earlier call.
        parameters = new Vector();

        if (message == null || message.length() < 18)
        {
            throw new STSMessageException("Command Message data shorter than expected minimum: " + (message == null ? "<null>" : Integer.toString(message.length())) + "<" + 18);
        }

        if (message.charAt(0) != 'C')
        {
            throw new STSMessageException("Command Message header '" + message.charAt(0) + "' not '" + 'C' + "'");
        }

        int messageLength = 0;
        try
        {
            messageLength = Integer.parseInt(message.substring(1, 5));
        }
        catch (NumberFormatException nfe)
        {
            throw new STSMessageException("Message combined length error: " + nfe.toString());
        }

        // The length field counts the characters after the 5-character 'C'+length header: for
        // example, a 25-character message must carry "0020".
        if (message.length() != messageLength + 1 + 4)
        {
            throw new STSMessageException("Command Message data length mismatch: " + message.length() + " should be: " + (messageLength + 1 + 4));
        }

        // Fixed offsets: source id 5-8, command id 9-10, timeout 11-14, tref length 15-16, tref
        // from 17 onward.
        sourceId = message.substring(5, 9);
        commandID = message.substring(9, 11);

        try
        {
            timeout = Integer.parseInt(message.substring(11, 15));
        }
        catch (NumberFormatException nfe)
        {
            throw new STSMessageException("Command Message timeout error: " + nfe.toString());
        }

        int trefLength = 0;
        try
        {
            trefLength = Integer.parseInt(message.substring(15, 17));
        }
        catch (NumberFormatException nfe)
        {
            throw new STSMessageException("Command Message transaction reference length error: " + nfe.toString());
        }

        // Integer.parseInt accepts a sign, so a field such as "-1" parses and must be rejected
        // here, along with a tref running past the end.
        if (trefLength < 0 || message.length() < 17 + trefLength)
        {
            throw new STSMessageException("Command Message truncated before end of transaction reference");
        }
        tref = message.substring(17, 17 + trefLength);

        // Example: source "AB12", command "07", tref length "03" and tref "XYZ" give "AB1207" +
        // "03XYZ" = "AB120703XYZ".
        responseInfo = message.substring(5, 11) + message.substring(15, 17 + trefLength);

        // nextItem is the read position; when nothing follows the tref, the parameter section is
        // absent and parameters stays empty.
        int nextItem = 17 + trefLength;
        if (message.length() > nextItem)
        {
            if (message.length() < nextItem + 1)
            {
                throw new STSMessageException("Command Message truncated before end of parameter count");
            }
            int parameterCount = 0;
            try
            {
                // The parameter count is a single digit.
                parameterCount = Integer.parseInt(message.substring(nextItem, nextItem + 1));
            }
            catch (NumberFormatException nfe)
            {
                throw new STSMessageException("Command Message parameter count error: " + nfe.toString());
            }

            if (parameterCount > 9)
            {
                throw new STSMessageException("Command Message parameter count exceeded: " + parameterCount + ">" + 9);
            }

            // Each parameter is a 3-digit length followed by that many characters. Tracing the
            // tail "2003abc01Z" with the count at n: the length is read at n+1, "abc" spans
            // n+4..n+6, nextItem becomes n+7, "001" gives "Z" at n+10, and the loop ends with
            // nextItem at n+11, the end of the message.
            for (int ix = 0, parlen = 0, nextItem2 = ++nextItem; ix < parameterCount; ix++, nextItem = nextItem2)
            {
                if (message.length() < nextItem + 3)
                {
                    throw new STSMessageException("Command Message truncated before end of parameter #" + (ix + 1) + " length");
                }

                try
                {
                    parlen = Integer.parseInt(message.substring(nextItem, nextItem + 3));
                }
                catch (NumberFormatException nfe)
                {
                    throw new STSMessageException("Message parameter #" + (ix + 1) + " length error: " + nfe.toString());
                }

                // Moves nextItem past the three length digits and records in nextItem2 where the
                // following parameter starts; the loop update then copies it into nextItem.
                nextItem2 = (nextItem += 3) + parlen;

                // A negative length such as "-01" parses, so it is rejected here together with a
                // parameter that runs past the end.
                if (parlen < 0 || message.length() < nextItem + parlen)
                {
                    throw new STSMessageException("Command Message truncated before end of parameter #" + (ix + 1));
                }

                parameters.addElement(message.substring(nextItem, nextItem + parlen));
            }
        }

        // Any characters after the last declared parameter are rejected, so the length field,
        // count and parameter lengths must all agree exactly.
        if (message.length() > nextItem)
        {
            throw new STSMessageException("Command Message contains " + (message.length() - nextItem) + " unexpected characters at end");
        }

        // Reached only when every check has passed; until then the getters keep throwing.
        attached = true;
    }

    /**
     * Before attaching, only the version and a notice are shown; after it, the header repeats the
     * raw length digits from the message.
     */
    public String toString()
    {
        if (!attached)
        {
            return getVersion() + "\nCommand Message has not been attached";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(getVersion());

        sb.append("\nHeader=C-" + message.substring(1, 5));
        try
        {
            sb.append(" Source ID=" + getSourceId());
            sb.append(" Command ID=" + getCommandID());
            sb.append(" Timeout=" + getTimeout());
            sb.append(" Transaction reference=" + getTransactionReference());
            // The loop counts from 0 while getParameter counts from 1, so ix + 1 is passed.
            for (int ix = 0; ix < getParameterCount(); ix++)
            {
                sb.append("\nParameter #" + (ix + 1) + "=" + getParameter(ix + 1));
            }
        }
        catch (STSMessageException e)
        {
            sb.append(" " + e.toString());
        }

        return sb.toString();
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isAttached()
    {
        return attached;
    }

    public String getSourceId() throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        return sourceId;
    }

    public String getCommandID() throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        return commandID;
    }

    public int getTimeout() throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        return timeout;
    }

    public String getTransactionReference() throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        return tref;
    }

    public int getParameterCount() throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        return parameters.size();
    }

    /**
     * Numbering starts at 1, so parameter 1 is element 0; a number above the count throws with a
     * message stating how many parameters exist.
     */
    public String getParameter(int number) throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        if (number > parameters.size())
        {
            throw new STSMessageException("Command Message has " + (parameters.size() == 0 ? "no" : "only " + parameters.size()) + " parameters");
        }
        return (String) parameters.elementAt(number - 1);
    }

    /**
     * A missing parameter propagates getParameter's exception, while a non-numeric value turns its
     * NumberFormatException into STSMessageException naming the parameter.
     */
    public long getParameterAsLong(int number) throws STSMessageException
    {
        long value = 0;
        try
        {
            value = Long.parseLong(getParameter(number));
        }
        catch (NumberFormatException nfe)
        {
            throw new STSMessageException("Command Message parameter #" + number + " conversion to long error: " + nfe.toString());
        }
        return value;
    }

    /**
     * Same as getParameterAsLong, but parses with Integer.parseInt, so values outside the int
     * range also fail here.
     */
    public int getParameterAsInt(int number) throws STSMessageException
    {
        int value = 0;
        try
        {
            value = Integer.parseInt(getParameter(number));
        }
        catch (NumberFormatException nfe)
        {
            throw new STSMessageException("Command Message parameter #" + number + " conversion to int error: " + nfe.toString());
        }
        return value;
    }

    /**
     * The value must be exactly one character and is upper-cased first, so "y" or "Y" gives true
     * and "n" or "N" gives false; anything else throws.
     */
    public boolean isParameter(int number) throws STSMessageException
    {
        String param = getParameter(number).toUpperCase();

        if (param.length() != 1)
        {
            throw new STSMessageException("Command Message parameter #" + number + " conversion to boolean error: length not 1");
        }

        if (param.charAt(0) == 'Y')
        {
            return true;
        }

        if (param.charAt(0) == 'N')
        {
            return false;
        }

        throw new STSMessageException("Command Message parameter #" + number + " conversion to boolean error: not " + 'Y' + " or " + 'N');
    }

    /**
     * Example: "AB120703XYZ" for source AB12, command 07 and tref XYZ; the timeout is not
     * included.
     */
    public String getResponseInfo() throws STSMessageException
    {
        if (!attached)
        {
            throw new STSMessageException("Command Message has not been attached");
        }
        return responseInfo;
    }
}
