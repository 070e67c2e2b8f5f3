/*
 * Runs a message server that accepts plain TCP or TLS connections on the configured port and gives
 * each connection its own thread. Each thread reads framed text commands (one type character, a
 * four-character length, then the payload), dispatches them to its comm channel or to the smart NS
 * interface, and writes replies on the same socket. main either starts the server or, when the
 * second argument begins with S or R, connects to the local port, sends one stop or reboot frame
 * and exits. In TLS mode the trust manager is either a revocation and DN filter over the trust
 * store or one that approves every certificate. The thread of the newest connection is kept so
 * that sendEvent can write to it.
 */
package sts.msginterface;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import sts.common.STSRegistryException;

/**
 *  	This class is used to accept and process messages 
 * 		from remote Token Issuers
 */
public class STSIPMsgServer extends STSMsgServer {

	private final static String version="STSIPMsgServer  1.80 25/06/2009" ;
	
	/**
	 * Zero until start reads the port number from the registry.
	 */
	private int port=0;
	/**
	 * Assigned in start. stop closes it, which makes the blocking accept in start throw and end
	 * the accept loop.
	 */
	private ServerSocket serverSocket=null; 
	/**
	 * Self reference set in the constructor and handed to every connection thread.
	 */
	private STSIPMsgServer ipMsgServer=null;
	/**
	 * Replaced on every accept, so sendEvent only reaches the newest connection; older threads
	 * keep running without a reference here.
	 */
	private STSIPMsgServerThread currentServerThread=null;
	
