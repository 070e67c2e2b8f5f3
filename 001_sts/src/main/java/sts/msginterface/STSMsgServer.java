package sts.msginterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.io.FileOutputStream;
import java.util.Calendar;

import jpos.EMVELINK;

import sts.common.STSConstants;

/**
 *
 * <P>
 * This is a support class for the
 *  EMVELINK as a STS Server.
 * <P>
 * It reads the server registry, handles debugging output, shows an optional
 * splash screen and can stop or restart the server.
 * <P> 
 */
public abstract class STSMsgServer implements STSMsgConstants, STSConstants {
    private static final String version = "STSMsgServer 1.30 15/05/2006";

    private boolean debug = false;  /* set == true if debug */
    protected boolean state = false;  /* set === true if open */
    protected FileOutputStream debugFileOutputStream = null;
    protected STSMsgRegistry registry = null;  /* The registry of devices */
    protected STSSmartNSManager smartNS = new STSSmartNSManager(this);
    private boolean asyncMode = false;
    public void setAsyncMode(boolean mode) {
    	asyncMode = mode;
    }
    public boolean getAsyncMode() {
    	return asyncMode;
    }
    
    public Frame splash = null;
    public String splashApplication = ""; 
    public String splashStatus = "";
    private Label statusLabel = null;
    private TextArea smartNSVersion = null;
    
    public boolean getState() {
        return state;
    }

    /**
    * Opens a server.
    *
    * To set up a server, the configuration file defines whether debugging is enabled or not
    * and how the splash screen is shown.
    * <P>Default debugging goes to System.out.  Additional debugging by file is configured/set in the
    * Device registry.  This file will grow forever until the device is reset.
    * <P>
    *
    * @param  propertyFileName the configuration data.
    * @param  splashApplication the title of the splash screen, no splash screen if null.
    * @param  splashStatus the initial status text of the splash screen, no splash screen if null.
    * @exception STSMsgRegistryException if already open or unable to find or correctly parse registry information.
    */
    public void open(String propertyFileName, String splashApplication, String splashStatus)
            throws STSMsgRegistryException {

        // state becomes true only at the end of open, so a registry failure leaves it false and
        // open can be called again.
        if (state) {
            throw new STSMsgRegistryException(
                "Comm Channel Registry already open", 1);
        }

        // The registry is opened before anything else because the debug flag, the beep settings
        // and the splash settings are all read from it.
        registry = new STSMsgRegistry();
        registry.open(propertyFileName);
        debug = registry.hasServerDebugging();
        // beep() does nothing unless splash beeping is enabled, and it blocks open for the whole
        // beep sequence.
        beep(registry.getSplashbeepAction());
        if (debug) {
            try {
                // "System.out" in any letter case keeps debugFileOutputStream null, and debug()
                // then writes to the console instead.
                if (!registry.getServerDebuggingOutput().equalsIgnoreCase("System.out")) {
                    // The file is opened without append, so it is truncated on every open and then
                    // grows for the life of the server.
                    debugFileOutputStream = new FileOutputStream(registry.getServerDebuggingOutput());
                }
            } catch (Exception e) {
                // Any failure to open the file turns debugging off entirely rather than falling
                // back to the console.
                debug = false;
                System.out.println("Driver debugging exception :" + e.getMessage());
            }
        }
        // The splash is built only when the registry enables it and both texts are non-null.
        // Otherwise splash stays null and the splash update methods do nothing.
        if (registry.getSplashscreen() && (splashApplication!=null) && (splashStatus!=null)) {

            this.splashApplication = splashApplication;
            this.splashStatus = splashStatus;
            int width=registry.getSplashscreenWidth(),
            	height=registry.getSplashscreenHeight();
            Rectangle screen=new Rectangle(0,0,width,height);
            splash=new Frame(splashApplication); 
            splash.setBounds(screen.x + (screen.width-width)/2, screen.y + (screen.height-height)/2, width, height);
            splash.setResizable(false);
            splash.setBackground(Color.blue);
            
            Label title = new Label(splashApplication,Label.CENTER);
            title.setForeground(Color.white);

            // This local variable shadows the class version field inside this block.
            String version = EMVELINK.getSmartNSReleaseVersion();
            
            splash.setLayout(new BorderLayout()); 
            // The version area is created even when it is not added here, so that
            // updateSplashError can add it later.
            smartNSVersion = new TextArea("SmartNS Modules: " + version, 3,40,TextArea.SCROLLBARS_VERTICAL_ONLY);
            smartNSVersion.setEditable(false);
            smartNSVersion.setBackground(Color.white); 
            smartNSVersion.setFont(new Font("Arial",Font.BOLD,10));
            smartNSVersion.setForeground(Color.black);
            
            title.setBounds(0,0,width,20);
            title.setFont(new Font("Arial",Font.BOLD,16));
            splash.add(title,BorderLayout.NORTH);

            statusLabel = new Label(splashStatus,Label.CENTER);
            statusLabel.setBounds(0,0,width,20);
            statusLabel.setFont(Font.getFont("Arial"));
            statusLabel.setForeground(Color.white);
            splash.add(statusLabel,BorderLayout.CENTER);

            if (registry.getSplashscreenVersion()) {
            	splash.add(smartNSVersion,BorderLayout.SOUTH); 
            }
            splash.setVisible(true);

        }
        // Set last so that the already-open check above only trips after a complete open.
        state = true;
        return;
    }

