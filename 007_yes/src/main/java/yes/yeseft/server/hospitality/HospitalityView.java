/*
 * Serves the terminal prompts of a hospitality sale (signature check, gratuity entry, bank
 * referral) through pin pad and terminal calls reached from the YeseftContext, and runs a small
 * TCP side channel beside them. openIntraMessagePort starts a listener thread that reads a bind
 * address from evtIP.properties, accepts clients and gives each one its own reader thread. Readers
 * skip "HB" heartbeats and turn a "Cancel" message into a flag that getCancelConfirmation reports
 * once. setInstruction pushes text back to the most recently accepted client. setYeseftContext
 * must be called before any prompt method, and setInstanceId before openIntraMessagePort, since
 * the listener thread reads it.
 */
package yes.yeseft.server.hospitality;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import yes.util.TextUtil;
import yes.yeseft.server.YeseftContext;
import yes.yeseft.server.plugins.interfaces.JVTView;
import yes.yeseft.util.CommonUtil;

public class HospitalityView implements JVTView {
    /**
     * Only instruction is sent to the socket client when set; the other values are just stored for
     * their getters.
     */
    String instruction, information;
    boolean cancelAvailable, printReceiptAvailable, acceptRejectAvailable;
    private YeseftContext yeseftContext;
    /**
     * Result codes of displayMessageBoxOnTerminalForReferral, compared case-insensitively in
     * callBank.
     */
    public static final String REFERRAL_CANCEL = "1B";
    public static final String REFERRAL_TIMEOUT = "8E";
    /**
     * Overwritten by every accept, so sendMessageToServerSocketPort and close only reach the
     * newest client; earlier clients keep their reader threads.
     */
    private Socket server;
    private Object lock = new Object();
    /**
     * Shared by every reader thread; holds the trimmed text of the last non-empty read from any
     * client.
     */
    private String input = "";
    ServerSocket listener;
    private int intraMsgCommPort = 8000;
    private String IP = "";
    private boolean cancelConfirmation = false;
    private Logger logger;
    /**
     * The accept loop checks this only after accept returns, so clearing it alone does not end a
     * thread blocked in accept.
     */
    private boolean keepListening;
    /**
     * Zero selects the home folder itself; any other value selects an INSTANCE_nn subfolder in
     * loadEvtPortsIP.
     */
    private int instanceId;

    public void stop() {
        keepListening = false;
    }

    public void start() {
        keepListening = true;
    }

    @Override
    public void update() {

    }

    /**
     * Builds the folder from the home path and instance id, e.g. home "/opt/y" with instanceId 3
     * gives "/opt/y/INSTANCE_03/properties/evtIP.properties". The "00" format pads to at least two
     * digits, so 12 gives "INSTANCE_12" and 123 stays "INSTANCE_123".
     */
    private void loadEvtPortsIP() {
        String yespayHome = CommonUtil.getYesPayhome();
        Properties evtIP = null;
        // Without a configured home the files are looked up relative to the working directory.
        if (yespayHome == null) {
            yespayHome = ".";
        }
        DecimalFormat df = new DecimalFormat("00");
        String rootPath;
        if (instanceId == 0) {
            rootPath = (yespayHome);
        } else {
            rootPath = (yespayHome + "/INSTANCE_" + df.format(instanceId));
        }
        logger.error("loadEvtPortsIP....." + rootPath);

        try (FileInputStream fis = new FileInputStream(rootPath + "/properties/evtIP.properties")) {
            evtIP = new Properties();
            evtIP.load(fis);
            IP = evtIP.getProperty("evtIP");
        } catch (Exception e) {
            // If the file is missing or unreadable, IP keeps its earlier value (initially empty),
            // so the listener binds to all interfaces.
            logger.error("Exception occurs while loading RequestProcesserThread of Intramessaging: " + e);
        }
    }

    @Override
    public void openIntraMessagePort(int msgPort) {
        intraMsgCommPort = msgPort;
        // Replaces any logger given through setlogger with one named after the home path.
        logger = Logger.getLogger(CommonUtil.getYesPayhome() != null ? (CommonUtil.getYesPayhome()) : ".");
        // A new listener thread is started on every call; binding the same port twice makes the
        // second thread fail at bind and log the error.
        Thread t = new Thread(new RequestProcesserThread());
        t.start();

    }