	/**
	 * Size of the chunk each connection thread reads at a time; longer frames are built up across
	 * several reads.
	 */
	private int BIG_BUFFER_SIZE=5000;
	
public STSIPMsgServer() {
	super();
	ipMsgServer=this;	
}


/**
 * This method opens the IP MSG interface
 */
public void open(String propertyFileName,String splashApplication,String splashStatus) throws STSMsgRegistryException {
	super.open(propertyFileName,splashApplication,splashStatus);
}	
/**
 * createSSLServerSocket
 */
private ServerSocket createSSLServerSocket(int port) throws STSMsgRegistryException {
	// Key material comes from the key store, and trust comes from the client authentication
	// setting. Any failure is shown on the splash, followed by the error beep and a wait for the
	// error timeout, and then the process exits with status 0. The return null after the catch
	// blocks only completes the method's paths.
	try {
		String keyStore=registry.getServerJavaxNetSSLKeyStore();
		String keyStorePassword=registry.getServerJavaxNetSSLKeyStorePassword();		
		String trustStore=registry.getServerJavaxNetSSLTrustStore();
		String trustStorePassword=registry.getServerJavaxNetSSLTrustStorePassword();
		/* Dynamically create additional SSL provider */
		Provider prov = Security.getProvider("SunJSSE");
		// Adding a provider that is already installed changes nothing, and prov is still passed
		// explicitly to each factory below.
		Security.addProvider(prov);
		KeyStore ks = KeyStore.getInstance("JKS");
		// The key store is loaded with a null password, so it is not checked at load time; the
		// password is only used by kmf.init to recover the private keys, and a wrong one raises
		// the UnrecoverableKeyException handled below.
		ks.load(new FileInputStream(keyStore), null);
		// Set up key manager factory to use our key store
		KeyManagerFactory kmf = KeyManagerFactory.getInstance
				    (KeyManagerFactory.getDefaultAlgorithm(), prov);
		kmf.init(ks, keyStorePassword.toCharArray());
		TrustManager [] tm=null;
		if (registry.getServerSSLAuthenticateClient() == true) {
			debugTime("[STSIPMsgServer-open] Performing client authentication\n");
			KeyStore ts = KeyStore.getInstance("JKS");
			ts.load(new FileInputStream(trustStore), null);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance
							    (TrustManagerFactory.getDefaultAlgorithm(), prov);
			tmf.init(ts);
			tm=tmf.getTrustManagers();
			// Only the first default trust manager is wrapped. CRLTrustManager runs its revocation
			// and DN checks first and then delegates to the original; it also gets the server key
			// store so that the key store's certificate subjects join the allowed DNs.
			tm[0]=new CRLTrustManager(registry.getServerSSLRevokedCertificates(),registry.getServerSSLAuthenticateClientDNList(),ks,(X509TrustManager)tm[0]);
		}
		// Without client authentication any client certificate is accepted
		else {
			debugTime("[STSIPMsgServer-open] NOT Performing client authentication\n");
			tm=new TrustManager[1];
			// Used when client authentication is off, so trust is never refused here.
			tm[0]=new AlwaysApproveTrustManager();
		}
		
			for(int i=0;i<tm.length;i++)
				debugTime("Trust manager "+i+": "+tm[i].toString()+"\n");

		// Create SSL context
		SSLContext sc = SSLContext.getInstance("SSL",prov);
		sc.init(kmf.getKeyManagers(), tm,
				        new java.security.SecureRandom());
		SSLServerSocketFactory sf = sc.getServerSocketFactory();

		String[] supportedCipherSuites=sf.getSupportedCipherSuites();

		// MAKE SURE THE CIPHER SUITES WE WANT ARE IN THE SUPPORTED LIST
		StringTokenizer allowedCipherSuites=new StringTokenizer(registry.getServerlSSLCipherSuitesSupported(),",",false);
		Vector enabledCipherSuites=new Vector();

		debugTime("Supported suites: \n");
		for(int i=0;i<supportedCipherSuites.length;i++) 
			debugTime("   "+supportedCipherSuites[i]+"\n");
		debugTime("Allowed suites: \n");
		while (allowedCipherSuites.hasMoreTokens()) {
			String cipherSuite=allowedCipherSuites.nextToken().trim();
			debugTime("   "+cipherSuite+"\n");
			for(int i=0;i<supportedCipherSuites.length;i++) {
				if (cipherSuite.equals(supportedCipherSuites[i])) {					
					enabledCipherSuites.addElement(cipherSuite);
				}
			}
		}
		debugTime("Enabled suites: \n");
		String [] enabledCipherSuitesArray=new String[enabledCipherSuites.size()];
		for(int i=0;i<enabledCipherSuites.size();i++) {
			enabledCipherSuitesArray[i]=(String)enabledCipherSuites.elementAt(i);
			debugTime("   "+enabledCipherSuites.elementAt(i)+"\n");

		}
		
		SSLServerSocket socket=(SSLServerSocket)sf.createServerSocket(port);
		// If no configured suite matched, the provider's default suites stay enabled instead of an
		// empty set.
		if (enabledCipherSuitesArray.length > 0)
			socket.setEnabledCipherSuites(enabledCipherSuitesArray);
		// Uses the same flag that chose the trust manager; when it is false, clients are not
		// required to present a certificate.
		socket.setNeedClientAuth(registry.getServerSSLAuthenticateClient());
		return socket;
	}
	catch (UnrecoverableKeyException e) {
		// Raised by kmf.init when the key store password cannot recover a private key.
		debugTime(e.getMessage() + " (password incorrect?)"+"\n");
		e.printStackTrace();
		updateSplashError(e.getMessage());
		beep(registry.getSplashbeepError());
		try{Thread.sleep(registry.getSplashscreenErrorTimeout());}catch(Exception ex){}
		System.exit(0);
	}
	catch (Exception e) {
		debugTime("Error Setting SSL Properties :"+e.getMessage()+"\n");
		e.printStackTrace();
		updateSplashError(e.getMessage());
		beep(registry.getSplashbeepError());
		try{Thread.sleep(registry.getSplashscreenErrorTimeout());}catch(Exception ex){}
		System.exit(0);
	}		
	return null;

}
/**
 * Starts the server socket and polls for connections
 */
public void start(String filename) throws IOException,STSMsgRegistryException {

	/** Open properties and splash */
	open(filename,"STS IP Msg Server","STARTING");
	
	// Reads the settings, opens the listening socket and then blocks forever in the accept loop.
	// The loop only ends when accept throws, for example after stop closes the socket; the
	// IOException then propagates to the caller.
	debugTime("[STSIPMsgServer-start] Started....\n");
	
	// Read after open, which start calls before touching any registry value.
	port=registry.getServerPortNumber();
	/** Initialize smart NS interface */
	smartNS.init(registry.isAutoInitLocal(),registry.getDefaultTerminalProperties(),registry.isCardReaderPolling());		
	debugTime("[STSIPMsgServer-start] Listening on port:"+port+"\n");
	// hasServerSSL selects the TLS socket built by createSSLServerSocket or a plain ServerSocket
	// on the same port.
	if (registry.hasServerSSL() == true) {
		serverSocket = createSSLServerSocket(port);
	}
	else {
		serverSocket = new ServerSocket(port);
	}
	updateSplashLabel("STARTED");
	beep(registry.getSplashbeepStarted());
	startSplashTimerExit();

	// Thread numbers start at 1 and name the threads "Thread ID:1", "Thread ID:2" and so on.
	int threadNo=0;
	while (true) {
		threadNo++;
		// accept blocks until a client connects; the new thread takes over the socket, and the
		// loop returns at once to wait for the next client.
		currentServerThread=new STSIPMsgServerThread(ipMsgServer,serverSocket.accept(),threadNo);
		currentServerThread.start();
	}
}
/**
 * Send the shutdown / reboot message to a running server
 */
public void sendShutDownMessage(String filename,boolean reboot) {
	
	// Connects to the loopback address on the configured port, using TLS when the server uses it,
	// writes a single frame and closes. The method ends by exiting the process on both success and
	// failure, so it never returns to main.
	try {
		String add="127.0.0.1";
		// Both frames begin with 'T', so the receiving thread's processCommand hands them to
		// parseRequestT; the two frames differ only in their final character.
		String shutdownCommand="T0011INTS990500R";
		String shutdownReboot="T0011INTS990500A";
		debugTime("SmartNS IP Message Server - Shutdown (Filename:"+filename+" Reboot:"+(reboot == true ? "y" : "n")+")");

		if (reboot == true) {
			open(filename,"STS IP Msg Server","SEND REBOOT MSG");		
		}
		else {
			open(filename,"STS IP Msg Server","SEND STOP MSG");		
		}
		int port=registry.getServerPortNumber();
		debugTime("Sending command to Add:"+add+" Port :"+port);
		Socket socket=null;
		if (registry.hasServerSSL() == true) {		
			Provider prov = Security.getProvider("SunJSSE");

			KeyManager [] keys=null;
			
			File keyStoreFile=new File(registry.getServerJavaxNetSSLKeyStore());
			// A client key is only offered if the key store file exists. Otherwise keys stays
			// null, and SSLContext.init falls back to the provider's default key managers.
			if (keyStoreFile.isFile()) {
				KeyStore ks = KeyStore.getInstance("JKS");
								
				ks.load(new FileInputStream(keyStoreFile), null);
		
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), prov);
		
				kmf.init(ks, registry.getServerJavaxNetSSLKeyStorePassword().toCharArray());
		
				keys=kmf.getKeyManagers();
			}
			TrustManager[] trustAllCerts = new TrustManager[1];
			// The client side approves whatever certificate the local server presents.
			trustAllCerts[0] = new AlwaysApproveTrustManager();
									
			Security.addProvider(prov);
				
			SSLContext sc = SSLContext.getInstance("SSL",prov);
		
			sc.init(keys, trustAllCerts, new java.security.SecureRandom());
	
			// The cast only checks the type; after this, the socket is used like any other Socket.
			socket=(SSLSocket)sc.getSocketFactory().createSocket(add,port);
		}
		else {
		    socket=new Socket(add,port);
		}

