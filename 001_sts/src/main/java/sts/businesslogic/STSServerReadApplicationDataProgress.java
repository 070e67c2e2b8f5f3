package sts.businesslogic;

import java.io.IOException;

import sts.common.STSConstants;

/**
  This is the Server Read Application Data Progress class, an implementation of the STSReadApplicationDataProgress interface.
  It reports the read application data progress to the Emvelink Server.

*/
public class STSServerReadApplicationDataProgress implements STSConstants, STSReadApplicationDataProgress
{
    /**
       Version of this interface specification

    */
    private static final String version = "STS Emvelink Server Read Application Data Progress 1.10 19/09/2007";

    /**
       STSServerReadApplicationDataProgress state: false=closed, true=open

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
       Context of connected POS

    */
    private STSEmvelinkServer.Context context;


    /**
       This is the Server Read Application Data Progress constructor. It is used by STSEmvelinkServer class
       to obtain an instance of the Server Read Application Data Progress.

       @param pos the currently active Emvelink Server object for this Server Read Application Data Progress

    */
    STSServerReadApplicationDataProgress(STSEmvelinkServer pos)
    {
        // set parent object
        this.pos=pos;
    }


    /**
       This method retrieves the version string for this interface. The version string starts with a textual
       description followed by a space, followed by the version number, followed by a space, followed by the date of the version.

       @return the version string

    */
    public String getVersion() { return "STS Read Application Data Progress Interface 1.00 23/05/2006"; }


    /**
       This method sets the parent object for this Read Application Data Progress object. For this object the parent is the Terminal object.

       The normal call sequence of methods for Read Application Data Progress is as follows:
       1. setParent
       2. open
       3. Read Application Data Progress
       4. close

       @param terminal the parent object for this Read Application Data Progress object

    */
    public void setParent(STSTerminal terminal) { this.terminal = terminal; }


    /**
       This method indicates to the Read Application Data Progress object that normal processing in the Terminal can resume.

       The normal call sequence of methods for Read Application Data Progress is as follows:
       1. setParent
       2. open
       3. Read Application Data Progress
       4. close

       @exception STSBusinessLogicException

    */
    public void open() throws STSBusinessLogicException
    {
        // The context is taken here; readApplicationDataComplete uses it without a null check, so
        // open must come first.
        context = pos.newContext;
        state = true;
    }


    /**
       This method indicates to the Read Application Data Progress object that normal processing in the Terminal can be stopped.

       The normal call sequence of methods for Read Application Data Progress is as follows:
       1. setParent
       2. open
       3. Read Application Data Progress
       4. close

    */
    public void close() { state = false; }


    /**
       This method provides a means for higher layers to verify that the Read Application Data Progress interface is opened or closed.

       @return the open state of the Read Application Data Progress (true: Read Application Data Progress is opened, false: Read Application Data Progress is closed)

    */
    public boolean getState() { return state; }


        /**
           This method indicates to the Server Read Application Data object that
           the reading of the data from the card is complete. At this point the POS can authenticate
           the data retrieved from the ICC card.

           @param doDataAuthentication whether data authentication is to be done

        */
    public void readApplicationDataComplete(boolean doDataAuthentication)
    {
        // notify emvelink server only if data authentication is required
        if (doDataAuthentication == true && context.isReadApplicationDataReportingEnabled() == true)
        {
            // The reply value is discarded and errors are swallowed; the finally block always
            // frees the pipe.
            try
            {
                // notify the emvelink server
                notifyEmvelinkServer(114);
            }
            catch (IOException e) { }
            finally { endNotification(); }
        }
    }


    /**
       This method notifies the Emvelink Server for a full round-trip request/response session.
       Callers need to call endNotification to release connections to the emvelink Server.

       @param command command code
       @return value derived from the response code or -1 if Server connection was broken
       @exception IOException

    */
    protected int notifyEmvelinkServer(int command) throws IOException
    {
        // discard a possible left-over connection
        context.disconnectResponsePipe();

        // create a new response pipe
        if (context.connectResponsePipe()==false) {
            throw new IOException("Could not connect new response pipe");
        }

        try {
            // write the command code to the request pipe
            context.RequestPipeWriter.write(command);

            // make sure all buffers are flushed
            try {
                if (context.RequestPipeWriter != null) context.RequestPipeWriter.flush();
            }
            catch (Exception e) { }

            char[] cLength = new char[3];
            int returnValue = 0;
            int cpsBytes = 0;

            // read from the response pipe
            cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
            if (cpsBytes<0) {
                // error obtaining response code
                return -1;
            }
            else {
                // return the result code
                returnValue = ((cLength[0]&255)<<16) | (((cLength[0]&255)<<8) | ((cLength[0]&255)<<0));
            }

            return returnValue;
        }
        catch (NullPointerException e) {
            // The message names the card holder selection class, so it does not show which class
            // failed.
            System.out.println("[STSServerCardHolderSelectionProgress-notifyEmvelinkServer] RequestPipeWriter.null");
            e.printStackTrace();

            throw new IOException("NullPointerException while writing to request pipe");
        }
    }

    /**
     * This method should be called after notifyEmvelinkServer has been called; it disconnects the response pipe.
     */
    protected void endNotification() {
        // disconnect the response pipe
        context.disconnectResponsePipe();
    }
}