    /**
     * Stop application, if server 
     * 
     * This shuts down the SmartNS manager.
     * If the flag is true it executes the configured startup script with its configured arguments
     * before exiting.
     * If the flag is false the application simply exits.
     * */
    public void stop(boolean reboot) {
        try {
            Runtime runtime = Runtime.getRuntime();
            // debugTime writes only when debugging is enabled, so stop is silent otherwise.
            debugTime("[STSMsgServer-stop] Stopping server with reboot:" + reboot + "\n");

            /* Terminate the SmartNS service */
            try {
                // A shutdown failure is logged and ignored so that stop still reaches an exit.
                if (smartNS != null) {
                    smartNS.shutDown();
                }
            } catch (Exception e) {
                debugTime("[STSMsgServer-stop] SmartNS.shutDown() exception :" + e.getMessage());
                /* Ignore */
            }

            // Without reboot the process exits before the registry is touched. If open was never
            // called, registry is null, the reboot path throws, the exception is caught below and
            // the process still exits.
            if (!reboot) {
                debugTime("[STSMsgServer-stop] System Exit\n");
                System.exit(0);
            }
            
            /* Get the properties and send them to the shell script */
            String scriptname = registry.getServerStartupScriptFilename();
            String arguments = registry.getServerStartupScriptArguments();
            
            // With no script configured, the server stops without rebooting.
            if ((scriptname==null)||(scriptname.length()==0)) {
                debugTime("[STSMsgServer-stop] Stopping but unable to reboot server as reboot script property is missing\n");
                System.exit(0);                		
            }
            // Empty arguments leave a trailing space in the command. Runtime.exec(String) splits
            // on whitespace, so the space adds no token.
            if ((arguments==null)||(arguments.length()==0)) {
            	arguments="";
            } 
            /* Command to execute */
            String execCom=scriptname+" "+arguments;
            debugTime("[STSMsgServer-stop] Executing" + execCom + "\n");
            // exec starts the script and does not wait for it; the JVM exits right after, so the
            // script must run independently of this process.
            runtime.exec(execCom);
            debugTime("[STSMsgServer-stop] System Exit\n");

            System.exit(0);
        } catch (Exception e) {
            debugTime("[STSMsgServer-stop] Exception while trying to stop server :" + e.getMessage() + "\n");
            /* Ignore */
        }

        // Every path through stop ends in exit, including the exception path.
        System.exit(0);
    }
    /**
     * Do required debugging.
     *
     * This outputs (after checking debug has been enabled) data to console or
     * to file if registry is configured to which ever is required
     *
     * @param  msg  the data to be output.
     */
    protected void debug(String msg) {
        if (debug) {
            if (debugFileOutputStream != null) {
                try {
                    // The message bytes use the platform default charset, and each message is
                    // flushed so the file stays current if the process exits.
                    debugFileOutputStream.write(msg.getBytes());
                    debugFileOutputStream.flush();
                } catch (Exception e) {
                    // A write failure is reported on the console, but debugging stays enabled.
                    System.out.println("Driver debugging exception :" + e.getMessage());
                }
            } else {
                System.out.print(msg);
                System.out.flush();
            }
        }
    }