	    OutputStream out=socket.getOutputStream();
	
		// The frames are plain ASCII, so converting them with the default charset gives one byte
		// per character.
		if (reboot == true) out.write(shutdownReboot.getBytes());
		else out.write(shutdownCommand.getBytes());
		
		out.flush();
		
		out.close();
		
		socket.close();
		debugTime("Shutdown message sent..."); 
		updateSplashLabel("MSG SENT");
		beep(registry.getSplashbeepStarted());
		// A short pause before exiting, so the splash shows "MSG SENT".
		try{Thread.sleep(1000);}catch(Exception ex){}
		System.exit(0);
	}
	catch(Exception e) {
		debugTime("[Exception shutting down server] :"+e.getMessage());
		updateSplashLabel("ERROR SENDING MSG");
		beep(registry.getSplashbeepError());
		updateSplashError(e.getMessage());
		e.printStackTrace();
		try{Thread.sleep(registry.getSplashscreenErrorTimeout());}catch(Exception ex){}
		System.exit(0);
	}


}

/**
 * Stops the msg server
 */
public void stop(boolean reboot) {
	// Closing the listening socket releases the accept blocked in start; only afterwards is the
	// base class told to stop.
	if (serverSocket != null) {
		try {
			serverSocket.close();
		}
		catch(Exception e) {
			debugTime("[STSMsgServer-stop] Exception stopping:"+e.getMessage()+"\n");
		}
	}
	super.stop(reboot);
}


/**
 * args[0] is the properties file. An optional args[1] whose first character is S or s sends a stop
 * frame, and R or r sends a reboot frame; any other value starts the server. For example,
 * "server.props restart" begins with 'r' and sends the reboot frame.
 */
public static void main(String args[]) {

	// Allocate the msg server
	STSIPMsgServer server=null;

	// Print version string
	System.out.println("Version:"+version);
	
	try {
		// Check args
		if (args == null || args.length < 1 || args[0].length() == 0) {
			System.out.println("Use : STSIPMsgServer <Msg Server properties file>\n");
			System.exit(0);
		}
		

		server=new STSIPMsgServer();
		
		// Only exactly two arguments are checked for a command; with three or more arguments, the
		// second one is ignored and the server starts.
		if (args.length == 2 && args[1].length() > 0) {
			if (args[1].charAt(0) == 'S' || args[1].charAt(0) == 's') {
				server.sendShutDownMessage(args[0], false);
				System.exit(0);
			}
			else if (args[1].charAt(0) == 'R' || args[1].charAt(0) == 'r') {
				server.sendShutDownMessage(args[0], true);
				System.exit(0);
			}
			
			
		}
		
		System.out.println("Using properties file:"+args[0]+"\n");

		// Start the server
		server.start(args[0]);
	
	}
	catch (Exception e) {
		System.out.println("Error starting STSIPMsgServer :"+e.getMessage());
		e.printStackTrace();
		// Reporting to the splash is wrapped in its own handlers, so that a failure while
		// reporting does not hide the original error, which has already been printed.
		try {server.updateSplashError(e.getMessage());
		     server.beep(server.registry.getSplashbeepError());
		     Thread.sleep(server.registry.getSplashscreenErrorTimeout());
		}
		catch(Exception ex ) {}
		catch (Error er) {}
	}
	catch (Error er) {
		System.out.println("Error starting STSIPMsgServer :"+er.getMessage());
		er.printStackTrace();
		try {server.updateSplashError(er.getMessage());
	     server.beep(server.registry.getSplashbeepError());
	     Thread.sleep(server.registry.getSplashscreenErrorTimeout());
		}
		catch(Exception ex ) {}
		catch (Error e) {}
	}
}