    class RequestProcesserThread implements Runnable {
        @Override
        public void run() {
            try {
                // The address must be loaded before binding, which is why it runs on this thread
                // and not in openIntraMessagePort.
                loadEvtPortsIP();
                // Sets keepListening to true here, so a stop() made before this point is undone.
                start();

                // Bind to the configured address, or to all interfaces if none is set
                if ((IP != null) && (!IP.equals("")) && (!IP.equals("0.0.0.0"))) {
                    InetAddress addr = InetAddress.getByName(IP);
                    // 50 is the backlog of pending connections allowed on the chosen address.
                    listener = new ServerSocket(intraMsgCommPort, 50, addr);
                } else {
                    listener = new ServerSocket(intraMsgCommPort);
                }
                while (keepListening) {

                    // Blocks until a client connects; close() closing the listener makes this
                    // throw, which ends the loop through the catch below.
                    server = listener.accept();
                    Thread t = new Thread(new DoComms(server));
                    t.start();

                }
            } catch (Exception e) {
                // Any bind or accept failure ends the listener for good; nothing here restarts it.
                logger.error("Exception occurs inside RequestProcesserThread of Intramessaging: " + e);
            }
        }
    }

    /**
     * Reads one client socket until end of stream or error, interpreting each read as one whole
     * message.
     */
    class DoComms implements Runnable {
        private Socket server;

        DoComms(Socket server) {
            this.server = server;
        }

        @Override
        public void run() {
            byte[] inBuff;
            boolean done = false;
            int len;
            try (BufferedInputStream in = new BufferedInputStream(server.getInputStream())) {
                while (!done) {
                    try {
                        // A fresh zero-filled buffer per read means bytes left over from an
                        // earlier read can never leak into this message.
                        inBuff = new byte[4096];

                        // Up to 4096 bytes per call; a message split across two reads is handled
                        // as two messages, and two messages in one read as one.
                        len = in.read(inBuff, 0, inBuff.length);
                        logger.error("Length inside DoComms thread: " + len);
                        if (len > 0) {
                            // Decodes the whole buffer, then trim drops the trailing zero bytes
                            // and line endings, e.g. "HB\r\n" read as 4 bytes becomes "HB".
                            input = new String(inBuff).trim();
                            if ((input != null) && !("".equals(input))) {

                                String inputLog = input;
                                inputLog = inputLog.replaceAll("\n", "");
                                inputLog = inputLog.replaceAll("\r", "");

                                logger.error("Input inside DoComms thread: " + inputLog);
                                // Heartbeats are skipped, and "Cancel" in any letter case only
                                // sets the flag, so neither reaches the wait/notify step below.
                                if (input.trim().equals("HB")) {
                                    continue;
                                } else if (input.trim().equalsIgnoreCase("Cancel")) {
                                    cancelConfirmation = true;
                                    continue;
                                }
                            }
                            synchronized (lock) {
                                // Pauses up to 10 ms on lock, then wakes any threads waiting on
                                // lock.
                                lock.wait(10);
                                lock.notifyAll();
                            }
                        } else if (len == -1) {
                            done = true;
                            server.close();
                        }
                    } catch (Exception e) {
                        done = true;
                        logger.error("Exception occurs inside DoComms thread: " + e);
                    }
                }
                logger.error("Intramessage port disconnected");
            } catch (IOException ioe) {
                done = true;
                logger.error("IOException " + ioe + " on socket in thread: " + Thread.currentThread().getName());
            }
        }
    }

