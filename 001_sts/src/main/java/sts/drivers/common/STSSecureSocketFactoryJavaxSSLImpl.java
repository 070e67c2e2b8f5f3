/*
 * Builds one TLS context from a key store and a trust store and uses it to make both server
 * sockets and client sockets. initialise must run before any create method, because every create
 * method reads the context, the client-authentication flag and the cipher suite list that it sets.
 * A peer chain passes through CheckedTrustManager: first the trust store's own check, then the
 * revocation list, then the DN list. Each socket made is then set up with the same flag and
 * suites.
 */
package sts.drivers.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Secure sockets on javax.net.ssl: the key store holds this side's key, the trust store the
 * certificates trusted. When clients are authenticated, a peer certificate must chain to the trust
 * store, must not carry a serial number of the revocation list (hexadecimal, separated by commas)
 * and, when a DN list (separated by semicolons) is given, must have one of its subject DNs. Only
 * the cipher suites listed (separated by commas) that the JVM supports are enabled; none listed
 * leaves the defaults.
 */
public class STSSecureSocketFactoryJavaxSSLImpl extends STSSecureSocketFactory {

	/**
	 * Null until initialise succeeds; if it is still null, every create method fails.
	 */
	private SSLContext context;
	private boolean authenticate;
	/**
	 * Null means the JVM's default suites stay enabled.
	 */
	private String[] cipherSuites;

	protected void initialise(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword, boolean authenticate, String crl, String dnList, String cipherSuites) {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key password is the key store's own password; a null password passes null to
			// both calls.
			kmf.init(load(keyStore, keyStorePassword), keyStorePassword == null ? null : keyStorePassword.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustStore, trustStorePassword));
			// The default factory's first manager is taken as the X.509 one; it is wrapped below
			// so its verdict is always checked first.
			X509TrustManager trusted = (X509TrustManager) tmf.getTrustManagers()[0];
			context = SSLContext.getInstance("TLS");
			// A null random source lets the provider choose its own.
			context.init(kmf.getKeyManagers(), new TrustManager[] {new CheckedTrustManager(trusted, split(crl, ","), split(dnList, ";"))}, null);
		} catch (Exception e) {
			// Any failure here (a missing file, a wrong password, an unknown algorithm) becomes
			// this one unchecked exception, and the fields below are left unchanged.
			throw new IllegalStateException("cannot set up SSL: " + e, e);
		}
		this.authenticate = authenticate;
		Vector enabled = new Vector();
		String[] allowed = split(cipherSuites, ",");
		String[] supported = context.getSupportedSSLParameters().getCipherSuites();
		// Keeps the order of the allowed list, e.g. "B, A, X" with only A and B supported gives
		// {B, A}.
		for (int ix = 0; ix < allowed.length; ix++) {
			for (int iy = 0; iy < supported.length; iy++) {
				if (allowed[ix].equals(supported[iy])) {
					enabled.addElement(allowed[ix]);
				}
			}
		}
		// An empty result, from no list or no supported name, leaves the defaults rather than
		// enabling nothing.
		this.cipherSuites = enabled.isEmpty() ? null : (String[]) enabled.toArray(new String[enabled.size()]);
	}

	/**
	 * The stream is closed even when the load fails.
	 */
	private static KeyStore load(String file, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream in = new FileInputStream(file);
		try {
			store.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * Empty or blank items are dropped, e.g. " a, ,b" gives {"a", "b"}; null gives an empty array,
	 * never null, which the trust manager relies on.
	 */
	private static String[] split(String list, String separator) {
		Vector items = new Vector();
		if (list != null) {
			StringTokenizer tokens = new StringTokenizer(list, separator);
			while (tokens.hasMoreTokens()) {
				String item = tokens.nextToken().trim();
				if (item.length() > 0) {
					items.addElement(item);
				}
			}
		}
		return (String[]) items.toArray(new String[items.size()]);
	}

	private ServerSocket setUp(SSLServerSocket socket) {
		socket.setNeedClientAuth(authenticate);
		if (cipherSuites != null) {
			socket.setEnabledCipherSuites(cipherSuites);
		}
		return socket;
	}

	/**
	 * A socket in server mode asks for the client's certificate by the flag; one in client mode
	 * presents its own key instead.
	 */
	private Socket setUp(SSLSocket socket, boolean clientMode) {
		socket.setUseClientMode(clientMode);
		if (!clientMode) {
			socket.setNeedClientAuth(authenticate);
		}
		if (cipherSuites != null) {
			socket.setEnabledCipherSuites(cipherSuites);
		}
		return socket;
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress ipNumber) throws IOException {
		return setUp((SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, backlog, ipNumber));
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return setUp((SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, backlog));
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return setUp((SSLServerSocket) context.getServerSocketFactory().createServerSocket(port));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return setUp((SSLSocket) context.getSocketFactory().createSocket(host, port), true);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose, boolean clientMode) throws IOException {
		return setUp((SSLSocket) context.getSocketFactory().createSocket(socket, host, port, autoClose), clientMode);
	}

	/** The trust store's check, then the revocation list and the allowed DNs. */
	private static class CheckedTrustManager implements X509TrustManager {
		private final X509TrustManager trusted;
		private final String[] revokedSerials;
		private final X500Principal[] allowedDns;

		CheckedTrustManager(X509TrustManager trusted, String[] revokedSerials, String[] allowedDns) {
			this.trusted = trusted;
			this.revokedSerials = revokedSerials;
			this.allowedDns = new X500Principal[allowedDns.length];
			for (int ix = 0; ix < allowedDns.length; ix++) {
				this.allowedDns[ix] = new X500Principal(allowedDns[ix]);
			}
		}

		private void check(X509Certificate[] chain) throws CertificateException {
			for (int ix = 0; ix < chain.length; ix++) {
				for (int iy = 0; iy < revokedSerials.length; iy++) {
					// Every certificate of the chain is tested, CA ones included; serial 255
					// becomes "ff", which matches "FF" but not "0FF".
					if (revokedSerials[iy].equalsIgnoreCase(chain[ix].getSerialNumber().toString(16))) {
						throw new CertificateException("certificate " + revokedSerials[iy] + " has been revoked");
					}
				}
			}
			// With no DN list, any subject that passed the checks above is accepted.
			if (allowedDns.length == 0) {
				return;
			}
			for (int ix = 0; ix < allowedDns.length; ix++) {
				// Only the peer's own certificate, chain[0], is compared; X500Principal compares
				// DNs in canonical form, so spacing and case of attribute names do not matter.
				if (allowedDns[ix].equals(chain[0].getSubjectX500Principal())) {
					return;
				}
			}
			throw new CertificateException("DN not allowed: " + chain[0].getSubjectX500Principal());
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// If the trust store rejects the chain, its exception ends the call before the extra
			// checks run.
			trusted.checkClientTrusted(chain, authType);
			check(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trusted.checkServerTrusted(chain, authType);
			check(chain);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return trusted.getAcceptedIssuers();
		}
	}
}