/**
 * Sends event data on the most recently accepted connection
 */
public void sendEvent(String eventData) {
	// Requires at least one accepted connection, since currentServerThread is null until then; the
	// data goes to the newest connection only.
	currentServerThread.sendData(eventData.getBytes());
}

/**
 * One thread per accepted socket, each with its own comm channel, stream state and read buffer.
 */
static class STSIPMsgServerThread extends Thread {
	
	/**
	 * Makes the got-comms beep sound once, on the first complete command of this connection.
	 */
	boolean firstConnection;
	DataOutputStream dataOut;
	InputStream dataIn;
	Socket theSocket;
	STSIPCommChannel commChannel;
	Thread currentThread;
	String threadID;
	/**
	 * Loop flag for run, cleared when a write fails or when a 'G' action closes the connection.
	 */
	boolean isAlive;
	private final STSIPMsgServer ipMsgServer;
	
	STSIPMsgServerThread(STSIPMsgServer ipMsgServer,Socket _theSocket,int id) {
		super("Thread ID:"+id);
		this.ipMsgServer=ipMsgServer;
		
		firstConnection=true;
		dataOut=null;
		dataIn=null;
		theSocket=null;
		// Each connection gets its own channel, so the error code and message set while handling
		// one connection do not affect the others.
		commChannel=new STSIPCommChannel(ipMsgServer);	
		currentThread=Thread.currentThread();		
		threadID=getName();
		isAlive=true;
		theSocket=_theSocket;
	}