    @Override
    public int getSignatureVerification() {
        try {
            boolean b = false;
            ResourceBundle rb = yeseftContext.getResourceBundle();
            logger.error("inside getSignatureVerification:: Instance: " + yeseftContext.getYeseft().getinstanceId());
            if (yeseftContext.getYeseft().getEVTManager().isPayAtCounterEnabled() || !(yeseftContext.getYeseft().getEVTManager().getTransactionRequest().getInstanceID() == null || "".equals(yeseftContext.getYeseft().getEVTManager().getTransactionRequest().getInstanceID()))) {
                b = signaturePromptOnPED();
            } else {
                Map<String, String> sign = new HashMap<String, String>();
                Map<String, Object> displayHtmlMap = null;
                // EMV tag 9F39 (POS entry mode) from the card data; the "Remove Card" line is
                // added only when getChipStripeOrKeyed() is 5 and this tag is "5".
                String PEM = (String) yeseftContext.getYeseft().terminal.iccData.get("9F39");
                if (yeseftContext.getYeseft().getChipStripeOrKeyed() == 5 && (PEM != null && !PEM.equals("") && PEM.equals("5"))) {
                    sign.put("displaymsg1", "Remove Card");
                    sign.put("displaymsg2", "Is signature OK?");
                    displayHtmlMap = yeseftContext.getYeseft().getPinPadInterface().displayHTMLScreen("sign_ok.html", sign, 180000L, true);
                } else {
                    sign.put("displaymsg1", "Is signature OK?");
                    displayHtmlMap = yeseftContext.getYeseft().getPinPadInterface().displayHTMLScreen("sign_ok.html", sign, 180000L, true);
                }

                if (ResponseCodes.SUCCESS.equals(displayHtmlMap.get("response_code")) && displayHtmlMap.get("button_or_result") != null) {
                    // Button result "1" is the only answer counted as OK; any other button leaves
                    // b false.
                    if (displayHtmlMap.get("button_or_result").toString().equals("1")) {
                        b = true;
                    }
                } else if (ResponseCodes.DISPLAY_HTML_TIMEOUT.equals(displayHtmlMap.get("response_code"))) {
                    b = false;
                } else if (ResponseCodes.DISPLAY_HTML_CANCEL_KEY_PRESSED.equals(displayHtmlMap.get("response_code"))) {
                    b = false;
                } else if (ResponseCodes.DISPLAY_HTML_SELECT_FILE_ERROR.equals(displayHtmlMap.get("response_code"))) {
                    if (yeseftContext.getYeseft().getChipStripeOrKeyed() == 5 && (PEM != null && !PEM.equals("") && PEM.equals("5"))) {
                        String[] displayMessage = {"Remove Card", rb.getString("signatureOk_T")};
                        b = yeseftContext.getYeseft().displayMessageBoxOnTerminal(displayMessage, 180000);
                    } else {
                        String[] displayMessage = {rb.getString("signatureOk_T")};
                        b = yeseftContext.getYeseft().displayMessageBoxOnTerminal(displayMessage, 180000);
                    }

                }
            }
            if (!b) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            logger.error("Exception Occured getSignatureVerification:: Instance: " + yeseftContext.getYeseft().getinstanceId() + " " + e);
            return 1;
        }
    }

    /**
     * Shows a waiting message without blocking, then blocks in getSignatureVerificationEVT, whose
     * answer is returned as is.
     */
    private boolean signaturePromptOnPED() {
        boolean b = false;
        ResourceBundle rb = yeseftContext.getResourceBundle();
        String PEM = (String) yeseftContext.getYeseft().terminal.iccData.get("9F39");
        String[] displayMessage;
        if (yeseftContext.getYeseft().getChipStripeOrKeyed() == 5 && (PEM != null && !PEM.equals("") && PEM.equals("5"))) {
            displayMessage = new String[]{rb.getString("removeCard"), rb.getString("Waiting_for_signature")};
        } else {
            displayMessage = new String[]{rb.getString("Waiting_for_signature")};
        }
        yeseftContext.getYeseft().getPinPadInterface().displayMessageOnHtml(displayMessage, "");
        b = yeseftContext.getYeseft().getSignatureVerificationEVT();
        return b;
    }

