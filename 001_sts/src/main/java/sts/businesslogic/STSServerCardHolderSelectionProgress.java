package sts.businesslogic;

import java.io.IOException;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;

/**
  This is the Server Card Holder Selection Progress class, an implementation of the STSCardHolderSelectionProgress,
  STSCardHolderLanguageSelectionProgress and STSCardHolderAccountSelectionProgress interfaces.
  It reports the selection progress to the Emvelink Server.

*/
public class STSServerCardHolderSelectionProgress implements STSConstants,
	STSCardHolderSelectionProgress, STSCardHolderLanguageSelectionProgress, STSCardHolderAccountSelectionProgress
{
    /**
       Version of this interface specification

    */
    private static final String version = "STS Emvelink Server Card Holder Selection Progress 1.50 27/06/2008";

    /**
       STSServerCardHolderSelectionProgress state: false=closed, true=open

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
       Candidate list supplied to cardHolderSelectionStarted

    */
    private Vector candidateList = null;

    /**
       Language preference supplied to cardHolderSelectionStarted or languageSelectionStarted

    */
    private byte[] languagePreference = null;

    /**
       Code page index supplied to cardHolderSelectionStarted or languageSelectionStarted

    */
    private int issuerCodeTableIndex = 0;

    /**
       The supplied time out

    */
    private int timeout = 0;

    /**
       The application choice that was supplied by the Emvelink Server

    */
    private Object applicationChoice = null;


    /**
       Candidate list of languages supplied to languageSelectionStarted

    */
    private Vector languageList = null;

    /**
       Supported languages supplied to languageSelectionStarted

    */
    private Vector supportedLanguages = null;

    /**
       Language choice as returned by languageSelectionComplete

    */
    private String languageChoice = null;

    /**
       Account Types Available for choice to cardholder

    */
    private byte[] accountTypesAvailable;

    /**
       Timeout

    */
    private int accountSelectionTimeout;

    /**
       Account Type Choice of cardholder

    */
    private int accountTypeChoice;


    /**
       This is the Server Card Holder Selection Progress constructor. It is used by STSEmvelinkServer class
       to obtain an instance of the Server Card Holder Selection Progress.

       @param pos the currently active Emvelink Server object for this Server Card Holder Selection Progress

    */
    STSServerCardHolderSelectionProgress(STSEmvelinkServer pos)
    {
        // set parent object
        this.pos=pos;
    }


        /**
           This method passes a list of applications to the Merchant Application to present to the cardholder for selection.
           Its return value is the application chosen, or null if none was chosen.

           @return ApplicationChoice
           @param candidateList the array of available application identifiers to be presented to the cardholder for choice
           @param languagePreference preferred language of cardholder
           @param issuerCodeTableIndex index to card code table
           @param timeout the time out for application selection

        */
    public Object cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference,
	    int issuerCodeTableIndex, int timeout)
    {
        // debugging.
        terminal.logging.log(this,
	    0, 3, "cardHolderSelectionStarted: candidate list contains " + candidateList.size() + " elements");

        // store arguments
        this.candidateList = candidateList;
        // The vector is stored by reference, so getCandidateList returns the caller's own list and
        // later changes show through both ways.
        this.languagePreference = languagePreference;
        this.issuerCodeTableIndex = issuerCodeTableIndex;
        this.timeout = timeout;

        // The choice is cleared before reporting, so null is returned when reporting is off or any
        // reporting step fails, unless setApplicationChoice was called in the meantime.
        applicationChoice = null;

        // The reporting flag is read before the null test on context below, so that test never
        // guards this call; open must already have set context.
        if (context.isCardHolderSelectionReportingEnabled())
        {
            // see if the Emvelink Server is still in control
            if (context != null && context.getEndTransactionInProgress())
            {
                // the Server has ended the transaction in progress, so the selection process will end
                candidateList.removeAllElements();
                // On an ended transaction the caller's candidate list is emptied in place, not
                // replaced, so every holder of that Vector sees it empty.
                return null;
            }

            // discard a possible left-over connection
            context.disconnectResponsePipe();

            // create a new response pipe
            if (context.connectResponsePipe())
            {
                // write the command code to the request pipe
                try
                {
                    // The request pipe carries a one-character command code; the Server answers on
                    // the response pipe opened just above.
                    context.RequestPipeWriter.write(115);

                    // make sure all buffers are flushed
                    try
                    {
                        // Flush failures are ignored; only a failed write counts as a reporting
                        // failure.
                        if (context.RequestPipeWriter != null) { context.RequestPipeWriter.flush(); }
                    }
                    catch (Exception e) { }
                }
                catch (NullPointerException e)
                {
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] RequestPipeWriter.null: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] (Internal failure)");
                    return applicationChoice;
                }
                catch (IOException e)
                {
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] RequestPipeWriter.write/flush: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] (Internal failure)");
                    return applicationChoice;
                }

                // Up to three characters of the reply are read and then ignored; the read only
                // waits until the Server has handled the command.
                char[] cLength = new char[3];
                int cpsBytes = 0;

                // read from the response pipe
                try
                {
                    cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
                    // End of stream alone is not a failure: when the transaction is still running
                    // the method falls through and returns the current choice.
                    if (cpsBytes < 0)
                    {
                        // see if the Emvelink Server is still in control
                        if (context != null && context.getEndTransactionInProgress())
                        {
                            // the Server has ended the transaction in progress, so the selection process will end
                            candidateList.removeAllElements();
                            return null;
                        }
                    }
                }
                catch (NullPointerException e)
                {
                    // see if the Emvelink Server is still in control
                    if (context != null && context.getEndTransactionInProgress())
                    {
                        // the Server has ended the transaction in progress, so the selection process will end
                        candidateList.removeAllElements();
                        return null;
                    }
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] (Internal failure)");
                    return applicationChoice;
                }
                catch (IOException e)
                {
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] (Internal failure)");
                    return applicationChoice;
                }

                // Each report opens and closes its own response pipe, so nothing stays connected
                // between calls.
                context.disconnectResponsePipe();
            }
            else
            {
                // A failed connect still disconnects, leaving the pipe closed for the next report.
                context.disconnectResponsePipe();
                System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionStarted] (Internal failure)");
            }
        }

        return applicationChoice;
    }


        /**
           This method passes the chosen application to the Merchant Application

           @return Either the Candidate Chosen or the one that was chosen by the Merchant Application
           @param aid Candidate chosen as returned during cardHolderSelectionStarted call
           @param candidateList the array of available application identifiers to be presented to the cardholder for choice

        */
    public Object cardHolderSelectionComplete(Object aid, Vector candidateList)
    {
        // A non-null aid is cast to STSAid for logging, so any other type fails here with a
        // ClassCastException.
        if (aid == null)
        {
            // debugging.
            terminal.logging.log(this,
                0, 3, "cardHolderSelectionComplete: no application selected");
        }
        else
        {
            // debugging.
            terminal.logging.log(this,
                0, 3, "cardHolderSelectionComplete: selected: " + ((STSAid) aid).getAidString() + "(" + ((STSAid) aid).getLabel() + ")");
        }

        // see if the Emvelink Server is still in control
        if (context != null && context.getEndTransactionInProgress())
        {
            // the Server has ended the transaction in progress, so the selection process will end
            candidateList.removeAllElements();
            // The end-of-transaction check comes before the choice is stored, so an ended
            // transaction leaves the earlier choice in place and returns null.
            return null;
        }

        // Stored before reporting so the Server can read it, and replace it through
        // setApplicationChoice, while this report is in progress.
        applicationChoice = aid;

        if (context.isCardHolderSelectionReportingEnabled())
        {
            // discard a possible left-over connection
            context.disconnectResponsePipe();

            // create a new response pipe
            if (context.connectResponsePipe())
            {
                try
                {
                    // pass response code to Emvelink Server
                    context.RequestPipeWriter.write(101);

                    // make sure all buffers are flushed
                    try
                    {
                        if (context.RequestPipeWriter != null) { context.RequestPipeWriter.flush(); }
                    }
                    catch (Exception e) { }
                }
                catch (NullPointerException e)
                {
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] RequestPipeWriter.null: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] (Internal failure)");
                    return applicationChoice;
                }
                catch (IOException e)
                {
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] write/flush: " + e.toString());
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] (Internal failure)");
                    return applicationChoice;
                }

                char[] cLength = new char[3];
                int cpsBytes = 0;

                // read from the response pipe
                try
                {
                    // The reply is only awaited, not decoded; the returned choice is whatever
                    // applicationChoice holds once the report ends.
                    cpsBytes = context.ResponsePipeReader.read(cLength, 0, cLength.length);
                    if (cpsBytes < 0)
                    {
                        // see if the Emvelink Server is still in control
                        if (context != null && context.getEndTransactionInProgress())
                        {
                            // the Server has ended the transaction in progress, so the selection process will end
                            candidateList.removeAllElements();
                            return null;
                        }
                    }
                }
                catch (NullPointerException e)
                {
                    // see if the Emvelink Server is still in control
                    if (context != null && context.getEndTransactionInProgress())
                    {
                        // the Server has ended the transaction in progress, so the selection process will end
                        candidateList.removeAllElements();
                        return null;
                    }
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] (Internal failure)");
                    return applicationChoice;
                }
                catch (IOException e)
                {
                    context.disconnectResponsePipe();
                    System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] (Internal failure)");
                    return applicationChoice;
                }

                context.disconnectResponsePipe();
            }
            else
            {
                context.disconnectResponsePipe();
                System.out.println("[STSServerCardHolderSelectionProgress-cardHolderSelectionComplete] (Internal failure)");
            }
        }

        return applicationChoice;
    }


    /**
       This method retrieves the version string for this interface. The version string starts with a textual
       description followed by a space, followed by the version number, followed by a space, followed by the date of the version.

       @return the version string

    */
    public String getVersion() { return version; }


        /**
           This method sets the parent object for this Server Card Holder Selection Progress object. For this object the parent Terminal object.

           The normal call sequence of methods for Server Card Holder Selection Progress is as follows:
           1. setParent
           2. open
           3. CardHolder Selection Progress processing
           4. close

           @param terminal the parent object for this Server Card Holder Selection Progress object

        */
    public void setParent(STSTerminal terminal) { this.terminal = terminal; }


        /**
           This method indicates to the Server Card Holder Selection Progress object that normal processing in the
           Emvelink Server can resume. The Server Card Holder Selection Progress object uses this method to obtain resources or to perform initialisations.

           The normal call sequence of methods for Server Card Holder Selection Progress is as follows:
           1. setParent
           2. open
           3. Card Holder Selection Progress processing
           4. close

           @exception <b>STSBusinessLogicException</b>

        */
    public void open() throws STSBusinessLogicException
    {
        // The context is taken from the Server at open time; every reporting method uses it
        // without a null check, so they must not run before open.
        context = pos.newContext;
        state = true;
    }


    /**
       This method indicates to the Server Card Holder Selection Progress object that normal processing in the
       Emvelink Server can be stopped. On invocation, the Server Card Holder Selection Progress object can release
       its resources.

       The normal call sequence of methods for Server Card Holder Selection Progress is as follows:
       1. setParent
       2. open
       3. Card Holder Selection Progress processing
       4. close

    */
    public void close() { state = false; }


    /**
       This method provides a means for higher layers to verify that the Server Card Holder Selection Progress interface is opened or closed.

       @return the open state of the Server Card Holder Selection Progress (true: Server Card Holder Selection Progress is opened, false: Server Card Holder Selection Progress is closed)

    */
    public boolean getState() { return state; }


    /**
       This gets the Candidate List supplied during cardHolderSelectionStarted

       @return Vector Candidate List supplied during cardHolderSelectionStarted

    */
    public Vector getCandidateList() { return candidateList; }


    /**
       This gets the Language Preference supplied during cardHolderSelectionStarted or languageSelectionStarted

       @return the Language Preference

    */
    public byte[] getLanguagePreference() { return languagePreference; }


    /**
       This gets the Issuer Code Table Index supplied during cardHolderSelectionStarted or languageSelectionStarted

       @return Issuer Code Table Index

    */
    public int getIssuerCodeTableIndex() { return issuerCodeTableIndex; }


    /**
       This gets the Timeout supplied during cardHolderSelectionStarted

       @return Timeout supplied during cardHolderSelectionStarted

    */
    public int getAppSelTimeout() { return timeout; }


    /**
       This gets the Application Choice set by the Merchant Application

       @return Application Choice

    */
    public Object getApplicationChoice() { return applicationChoice; }


        /**
           This sets the Application Choice (Overriding the one chosen by the cardholder)

           @param application the Application Choice

        */
    public void setApplicationChoice(Object application) { applicationChoice = application; }


    //*************************************************************************************************
    // methods for Card Holder Language Selection
    //*************************************************************************************************


    /**
       This gets the Timeout supplied during languageSelectionStarted

       @return Timeout supplied during languageSelectionStarted

    */
    public int getLangSelTimeout() { return timeout; }


    /**
       This method reports the start of language selection to the Emvelink Server and returns the
       candidate list of languages. If a language choice was set while reporting, the list only contains that choice.

       @return Vector of candidate languages, or null if the Emvelink Server ended the transaction
       @param supportedLanguages the languages supported
       @param languagePreference preferred language of cardholder
       @param issuerCodeTableIndex index to card code table
       @param timeout the time out for language selection

    */
    public Vector languageSelectionStarted(Vector supportedLanguages, byte[] languagePreference,
	    int issuerCodeTableIndex, int timeout)
    {
        // debugging.
        terminal.logging.log(this, 0, 3, "cardHolderLanguageSelectionStarted: supported languages: " + languageVectorToString(supportedLanguages));

        // store arguments
        languageList = (Vector) supportedLanguages.clone();
        // The stored supported list is the caller's Vector; isLanguageSupported reads it, so it
        // must be set before any setLanguageChoice call.
        this.supportedLanguages = supportedLanguages;
        this.languagePreference = languagePreference;
        this.issuerCodeTableIndex = issuerCodeTableIndex;
        this.timeout = timeout;

        // Cleared so that only a choice set during this report narrows the returned list.
        languageChoice = null;

        if (context.isCardHolderLanguageSelectionReportingEnabled())
        {
            try
            {
                // notify the emvelink server
                notifyEmvelinkServer(76);
            }
            catch (IOException e) { }
            finally { endNotification(); }

            // see if the Emvelink Server is still in control
            if (context.getEndTransactionInProgress())
            {
                // Null tells the caller the Server ended the transaction; the stored arguments
                // stay as set.
                return null;
            }
        }

        // a language choice set while reporting replaces the candidate list
        if (languageChoice != null)
        {
            // A choice set by the Server while reporting wins over any list, including one given
            // to setLanguageChoiceList.
            languageList = new Vector(1);
            languageList.addElement(languageChoice);
        }

        // debugging.
        terminal.logging.log(this, 0, 3, "cardHolderLanguageSelectionStarted: preferred languages after reporting: " + languageVectorToString(languageList));

        return languageList;
    }


    /**
       This method passes the language chosen by the cardholder to the Emvelink Server, which may override it.

       @return the language choice, or null if the Emvelink Server ended the transaction
       @param languageChoice the language chosen by the cardholder
       @param supportedLanguages the languages supported
       @param languagePreference preferred language of cardholder
       @param issuerCodeTableIndex index to card code table

    */
    public String languageSelectionComplete(String languageChoice, Vector supportedLanguages, byte[] languagePreference,
	    int issuerCodeTableIndex)
    {
        // debugging.
        terminal.logging.log(this, 0, 3, "languageSelectionComplete: '" + languageChoice + "' chosen by cardholder");

        // Recorded before reporting so the Server sees the cardholder's choice. An unsupported or
        // null choice is rejected and leaves the old value, which may be null.
        setLanguageChoice(languageChoice);

        if (context.isCardHolderLanguageSelectionReportingEnabled())
        {
            try
            {
                // notify the emvelink server
                notifyEmvelinkServer(108);
            }
            catch (IOException e) { }
            finally { endNotification(); }

            // see if the Emvelink Server is still in control
            if (context.getEndTransactionInProgress())
            {
                return null;
            }
        }

        // Any difference after reporting, including from a null cardholder choice, is logged as a
        // Server override.
        if (languageChoice == null ? getLanguageChoice() != null : !languageChoice.equals(getLanguageChoice()))
        {
            terminal.logging.log(this, 0, 3, "languageSelectionComplete: '" + getLanguageChoice() + "' overridden by POS");
        }

        return getLanguageChoice();
    }


    /**
       This gets the Cardholder Language Choice List

       @return A Vector with languages on the list

    */
    public Vector getLanguageChoiceList()
    {
        return languageList;
    }


    /**
       This sets the Cardholder Language Choice List

       @param candidates A Vector with languages on the list

    */
    public void setLanguageChoiceList(Vector candidates)
    {
        // A list is taken whole or not at all: one null or unsupported entry rejects it all and
        // keeps the previous list.
        boolean candidatesOK = true;

        if (candidates==null) {
            terminal.logging.log(this, 0, 3, "setLanguageChoiceList: can not set a null list");
        }

        if (candidates!=null) {
            // Entries must be Strings or the cast throws; the loop stops at the first bad entry.
            for (int i = 0;i<candidates.size() && candidatesOK; i++) {
                String testLang = (String) candidates.elementAt(i);
                if (testLang==null || !isLanguageSupported(testLang)) {
                    terminal.logging.log(this, 0, 3, "setLanguageChoiceList: can not set a list containing an unsupported language:" + testLang);
                    candidatesOK = false;
                }
            }

            if (candidatesOK) {
                // Stored by reference, not copied.
                languageList = candidates;
            }
        }
    }


    /**
       This gets the single Cardholder Language Choice

       @return The current low-level Language Choice

    */
    public String getLanguageChoice()
    {
        return languageChoice;
    }


    /**
       This sets the single Cardholder Language Choice

       @param candidate The low-level Language Choice

    */
    public void setLanguageChoice(String candidate)
    {
        // Null and unsupported languages are logged and ignored, so the previous choice stays.
        if (candidate==null) {
            terminal.logging.log(this, 0, 3, "setLanguageChoice: can not set null as a choice");
            return;
        }

        if (!isLanguageSupported(candidate)) {
            terminal.logging.log(this, 0, 3, "setLanguageChoice: can not set an unsupported language " + candidate + " as language choice");
            return;
        }

        languageChoice = candidate;
    }


    /**
       Converts the given vector of languages to a human-readable string

       @param languages A Vector with languages, or null; "(null)" or "(none)" is returned for null or an empty Vector

    */
    private String languageVectorToString(Vector languages)
    {
        if (languages==null) {
            return "(null)";
        }
        if (languages.size()==0) {
            return "(none)";
        }

        // For example, a list with en and fr gives "en,fr".
        StringBuffer result = new StringBuffer();

        for (int i = 0;i<languages.size();i++) {
            if (i>0) {
                result.append(",");
            }
            result.append(languages.elementAt(i).toString());
        }
        return result.toString();
    }

    /**
     * Stores the available types and returns the stored array, which the Server may replace with
     * setAccountTypesAvailable while the report runs.
     */
    public byte[] accountTypeSelectionStarted(byte[] accountTypesAvailable, int timeout)
    {
        this.accountTypesAvailable = accountTypesAvailable;
        this.accountSelectionTimeout = timeout;
        // Reporting failures are swallowed, and unlike the language methods an ended transaction
        // is not checked.
        if (context.isCardHolderAccountSelectionReportingEnabled())
        {
            try
            {
                // notify the emvelink server
                notifyEmvelinkServer(67);
            }
            catch (IOException e) { }
            finally { endNotification(); }
        }
        return this.accountTypesAvailable;
    }

    /**
     * Returns the stored choice, which setAccountTypeChoice may have changed during the report.
     */
    public int accountTypeSelectionComplete(int accountTypeChoice, byte[] accountTypesAvailable)
    {
        this.accountTypeChoice = accountTypeChoice;
        if (context.isCardHolderAccountSelectionReportingEnabled())
        {
            try
            {
                // notify the emvelink server
                notifyEmvelinkServer(99);
            }
            catch (IOException e) { }
            finally { endNotification(); }
        }
        return this.accountTypeChoice;
    }

    public int getAccountSelectionTimeout() {
        return accountSelectionTimeout;
    }

    public byte[] getAccountTypesAvailable() {
        return accountTypesAvailable;
    }

        public void setAccountTypesAvailable(byte[] accountTypesAvailable) {
                this.accountTypesAvailable = accountTypesAvailable;
        }

        public int getAccountTypeChoice() {
                return accountTypeChoice;
        }

        public void setAccountTypeChoice(int accountTypeChoice) {
                this.accountTypeChoice = accountTypeChoice;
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
            // Callers' finally blocks still run endNotification after this throw.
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
            System.out.println("[STSServerCardHolderSelectionProgress-notifyEmvelinkServer] RequestPipeWriter.null");
            e.printStackTrace();

            // A missing writer or reader is turned into an IOException, so callers only have to
            // catch one type.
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



    /**
     * This method returns whether the supplied language code is in the supported languages vector
     * @param testLang The country language code to check for
     * @return true if the supplied language code is in the list
     */
    private boolean isLanguageSupported(String testLang)
    {
        boolean result = false;
        String supportLang;

        // Throws a NullPointerException when supportedLanguages is not set, i.e. before
        // languageSelectionStarted. The match ignores case.
        for (int i=0;i<supportedLanguages.size();i++) {
            supportLang = (String) supportedLanguages.elementAt(i);
            if (testLang.equalsIgnoreCase(supportLang)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