	/**
	 * Writes the raw bytes. Any failure, including a null dataOut when this is called before run
	 * has opened the streams, marks the thread dead and closes the socket; run's loop then stops
	 * at its next check.
	 */
	public void sendData(byte[] data) {
		try {
			if (data == null || data.length == 0) ipMsgServer.debugTime("[STSIPMsgServerThread-sendData]-"+threadID+" Error - Trying to send null / 0 length data\n");
			ipMsgServer.debugTime("[STSIPMsgServerThread-sendData]-"+threadID+" Sending "+new String(data)+"\n");
			dataOut.write(data);
			dataOut.flush();
		}
		catch(Exception e) {
			ipMsgServer.debugTime("[STSIPMsgServerThread-sendData]-"+threadID+" Exception :"+e.getMessage()+"\n");
			isAlive=false;
			try{
				if (theSocket != null) theSocket.close();
			}
			catch(Exception ioe) {
				ipMsgServer.debugTime("[STSIPMsgServerThread-sendData]-"+threadID+" Exception closing socket:"+ioe.getMessage()+"\n");
			}
		}
	}
	/**
	 * Runs the server thread, reading framed commands (1 byte type, 4 byte length, data) from the socket
	 */
	public void run() {
		// Frames are assembled from text decoded chunk by chunk, so lengths are counted in
		// characters. With expectedLength 3, a frame is 1 + 4 + 3 = 8 characters, and processing
		// waits until at least 8 characters are buffered.
		String response=null;		

		try {
			ipMsgServer.debugTime("[STSIPMsgServerThread-run]-"+threadID+" Run()\n");
			dataIn=theSocket.getInputStream();
			dataOut=new DataOutputStream(theSocket.getOutputStream());
			
			byte[] bigBuffer=new byte[ipMsgServer.BIG_BUFFER_SIZE];
			
			int expectedLength=0;
			boolean haveReceivedHeader=false;
			int bytesRead=0;
			StringBuffer totalRead=new StringBuffer();
			boolean needMoreData=true;

			
			//----- Loop here while reading data -----
			while(isAlive==true) {
				
				int dataRead=0;
				
				//------ Read More Data into the totalRead buffer -----
				if (needMoreData == true) {
					// Blocks until data arrives; -1 means the peer closed the stream, so the
					// connection is closed and the loop ends.
					dataRead=dataIn.read(bigBuffer,0,bigBuffer.length);
					if (dataRead == -1) {
						closeConnection();
						break;
					}
					String readThisLoop=new String(bigBuffer,0,dataRead);
					
					totalRead.append(readThisLoop);
					
				}
					
					//---------- Check if there is a header in the data ----------
					if (haveReceivedHeader == false && totalRead.toString().length() >= 5) {
						haveReceivedHeader=true;						
						ipMsgServer.debugTime("[STSIPMsgServerThread-run()]-"+threadID+" Received HEADER:"+totalRead.toString().substring(0,1)+" COMBINED_LENGTH:"+totalRead.toString().substring(1,5)+"\n");
						expectedLength=STSMsgUtils.asciiToInt(totalRead.toString().substring(1,5));																
					}
				
					//---------- If there is a header, and have received enough data process the command ----------
					if (haveReceivedHeader == true && totalRead.toString().length() >= (expectedLength+1+4)) {
	
						//------ Process the command -----
						String thisCommand=totalRead.toString().substring(0,(expectedLength+1+4));
						
						//------ Check for first connection -----
						if (firstConnection == true) {
							STSSmartNSManager.beep(ipMsgServer.registry.getGotCommsBeep(),ipMsgServer.registry.getSplashbeepInterval());
							firstConnection=false;
						}
						
						//----- Process this command -----
						processCommand(thisCommand); 
						
						//----- Clean up the totalRead buffer data -------
						haveReceivedHeader=false;
						// The leftover is kept, and needMoreData becomes false, so the next pass
						// parses it without a blocking read. Two frames that arrive in one read
						// are therefore handled in two consecutive passes.
						if (totalRead.length() > thisCommand.length()) {
							totalRead=new StringBuffer(totalRead.toString().substring(thisCommand.length()));
							needMoreData=false;
						}
						else {
							totalRead=new StringBuffer();
							needMoreData=true;
						}
							
				 }
					//---------- There is no header, or not enough data, go round for some more ---------
					else {
						// An incomplete frame or header always leads to another read before the
						// next check.
						needMoreData=true;
					}
			} // While
			ipMsgServer.debugTime("[STSIPMsgServerThread-run()]-"+threadID+" Closing down thread...\n");					

		} // Try
		catch(STSMessageException e) {processException(e.getMessage(),1,true);}
		catch(Exception e) {processException(e.getMessage(),1,true);}
		finally {
			// Lost comms is shown whenever the thread ends, including a normal close after a 'G'
			// action or end of stream.
			ipMsgServer.smartNS.displayLostComms(ipMsgServer.registry.getLostCommsBeep(),ipMsgServer.registry.getSplashbeepInterval());
		}
				
	}
	/**
	 * Closes the connection and the STSIPCommChannel
	 */
	public void closeConnection() {
		// Streams, socket and channel are closed in that order, and each field is nulled, so a
		// later call skips the parts already closed. An exception part way through skips the
		// remaining closes.
		try {
			if (dataOut != null) {
				dataOut.close();
				dataOut=null;		
			}
			if (dataIn != null) {
				dataIn.close();
				dataIn=null;
			}
			if (theSocket != null) {
				theSocket.close();
				theSocket=null;
			}
			if (commChannel != null) {
				commChannel.close();
				commChannel=null;
			}
		}
		catch (Exception e) {
			ipMsgServer.debugTime("[STSIPMsgServer-closeConnection] Exception while trying to close connection :"+e.getMessage()+"\n");;
		}
		
	}

	/**
	 * With closeSocket false, an error response carrying the given code and message is sent; with
	 * closeSocket true, the connection is closed without a reply. run always passes code 1 and
	 * true.
	 */
	private void processException(String errorMsg,int errorCode, boolean closeSocket) {
				
		ipMsgServer.debugTime("[STSIPMsgServerThread-processException]-"+threadID+" Entered with errorMsg:'"+errorMsg+"' errorCode:"+errorCode+" closeSocket:"+closeSocket+"\n");
		
		commChannel.setErrorCode(errorCode);	
		commChannel.setErrorMessage(errorMsg);
		String response=null;

		try {
			if (closeSocket == false) {
				response=commChannel.createResponse();
				ipMsgServer.debugTime("[STSIPMsgServerThread-processException]-"+threadID+" response: "+commChannel.debugChannel()+"\n");
				sendData(response.getBytes());
			}
			else {
				ipMsgServer.debugTime("[STSIPMsgServerThread-processException]-closing socket\n");
				closeConnection();
				}
			
		}
		catch(Exception e) {
			ipMsgServer.debugTime("[STSIPMsgServerThread-processException] "+e.getMessage()+"\n");;
		}
				
		}
	
