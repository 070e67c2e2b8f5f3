package sts.drivers.cardholder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The TCP listener that IP PIN pads connect in to: one per port, shared by every driver that
 * waits on that port. Each connection that comes in is kept as a ManagedSocket until a driver
 * claims it; a driver asks for the socket that its matcher accepts, for example the one whose
 * reader reports the driver's serial number. A connection on which a matcher fails is closed.
 * Listeners hear of every new connection.
 */
public class STSIPServerManager {

	/** Decides whether a connected socket belongs to the driver that asks. */
	public interface EnhancedSocketMatcher {
		boolean isMatchingManagedSocket(ManagedSocket managedSocket) throws IOException;
	}

	public interface SocketConnectedListener {
		void socketConnected(SocketConnectedEvent event);
	}

	/** A connection that came in, with what the drivers have learnt about it. */
	public static class ManagedSocket {
		private final Socket socket;
		private final Hashtable info = new Hashtable();

		ManagedSocket(Socket socket) {
			this.socket = socket;
		}

		public Socket getSocket() throws IOException {
			if (socket.isClosed()) {
				throw new IOException("socket closed");
			}
			return socket;
		}

		public Object getInfo(String key) {
			return info.get(key);
		}

		public void setInfo(String key, Object value) {
			info.put(key, value);
		}

		public String toString() {
			return "ManagedSocket[" + socket.getRemoteSocketAddress() + "]";
		}
	}

	public static class SocketConnectedEvent extends EventObject {
		private final ManagedSocket managedSocket;

		SocketConnectedEvent(STSIPServerManager source, ManagedSocket managedSocket) {
			super(source);
			this.managedSocket = managedSocket;
		}

		public ManagedSocket getManagedSocket() {
			return managedSocket;
		}
	}

	private static final Hashtable managers = new Hashtable();

	private final ServerSocket serverSocket;
	/** Connections not claimed by a driver yet. */
	private final Vector unclaimed = new Vector();
	private final Vector listeners = new Vector();

	/**
	 * @return the manager listening on the port, started on first use
	 * @throws IOException if the port cannot be listened on
	 */
	public static synchronized STSIPServerManager getManager(int port) throws IOException {
		Integer key = Integer.valueOf(port);
		STSIPServerManager manager = (STSIPServerManager) managers.get(key);
		if (manager == null) {
			manager = new STSIPServerManager(new ServerSocket(port));
			managers.put(key, manager);
		}
		return manager;
	}

	private STSIPServerManager(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptConnections();
			}
		}, "STSIPServerManager:" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptConnections() {
		while (!serverSocket.isClosed()) {
			try {
				ManagedSocket managedSocket = new ManagedSocket(serverSocket.accept());
				synchronized (this) {
					unclaimed.addElement(managedSocket);
					notifyAll();
				}
				SocketConnectedEvent event = new SocketConnectedEvent(this, managedSocket);
				Vector copy = (Vector) listeners.clone();
				for (int ix = 0; ix < copy.size(); ix++) {
					((SocketConnectedListener) copy.elementAt(ix)).socketConnected(event);
				}
			} catch (IOException e) {
				// a failed accept leaves the listener running
			}
		}
	}

	/**
	 * Waits for a connection that the matcher accepts and claims it.
	 * @param timeout milliseconds to wait
	 * @return the connection, or null when none matched in time
	 */
	public synchronized ManagedSocket getMatchingManagedSocket(EnhancedSocketMatcher matcher, int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		Vector checked = new Vector();
		while (true) {
			for (int ix = 0; ix < unclaimed.size(); ix++) {
				ManagedSocket managedSocket = (ManagedSocket) unclaimed.elementAt(ix);
				if (checked.contains(managedSocket)) {
					continue;
				}
				checked.addElement(managedSocket);
				try {
					if (matcher.isMatchingManagedSocket(managedSocket)) {
						unclaimed.removeElement(managedSocket);
						return managedSocket;
					}
				} catch (IOException e) {
					// no matcher can claim a connection that fails it, such as a pad that has gone
					unclaimed.removeElement(managedSocket);
					managedSocket.socket.close();
					throw e;
				}
			}
			long remaining = end - System.currentTimeMillis();
			if (remaining <= 0) {
				return null;
			}
			try {
				wait(remaining);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public void addSocketConnectedListener(SocketConnectedListener listener) {
		listeners.addElement(listener);
	}

	public void removeSocketConnectedListener(SocketConnectedListener listener) {
		listeners.removeElement(listener);
	}
}
