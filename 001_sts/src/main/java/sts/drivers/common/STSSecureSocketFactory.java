package sts.drivers.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A single instance of this class will create appropriate sockets.<br>
 * 
 * The implementation is chosen at run time from those that can be created in the current JVM.
 */

public abstract class STSSecureSocketFactory {
	
	/**
	 * Implementations are tried in this order; the first whose class loads and whose instance
	 * initialises is kept for all later calls.
	 */
	private final static String[] IMPLEMENTATIONS = new String[] {
		"sts.drivers.common.STSSecureSocketFactoryJavaxSSLImpl",
		"sts.drivers.common.STSSecureSocketFactorySSLImpl"
	};
	
	/**
	 * Set once a class has produced a working instance; not synchronized, so concurrent first
	 * calls may each probe and both assign it.
	 */
	private static Class implementation = null;

	/**
	 * Return an instance containing the right {@link STSSecureSocketFactory} implementation
	 * for the current JVM.
	 * @param keyStore the key store
	 * @param keyStorePassword the key store password
	 * @param trustStore the trust store
	 * @param trustStorePassword the trust store password
	 * @param authenticate whether or not the client should be authenticated
	 * @param crl the certificate revocation list location
	 * @param dnList the list of DNs expected from the client
	 * @param cipherSuites the ciphersuites that are allowed
	 * @return the instance
	 * @throws RuntimeException if no implementation could be created
	 */
	public static STSSecureSocketFactory getInstance(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword, boolean authenticate, String crl, String dnList, String cipherSuites) {
		STSSecureSocketFactory instance;
		// The first call probes every implementation in turn and gathers each failure into one
		// message.
		if( implementation == null ) {
			String exceptionList = null;
			for( int i = 0; i < IMPLEMENTATIONS.length; i++ ) {
				try {
					Class implementationToTry = Class.forName(IMPLEMENTATIONS[i]);
					instance = getInstance(implementationToTry,keyStore,keyStorePassword,trustStore,trustStorePassword,authenticate,crl,dnList,cipherSuites);
					// Recorded only after initialise succeeds, so a class that loads but fails to
					// initialise is never cached.
					implementation = implementationToTry;
					return instance;
				} catch( Exception e ) {
					if( exceptionList != null ) {
						exceptionList += " | ";
					} else {
						exceptionList = "";
					}
					exceptionList += e;
				}
			}
			// Reached only when every implementation failed; the text lists each exception
			// separated by " | ".
			throw new RuntimeException( "No available secure socket factory implementations: " + exceptionList );
		} else {
			try {
				// Later calls reuse the cached class and never fall back to the others; a failure
				// here is wrapped in a RuntimeException.
				return getInstance(implementation,keyStore,keyStorePassword,trustStore,trustStorePassword,authenticate,crl,dnList,cipherSuites);
			} catch( Exception e ) {
				throw new RuntimeException( "Could not create instance using previously successful factory " + implementation.getName() + ": " + e );
			}			
		}
	}

	private static STSSecureSocketFactory getInstance(Class implementationToTry, String keyStore, String keyStorePassword, String trustStore, String trustStorePassword, boolean authenticate, String crl, String dnList, String cipherSuites) throws InstantiationException, IllegalAccessException {
		STSSecureSocketFactory instance;
		// Needs a public no-argument constructor; the cast fails if the class is not a subclass of
		// this one.
		instance = (STSSecureSocketFactory) implementationToTry.newInstance();
		instance.initialise(keyStore,keyStorePassword,trustStore,trustStorePassword,authenticate,crl,dnList,cipherSuites);
		return instance;
	}

	/**
	 * Initialise a newly created factory instance.
	 * Note that this is NOT a JavaBean setter method - it is called by the static get method.
	 * @param keyStore the key store
	 * @param keyStorePassword the key store password
	 * @param trustStore the trust store
	 * @param trustStorePassword the trust store password
	 * @param authenticate whether or not the client should be authenticated
	 * @param crl the certificate revocation list location
	 * @param dnList the list of DNs expected from the client
	 * @param cipherSuites the ciphersuites that are allowed
	 */
	protected abstract void initialise(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword, boolean authenticate, String crl, String dnList, String cipherSuites);
	/**
	 * Returns a server socket using the values specified by this factory.
	 * @param port the port to listen on
	 * @param backlog the maximum length of the queue of incoming connections
	 * @param ipNumber the IP address to use
	 * @return the new socket
	 * @throws IOException if the socket could not be created
	 */
	public abstract ServerSocket createServerSocket(int port, int backlog, InetAddress ipNumber) throws IOException;
	/**
	 * Returns a server socket using the values specified by this factory.
	 * @param port the port to listen on
	 * @param backlog the maximum length of the queue of incoming connections
	 * @return the new socket
	 * @throws IOException if the socket could not be created
	 */
	public abstract ServerSocket createServerSocket(int port, int backlog) throws IOException;
	/**
	 * Returns a server socket using the values specified by this factory.
	 * @param port the port to listen on
	 * @return the new socket
	 * @throws IOException if the socket could not be created
	 */
	public abstract ServerSocket createServerSocket(int port) throws IOException;	
	
	/**
	 * Return a new socket at a host:port
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @return the new socket
	 * @throws IOException if the socket could not be created
	 * @throws UnknownHostException if the host could not be resolved
	 */
	public abstract Socket createSocket(String host, int port) throws UnknownHostException, IOException;

	/**
	 * Returns a wrapped socket, layered on top of an existing socket.
	 * @param socket the subordinate socket, already connected to another end
	 * @param host the remote host name or IP number
	 * @param port the port to connect to on the server
	 * @param autoClose whether the socket will be closed when the outer socket is closed
	 * @param clientMode whether we will be the client to the server socket or vice versa
	 * @return the new socket
	 * @throws IOException if the socket could not be created
	 */
	public abstract Socket createSocket(Socket socket, String host, int port, boolean autoClose, boolean clientMode) throws IOException;
}