	private void processCommand(String command) {
			
		  // Error state is reset before every command, so a response reports only the errors of
		  // the current frame.
		  commChannel.setErrorCode(0);
		  commChannel.setErrorMessage("");
  		  ipMsgServer.debugTime("[STSIPMsgServerThread-processCommand]-"+threadID+" processCommand:"+command+"\n");
		  try {
			if (command.charAt(0) == 'I') {
				ipMsgServer.debugTime("[STSIPMsgServerThread-processCommand]-"+threadID+" I COMMAND\n");
				commChannel.parseRequestI(command);
				// An operation mode of 'A' switches the whole server to async mode, not just this
				// connection.
				ipMsgServer.setAsyncMode(commChannel.getOperationMode() == 'A');			
				sendData(commChannel.createResponse().getBytes());
			}
			else if (command.charAt(0) == 'T') {
				ipMsgServer.debugTime("[STSIPMsgServerThread-processCommand]-"+threadID+" T COMMAND\n");
				commChannel.parseRequestT(command);
				// The response is written before acting. 'A' calls stop(true), 'R' calls
				// stop(false), and 'G' closes only this connection and ends its thread.
				if (commChannel.getActionCode() == 'A') {
					sendData(commChannel.createResponse().getBytes());
					ipMsgServer.stop(true);
					}
				if (commChannel.getActionCode() == 'R') {
					sendData(commChannel.createResponse().getBytes());
					ipMsgServer.stop(false);
				}	
				if (commChannel.getActionCode() == 'G') {
					sendData(commChannel.createResponse().getBytes());
					closeConnection();
					isAlive=false;
				}
			}
			else if (command.charAt(0) == 'C') {
				ipMsgServer.debugTime("[STSIPMsgServerThread-processCommand]-"+threadID+" C COMMAND\n");
				// The whole frame, header included, is passed to the smart NS interface, and its
				// reply is sent back unchanged.
				String nsResponse=ipMsgServer.smartNS.doCommand(command);
				sendData(nsResponse.getBytes());
			}
			else {
				// An unknown type is answered with error code 2 and then the socket is closed.
				// isAlive stays true, so run's next read on the closed socket throws and the
				// thread ends through processException.
				commChannel.setErrorCode(2);
				commChannel.setErrorMessage("Invalid message:"+command);
				sendData(commChannel.createResponse().getBytes());					
				theSocket.close();
			}

		}
		catch(STSIPCommChannelException e) {processException(e.getMessage(),e.getErrorCode(),e.getDropSocket());}
		catch(Exception e) {ipMsgServer.debugTime("[STSIPMsgServerThread-processCommand] "+e.getMessage()+"\n");}

				
		return;
		
			}
	}

// Trust manager that checks revoked serial numbers and allowed subject DNs before delegating
class CRLTrustManager implements X509TrustManager
{
   	/**
   	 * Revoked serial numbers as configured; they are compared as hexadecimal text without regard
   	 * to case.
   	 */
   	private Vector crl;
	/**
	 * Null means every subject DN is allowed; otherwise this holds parsed DNs, each a Vector of
	 * String[] {type, value} pairs.
	 */
	private Vector dnl;
	private X509TrustManager next;
    public CRLTrustManager(String crlString,String allowedDns,KeyStore serverKeyStore,X509TrustManager next)  throws STSRegistryException
	   {
       	this.next=next;
		crl=new Vector();
		debugTime("[CRLTrustManager-<init>] Parsing revoked certificates\n");
		// Serials are comma-separated and trimmed; an empty string gives an empty revocation list.
		StringTokenizer crls=new StringTokenizer(crlString, ",", false);
		while (crls.hasMoreTokens()==true) {
			String revokedSerialString=crls.nextToken().trim();
			debugTime("[CRLTrustManager-<init>] Revoked ID: "+revokedSerialString+"\n");
			crl.addElement(revokedSerialString);
		}
		// The allowed DN list is built only when some DNs are configured, and only then are the
		// server key store's subjects added too.
		if (allowedDns == null || allowedDns.equals("") == true) {
			debugTime("[CRLTrustManager-<init>] All DNs allowed\n");
			dnl=null;
		}
		else
		{
			try
			{
				dnl=new Vector();
				debugTime("[CRLTrustManager-<init>] Parsing allowed DNs\n");
				int position=0;
				while ((position >= 0) && (position < allowedDns.length())) 
				{
					String dn="";
					// A doubled ';' is kept as part of the DN instead of separating entries
					while (true) 
					{
						// Each search starts one character after position, so a ';' at position
						// counts as text. For example, "CN=a;;b;CN=c" yields "CN=a;b" and then
						// "CN=c".
						int tokenEnd = allowedDns.indexOf(';',position+1);
						if (tokenEnd >= 0) dn+=allowedDns.substring(position,tokenEnd);
						else dn+=allowedDns.substring(position);
						if (tokenEnd >= 0) position=tokenEnd + 1;
						else position=-1;
						if (position < 0 || position >= allowedDns.length() || allowedDns.charAt(position) != ';') break;
					}
					dn=dn.trim();
					debugTime("[CRLTrustManager-<init>] Extracted DN "+dn+"\n");
					dnl.addElement(parseDN(dn));
				}
			}
			catch (Exception e) {throw new STSRegistryException("Invalid allowed DN format: "+e.getMessage());}
			try
			{
				debugTime("[CRLTrustManager-<init>] Adding server's certificates\n");
				Enumeration i=serverKeyStore.aliases();
				while (i.hasMoreElements()) 
				{
					String alias=(String)i.nextElement();
					Certificate cert=serverKeyStore.getCertificate(alias);
	    			// The X509Certificate class is looked up once and cached in a static field;
	    			// the test passes whenever cert is an X509Certificate.
	    			if ((x509CertificateClass != null ? x509CertificateClass : (x509CertificateClass = classForName("java.security.cert.X509Certificate"))).isAssignableFrom(cert.getClass()))
					{
						String dn=((X509Certificate)cert).getSubjectDN().getName();
						debugTime("[CRLTrustManager-<init>] Adding X509 certificate: "+dn+"\n");
						dnl.addElement(parseDN(dn));
					}
					else
						debugTime("[CRLTrustManager-<init>] Non-X509 certificate in keystore!\n");
				}
			}
			catch (Exception e) {throw new STSRegistryException("Error while adding server's certificates: "+e.getMessage()+"\n");}
		}
	    }
	   