    /**
     * Do debugging with time
     *
     * This prepends to the data, calendar, time and calls debug()
     *
     * @param  msg  the data to be output with timing data
     */
    protected void debugTime(String msg) {
        if (debug) {
            Calendar cal = Calendar.getInstance();

            String threadID = "[" + Thread.currentThread().getName() + "]";
            // The fields are not zero padded and Calendar.MONTH is zero-based, hence the +1. For
            // example, 5 March at 09:07:02.045 on thread main gives "[main](5/3-9:7:2:45)"
            // followed by msg.
            String date = new String("("
                                     + cal.get(Calendar.DAY_OF_MONTH)
                                     + "/"
                                     + (cal.get(Calendar.MONTH) + 1));
            String time = new String("-"
                                     + cal.get(Calendar.HOUR_OF_DAY)
                                     + ":"
                                     + cal.get(Calendar.MINUTE)
                                     + ":"
                                     + cal.get(Calendar.SECOND)
                                     + ":"
                                     + cal.get(Calendar.MILLISECOND)
                                     + ")");
            debug(threadID + date + time + msg);
        }

    }
    /**
     * When time up end the splash if any
     *
     */
    static class SplashScreenEnd extends Thread {
        /**
         * This thread sleeps splashTimeout milliseconds, then hides and disposes the splash.
         */
        int splashTimeout;
        private final STSMsgServer server;
        SplashScreenEnd(STSMsgServer server, int t) {
            super();
        	this.server=server;
            splashTimeout = 1;
            splashTimeout = t;  // Store supplied time
        }
        public void run() {
        	// A timeout of 0 leaves the splash showing; a null splash means there is nothing to
        	// close.
        	if ((server.splash != null) && (splashTimeout != 0)) {
        	    try {
        	        Thread.sleep(splashTimeout);
        	        server.splash.setVisible(false);  // make it disappear
        	        server.splash.dispose();          // then discard all memory for it
        	        finalize();
        	    } catch (Throwable ee) {
        	        // Unimportant exception that can be thrown in finalize() 
        	    }
            }
        }
    }

    /**
     * Sets the new status text on splash
     * 
     * @param text
     */
    public void updateSplashLabel(String text) {
    	try {
    		if (splash != null) {
    			// statusLabel is created only together with splash, so the null check on splash
    			// covers it.
    			statusLabel.setText(text);
    			splash.repaint();
    		}
    	} catch (Exception e) {
    		// Ignore    		
    	}
    }

    /**
     * Shows the error text in the version area at the bottom of the splash screen.
     * Start the SplashTimer Thread, which when the timer pops will automatically hide and dispose the screen.
     * 
     * @param text
     */
    public void updateSplashError(String text) {
    	try {
    		if (splash != null) {
    			smartNSVersion.setText(text);
    			// Adding to SOUTH replaces any component already there, so the error text shows
    			// even when the registry disabled the version area.
    			splash.add(smartNSVersion,BorderLayout.SOUTH); 
                splash.show();
                
                // Now start the splash screen time out        			
                STSMsgServer.SplashScreenEnd screenTimer=new STSMsgServer.SplashScreenEnd(this,registry.getSplashscreenErrorTimeout());
                screenTimer.start();
    		}
    	} catch (Exception e) {
    		// Ignore    		
    	}
    }

    /**
     * Starts the countdown timer that will hide and dispose the splash screen
     * after the configured splash screen timeout
     */
    public void startSplashTimerExit() {
        // Needs an open registry because the timeout is read from it. With no splash, the thread
        // ends without doing anything.
        STSMsgServer.SplashScreenEnd screenTimer=new STSMsgServer.SplashScreenEnd(this,registry.getSplashscreenTimeout());
        screenTimer.start();
    }

    /**
     * Causes system to do a regular beep as per registry configuration
     * 
     * @param beeps
     */
    public void beep(int beeps) {
        if (registry.getSplashbeep()) {
        	try {
	        	// Zero or negative beeps give no sound. The sleep follows every beep, including
	        	// the last, so the call blocks beeps times the interval: 3 beeps at 500 ms is 1.5
	        	// s.
	        	for (int i=0;i<beeps;i++) {
	            	Toolkit.getDefaultToolkit().beep();
	            	Thread.sleep(registry.getSplashbeepInterval());
	        	}
        	} catch (Exception e) {
        		// Ignore
        	}
         }
    }

    public abstract void sendEvent(String msg);
}
