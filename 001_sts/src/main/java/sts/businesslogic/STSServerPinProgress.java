package sts.businesslogic;

import java.io.IOException;

import sts.common.STSConstants;

/**
  This is the Server Pin Progress class, an implementation of the STSPinProgress interface.
  It reports the PIN entry progress to the Emvelink Server.

*/
public class STSServerPinProgress implements STSConstants, STSPinProgress
{
    /**
       Version of this interface specification

    */
    private static final String version = "STS Emvelink Server PIN Progress 1.20 27/06/2008";

    /**
       STSPinProgress state: false=closed, true=open

    */
    private boolean state = false;

    /**
       Terminal parent object

    */
    protected STSTerminal terminal;

    /**
       Emvelink Server parent object

    */
    private STSEmvelinkServer pos;

    /**
       Emvelink Server context parent object

    */
    private STSEmvelinkServer.Context context;

    /**
       First time or subsequent Pin try

    */
    private boolean first = true;

    /**
       Tries left for Pin

    */
    private int triesLeft = 0;

    /**
       PIN capture result value passed to pinComplete

    */
    private int result = 0;

    /**
       Value returned by pinProgress

    */
    private int pinProgress = 0;

    /**
       Value returned by pinComplete

    */
    private int pinComplete = 0;


    /**
     * Only the Server object is stored here; the context comes from it at open.
     */
    STSServerPinProgress(STSEmvelinkServer pos) { this.pos = pos; }

/**
       This method retrieves the version string for this interface. The version string starts with a textual
       description followed by a space, followed by the version number, followed by a space, followed by the date of the version.

       @return the version string

    */
    public String getVersion() { return version; }