       public X509Certificate[] getAcceptedIssuers() 
       {
         debugTime("[CRLTrustManager-getAcceptedIssuers]\n");
     	 // Delegates to the wrapped manager when one is present; otherwise no issuers are listed.
     	 if (next != null) return next.getAcceptedIssuers();
     	 else return new X509Certificate[0];
       }
      
		private boolean compareDN(Vector a,Vector b)
		{
			if (a.size() != b.size()) return false;
			// Compare both vectors (elements are String[typeName, value], e.g. {"CN", "Example"}
			// element 0 is compared case insensitive, element 1 case sensitive. Entries are
			// compared position by position.
			for (int i=0; i < a.size(); i++)
			{
				String ap[] = (String[])a.elementAt(i);
				String bp[] = (String[])b.elementAt(i);
				if (!ap[0].equalsIgnoreCase(bp[0])) return false;
				if (!ap[1].equals(bp[1])) return false;
			}
			return true;
		}
		
		private boolean isEscaped(String string,int n)
		{
			// Returns true when an odd number of backslashes comes directly before index n. In x\,
			// the comma at index 2 is escaped; in x\\, the comma at index 3 is not.
			if (n <= 0) return false;
			if (string.charAt(n-1) == '\\') return !isEscaped(string,n-1);
			else return false;
		}		
		
		/**
		 * Parses "TYPE=value, TYPE=value" into ordered pairs, trimming spaces around types and
		 * values and removing backslash escapes. For example, "CN=Alice, O=Org" gives [CN, Alice]
		 * then [O, Org]; the space after the comma is skipped because position is then above zero.
		 */
		private Vector parseDN(String dnString) throws Exception
		{
			Vector dn = new Vector();
			int position = 0;
			debugTime("[CRLTrustManager-parseDn] Called with ["+dnString+"]\n");
			while ((position != -1) && (position < dnString.length())) 
			{
				int comma;
				int equals = dnString.indexOf('=',position);
				// Rejects a part with no '=' or with '=' as the very first character.
				if (equals <= 0) throw new Exception("Not a valid DN: no value assignment for final type");
				String value;
				int typeEnd = equals;
				while ((position > 0) && (dnString.charAt(position) == ' ')) position++;
				while (dnString.charAt(typeEnd-1) == ' ') typeEnd--;
				String type=dnString.substring(position,typeEnd);
				int valueStart = equals + 1;
				while ((valueStart < dnString.length()) && (dnString.charAt(valueStart) == ' ')) valueStart++;
				// An '=' at the end of the string, or followed only by spaces, gives an empty
				// value.
				if (valueStart >= dnString.length())
				{
					value = "";
					comma = valueStart;
				}
				else if (dnString.charAt(valueStart) == '\"')
				{
					// A quoted value runs to the next closing quote that is not escaped.
					int valueEnd = valueStart + 1;
					while ((dnString.charAt(valueEnd) != '\"') || isEscaped(dnString,valueEnd)) valueEnd++;
					if (valueStart + 1 == valueEnd) value = "";
					else value = dnString.substring(valueStart+1,valueEnd);
					comma = valueEnd+1;
					// Only spaces may come between the closing quote and the next comma.
					while ((comma < dnString.length()) && (dnString.charAt(comma) != ','))
					{
						if (dnString.charAt(comma) != ' ')
							throw new Exception("Not a valid DN: value elements after quoted value");
						comma++;
					}
				}
				else
				{
					for (comma = valueStart+1; ((comma < dnString.length()) && ((dnString.charAt(comma) != ',') || isEscaped(dnString,comma-1))); comma ++);
					int valueEnd = comma;
					while ((valueEnd < dnString.length()) && (dnString.charAt(valueEnd-1) == ' ')) valueEnd--;
					value = dnString.substring(valueStart,valueEnd);
				}
				String valueOut = "";
				boolean escape = false;
				// Each backslash is dropped and the character after it is kept as it is, so "a\\b"
				// becomes "a\b"; a backslash at the very end is rejected.
				for (int i=0; i < value.length(); i++)
				{
					if (!escape && value.charAt(i) == '\\')
						escape = true;
					else
					{
						escape = false;
						valueOut += value.substring(i,i+1);
					}
				}
				if (escape) throw new Exception("Not a valid DN: escape character not followed by another character");
				dn.addElement(new String[]{type,valueOut});
				// Moves past the comma so that the next part starts after it.
				position = comma < 0 ? -1 : comma+1;
			}
			debugTime("[CRLTrustManager-parseDn] Parsed as ");
			for (int i=0; i < dn.size(); i++)
			{
				String pair[]=(String[])dn.elementAt(i);
				debug("["+pair[0]+"]=["+pair[1]+"] ");
			}
			debug("\n");
			return dn;
		}