    @Override
    public int getGratuityAmount(int maxAmount) {
        try {
            ResourceBundle rb = yeseftContext.getResourceBundle();
            boolean b = yeseftContext.getYeseft().displayMessageBoxOnTerminal(TextUtil.centerAlign(rb.getString("askGratuity1_T"), 21), TextUtil.centerAlign(rb.getString("askGratuity2_T"), 21), TextUtil.centerAlign(rb.getString("askGratuity3_T"), 21), 60000);
            if (b) {
                int amount;
                boolean done = false;
                // Keeps asking after each over-limit entry with no retry cap, so the loop only
                // exits by returning an amount within maxAmount or by an exception.
                while (!done) {
                    amount = yeseftContext.getYeseft().getGratuityAmountFromTerminal();
                    if (amount <= maxAmount) {
                        return amount;
                    } else {
                        yeseftContext.getYeseft().displayMessageOnTerminal(TextUtil.centerAlign(rb.getString("maxLimitError_T"), 21), TextUtil.centerAlign(rb.getString("pleaseReEnter_T"), 21), "", "");
                    }
                }
                return 0;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int callBank() {
        try {
            String input = yeseftContext.getYeseft().displayMessageBoxOnTerminalForReferral("", TextUtil.centerAlign("Call Bank", 16), "", 60000);
            int resp;
            // Only cancel on the first screen aborts; any other result, including a timeout, moves
            // on to the telephone numbers.
            if (input.equalsIgnoreCase(REFERRAL_CANCEL)) {
                return 1;
            }
            // Keep showing the referral numbers until the prompt no longer times out
            for (input = REFERRAL_TIMEOUT; input.equalsIgnoreCase(REFERRAL_TIMEOUT); ) {
                input = yeseftContext.getYeseft().displayMessageBoxOnTerminalForReferral(TextUtil.centerAlign(yeseftContext.getYeseft().getReferralTelephone1(), 16), TextUtil.centerAlign(yeseftContext.getYeseft().getReferralTelephone2(), 16), TextUtil.centerAlign("Accept?", 16), 60000);
            }
            if (input.equalsIgnoreCase(REFERRAL_CANCEL)) {
                return 1;
            }
            resp = 0;
            // A menu result of 0 is asked again; 1 and 2 match the positions of "Enter Auth Code"
            // and "Reject" in the menu string.
            for (; resp == 0; ) {
                resp = yeseftContext.getYeseft().displayMenuOnTerminal("Enter Auth Code;Reject", 60000);
            }
            if (resp == 2) {
                return 1;
            } else if (resp == 1) {
                String authCode = yeseftContext.getYeseft().getAuthCodeFromTerminal();
                if (authCode.equals("no_response")) {
                    return 1;
                }
                yeseftContext.getYeseft().setAuthCode(authCode);
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    @Override
    public void setYeseftContext(YeseftContext yeseftContext) {
        this.yeseftContext = yeseftContext;
    }

    public String getInstruction() {
        return instruction;
    }

    @Override
    public void setInstruction(String instructions) {
        instruction = instructions;
        // Sent with no line ending, e.g. "Insert card" goes out as "info:Insert card99=0"; nothing
        // is sent when no client is connected.
        sendMessageToServerSocketPort("info:" + instruction + "99=0");
    }

    public String getInformation() {
        return information;
    }

    @Override
    public void setInformation(String information) {
        this.information = information;
    }

    public boolean getCancelAvailable() {
        return cancelAvailable;
    }

    @Override
    public void setCancelAvailable(boolean cancelAvailable) {
        this.cancelAvailable = cancelAvailable;
    }

    public boolean getPrintReceiptAvailable() {
        return printReceiptAvailable;
    }

    @Override
    public void setPrintReceiptAvailable(boolean printReceiptAvailable) {
        this.printReceiptAvailable = printReceiptAvailable;
    }

    public boolean getAcceptRejectAvailable() {
        return acceptRejectAvailable;
    }

    @Override
    public void setAcceptRejectAvailable(boolean acceptRejectAvailable) {
        this.acceptRejectAvailable = acceptRejectAvailable;
    }

    @Override
    public boolean getFallBackConfirmation() {
        return false;
    }

    @Override
    public boolean getDCCConfirmation(String message) {
        return false;
    }

    @Override
    public boolean getCNPConfirmation(StringBuffer cvvMatch, StringBuffer addressMatch, StringBuffer zipMatch) {
        return false;
    }

    @Override
    public int askCashBackAmount(String message) {
        return 0;
    }

    @Override
    public String getSecurityCode() {
        return null;
    }

    @Override
    public void close() {
        stop();
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                logger.error("Exception while closing intramessage listener" + e);
            }
        }

        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                logger.error("Exception while closing intramessage server" + e);
            }
        }
    }

    @Override
    public int getCNPDetails(String AVSRulesFields) {
        return 0;
    }

    @Override
    public int getFallBackVerification() {
        return 0;
    }

    @Override
    public int getPaperOutMessage() {
        return 0;
    }

    @Override
    public boolean getCancelConfirmation() {
        // a Cancel from the intra-message client stops one transaction
        boolean cancel = cancelConfirmation;
        // Clearing here means a Cancel that arrives between two calls is reported by the first
        // call only.
        cancelConfirmation = false;
        return cancel;
    }

    @Override
    public void setlogger(Logger logger) {
        // openIntraMessagePort replaces this logger, so this one is used only by calls made before
        // that.
        this.logger = logger;
    }

    @Override
    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Writes the text's bytes in the platform charset to the newest client only; the PrintStream
     * is left open because closing it would close the socket.
     */
    public void sendMessageToServerSocketPort(String socketStr) {
        PrintStream ostream = null;
        try {
            if (server != null) {
                if (!server.isClosed() && server.isConnected()) {
                    int len = 0;
                    ostream = new PrintStream(server.getOutputStream());
                    ostream.write(socketStr.getBytes());
                    ostream.flush();
                }
            }
        } catch (Exception e) {
            // Any write failure closes the socket, which also ends that client's reader thread on
            // its next read.
            logger.error("Exception occurs sendMessageToServerSocketPort" + e);
            try {
                server.close();
            } catch (Exception e1) {
                logger.error("Exception while closing intramessage socket" + e1);
            }

        }
    }
}