        /**
           This method reports a PIN try to the Emvelink Server, if PIN progress reporting is enabled.

           @param first set to true if the is is the first try in a sequence of tries.
           @param triesLeft indicates how many tries the cardholder has left to enter this PIN correctly; negative if unknown.

           @return the pinProgress value: 0 unless set otherwise, 2 (PIN pad failure) if the Emvelink Server could not be reached

        */
    public int pinProgress(boolean first, int triesLeft)
    {
        // Reset on every call, so a value set with setPinProgress only takes effect when made
        // while this call is reporting.
        pinProgress=0;

        // debugging.
        if (triesLeft<0) {
            terminal.logging.log(this, 0, 3, "pinProgress: " + (first?"first ":"next ") + "try and tries left: <unknown>");
        }
        else {
            terminal.logging.log(this, 0, 3, "pinProgress: " + (first?"first ":"next ") + "try and tries left: " + triesLeft + (triesLeft==1?" LAST TRY":""));
        }

        this.first = first;
        this.triesLeft = triesLeft;

        // When reporting is disabled the reset value 0 is returned.
        if ( context.isPinProgressReportingEnabled() )
        {
            // discard a possible left-over connection
            context.disconnectResponsePipe();

            // create a new response pipe
            if ( context.connectResponsePipe() )
            {
                try
                {
                    // pin entry started
                    context.RequestPipeWriter.write(120);

                    // make sure all buffers are flushed
                    try { if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush(); } catch (Exception e) { }
                }
                catch (NullPointerException e)
                {
                    System.out.println("[STSServerPinProgress-pinProgress] RequestPipeWriter.null: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerPinProgress-pinProgress] (Internal failure)");
                    // Write failures return 2 directly and bypass the pinProgress field.
                    return 2;
                }
                catch (IOException e)
                {
                    System.out.println("[STSServerPinProgress-pinProgress] RequestPipeWriter.write/flush: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerPinProgress-pinProgress] (Internal failure)");
                    return 2;
                }

                char[] cLength = new char[3];
                int cpsBytes = 0;

                // read from the response pipe
                try
                {
                    // Read failures set 2 but still go on to disconnect and return the field,
                    // unlike the write path.
                    cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
                }
                catch (NullPointerException e) { pinProgress = 2;  }
                catch (IOException e) { pinProgress = 2;  }

                // End of stream overrides any value the Server set while the report ran.
                if ( cpsBytes == -1 )
                {
                    // end of the response stream
                    pinProgress = 2;
                }

                context.disconnectResponsePipe();
            }
            else
            {
                // discard current response pipe
                context.disconnectResponsePipe();
                System.out.println("[STSServerPinProgress-pinProgress] (Internal failure)");
                return 2;
            }
        }

        return pinProgress;
    }

/**
       This method reports the PIN entry result to the Emvelink Server, if PIN progress reporting is enabled.

       @param result the PIN entry result:
               0 = PIN verification satisfactory
               1 = PIN verification failed - PIN try limit exceeded
               2 = PIN verification failed - PIN pad failure
               3 = PIN verification failed - PIN verification method not supported
               4 = PIN verification failed - Time-out on PIN entry
               5 = PIN verification failed - PIN counter does not decrement
               6 = PIN verification failed - PIN verification bypassed
               7 = PIN verification failed - Transaction cancelled
               8 = PIN verification failed - Unexpected result from card
               10 = Online PIN entered

       @return the pinComplete value: 0 unless set otherwise, 2 if the response could not be read

    */
    public int pinComplete(int result)
    {
        // Reset on every call; a value from setPinComplete only counts when made during the
        // report.
        pinComplete = 0;

        this.result = result;

        if ( context.isPinProgressReportingEnabled() )
        {
            // discard a possible left-over connection
            context.disconnectResponsePipe();

            // create a new response pipe
            if ( context.connectResponsePipe() )
            {
                try
                {
                    // pass result code to the Server
                    context.RequestPipeWriter.write(121);

                    // make sure all buffers are flushed
                    try { if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush(); } catch (Exception e) { }
                }
                catch (NullPointerException e)
                {
                    System.out.println("[STSServerPinProgress-pinComplete] RequestPipeWriter.null: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerPinProgress-pinComplete] (Internal failure)");
                    // A failed write returns 0 (or a value already set), not 2; only read failures
                    // give 2.
                    return pinComplete;
                }
                catch (IOException e)
                {
                    System.out.println("[STSServerPinProgress-pinComplete] write/flush: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerPinProgress-pinComplete] (Internal failure)");
                    return pinComplete;
                }

                char[] cLength = new char[3];
                int cpsBytes = 0;

                // read from the response pipe
                try
                {
                    cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
                }
                catch (NullPointerException e)
                {
                    pinComplete = 2;
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerPinProgress-pinComplete] (Internal failure)");
                    return pinComplete;
                }
                catch (IOException e)
                {
                    pinComplete = 2;
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerPinProgress-pinComplete] (Internal failure)");
                    return pinComplete;
                }

                context.disconnectResponsePipe();

                // debugging.
                String message="";
                // The log text follows pinComplete, the returned value, not the incoming result;
                // the default text prints result.
                switch (pinComplete)
                {
                    case 0:
                    {
                        message="PIN verification satisfactory";
                        break;
                    }
                    case 1:
                    {
                        message="PIN verification failed - PIN try limit exceeded";
                        break;
                    }
                    case 2:
                    {
                        message="PIN verification failed - PIN pad failure";
                        break;
                    }
                    case 3:
                    {
                        message="PIN verification failed - PIN verification method not supported";
                        break;
                    }
                    case 4:
                    {
                        message="PIN verification failed - Time-out on PIN entry";
                        break;
                    }
                    case 5:
                    {
                        message="PIN verification failed - PIN counter does not decrement";
                        break;
                    }
                    case 6:
                    {
                        message="PIN verification failed - PIN verification bypassed";
                        break;
                    }
                    case 7:
                    {
                        message="PIN verification failed - Transaction cancelled";
                        break;
                    }
                    case 8:
                    {
                        message="PIN verification failed - Unexpected result from card";
                        break;
                    }
                    case 10:
                    {
                        message="Online PIN entered";
                        break;
                    }
                    default:
                    {
                        message="PIN verification failed - Unknown result code (" + result + ")";
                        break;
                    }
                }

                // Logging happens only after a reply was read; disabled reporting and failed
                // connects log nothing.
                terminal.logging.log(this, 0, 3, "pinComplete (entered with:" + result + " : " + message);

                return pinComplete;
            }
            else
            {
                // discard current response pipe
                context.disconnectResponsePipe();
                System.out.println("[STSServerPinProgress-pinComplete] (Internal failure)");
                // A failed connect returns the reset value 0 without reporting the failure as 2.
                return pinComplete;
            }
        }

        return pinComplete;
    }


    /**
       This method sets the parent object for this PinProgress object. For this object the parent is the Terminal object.

       The normal call sequence of methods for PinProgress is as follows:
       1. setParent
       2. open
       3. PinProgress processing
       4. close

       @param terminal the parent object for this PinProgress object

    */
    public void setParent(STSTerminal terminal) { this.terminal = terminal; }


    /**
       This method indicates to the PinProgress object that normal processing in the Terminal can resume.
       The PinProgress object uses this method to obtain resources or to perform initialisations.
       The normal call sequence of methods for PinProgress is as follows:
       1. setParent
       2. open
       3. PinProgress processing
       4. close

       @exception STSBusinessLogicException

    */
    public void open() throws STSBusinessLogicException
    {
        context = pos.newContext;
        state = true;
    }


    /**
       This method indicates to the PinProgress object that normal processing in the Terminal can be stopped.
       On invocation, the PinProgress object can release its resources.

       The normal call sequence of methods for PinProgress is as follows:
       1. setParent
       2. open
       3. PinProgress processing
       4. close

    */
    public void close() { state = false; }


    /**
       This method provides a means for higher layers to verify that the PinProgress interface is opened or closed.

       @return the open state of the PinProgress (true: PinProgress is opened, false: PinProgress is closed)

    */
    public boolean getState() { return state; }


    /**
        This gets whether this is the first time the cardholder tries PIN entry

        @return Whether this is the first time PIN entry is tried for the current transaction
     */
    public boolean isFirstTry() { return first; }


    /**
        This gets how many tries the cardholder has left.

        @return The number of tries the cardholder still has for the current PIN entry sequence, negative if unknown
     */
    public int getTriesLeft() { return triesLeft; }


    /**
        This method returns the result of PIN entry, as passed to the pinComplete method.

        @return
               0 = PIN verification satisfactory
               1 = PIN verification failed - PIN try limit exceeded
               2 = PIN verification failed - PIN pad failure
               3 = PIN verification failed - PIN verification method not supported
               4 = PIN verification failed - Time-out on PIN entry
               5 = PIN verification failed - PIN counter does not decrement
               6 = PIN verification failed - PIN verification bypassed
               7 = PIN verification failed - Transaction cancelled
               8 = PIN verification failed - Unexpected result from card
               10 = Online PIN entered

    */
    public int getResult() { return result; }


    /**
       This method sets the pinProgress return value

       @param pinProgress the value to return from pinProgress

    */
    public void setPinProgress(int pinProgress) { this.pinProgress = pinProgress; }


    /**
       This method sets the pinComplete return value

       @param pinComplete the value to return from pinComplete

    */
    public void setPinComplete(int pinComplete) { this.pinComplete = pinComplete; }
}