		/**
		 * Checks every certificate in the chain. Serials are written as lowercase hexadecimal
		 * without leading zeros, so serial 2587 is "a1b"; this matches a configured "A1B" but not
		 * "0a1b".
		 */
		private boolean isChainNotRevoked(X509Certificate[] x509CertificateArray)
		{
			for (int i=0;i<x509CertificateArray.length; i++) 
			{
			   BigInteger serial=x509CertificateArray[i].getSerialNumber();
			   debugTime("[CRLTrustManager-isChainNotRevoked] Checking for revocation: "+serial.toString(16)+"\n");
			   for (int j=0; j < crl.size(); j++)
			   {
				String revoked=(String)crl.elementAt(j);
				debugTime("[CRLTrustManager-isChainNotRevoked] Revoked certificate: "+revoked+"\n");
				if (revoked.equalsIgnoreCase(serial.toString(16))) {
			  	debugTime("[CRLTrustManager-isChainNotRevoked] Serial has been revoked\n");
	    	      		return false;
				}
			   }
			}
			return true;
		}
		
		/**
		 * Only the subject is checked, and its DN pairs must equal some allowed entry in both
		 * count and order; a subject that cannot be parsed is refused.
		 */
		private boolean isCertificateAllowed(X509Certificate cert)
		{
			if (dnl == null)
			{
				debugTime("[CRLTrustManager-isCertificateAllowed] All certificates allowed: Allowing "+cert.getSubjectDN().getName()+"\n");
				return true;
			}
			else
			{
				Vector dn;
				try
				{
					dn=parseDN(cert.getSubjectDN().getName());
				}
				catch (Exception e)
				{
					debugTime("[CRLTrustManager-isCertificateAllowed] DN could not be parsed: Disallowing "+cert.getSubjectDN().getName()+"\n");
					return false;
				}
				for (int i=0; i < dnl.size(); i++)
				{
					if (compareDN(dn,(Vector)dnl.elementAt(i)))
					{
						debugTime("[CRLTrustManager-isCertificateAllowed] DN match: Allowing "+cert.getSubjectDN().getName()+"\n");
						return true;
					}
				}
				debugTime("[CRLTrustManager-isCertificateAllowed] No DN match: Disallowing "+cert.getSubjectDN().getName()+"\n");
				return false;
			}
		}

       public void checkClientTrusted(X509Certificate[] x509CertificateArray, String authType) throws CertificateException {
           debugTime("[CRLTrustManager-checkClientTrusted]\n");
	   // Only the first certificate's subject is checked against the allowed DNs, but every
	   // certificate in the chain is checked for revocation. Both checks must pass before the
	   // wrapped manager is consulted, and with no wrapped manager the chain is accepted.
	   if (isCertificateAllowed(x509CertificateArray[0]) && isChainNotRevoked(x509CertificateArray))
	   {
	   	if (next != null) next.checkClientTrusted(x509CertificateArray, authType);
	   }	  
	   else throw new CertificateException("client certificate not allowed or revoked");
       }
       public void checkServerTrusted(X509Certificate[] x509CertificateArray, String authType) throws CertificateException {
           debugTime("[CRLTrustManager-checkServerTrusted]\n");
	   // Uses the same two checks as for clients, applied to a server chain.
	   if (isCertificateAllowed(x509CertificateArray[0]) && isChainNotRevoked(x509CertificateArray))
	   {
	   	if (next != null) next.checkServerTrusted(x509CertificateArray, authType);
	   }	  
	   else throw new CertificateException("server certificate not allowed or revoked");
       }
}

	/**
	 * Cache filled on first use by CRLTrustManager.
	 */
	static Class x509CertificateClass;	
   	static Class classForName(String className)
    	{
		// A missing class becomes a NoClassDefFoundError, so callers do not have to handle a
		// checked exception.
		try {return Class.forName(className);}
		catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
	}


// Trust manager that approves every certificate
class AlwaysApproveTrustManager implements X509TrustManager 
{
       public X509Certificate[] getAcceptedIssuers() {
           // No issuers are suggested to the peer.
           return new X509Certificate[0];
       }
       /**
        * Returns without throwing, so any client chain is accepted.
        */
       public void checkClientTrusted(X509Certificate[] x509CertificateArray, String authType) {
       }
       /**
        * Returns without throwing, so any server chain is accepted.
        */
       public void checkServerTrusted(X509Certificate[] x509CertificateArray, String authType) {
       }
}   


}
