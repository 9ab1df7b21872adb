package com.renrino.remote;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

/**
 * The local access relay: the server asks for a connection to a host this device reaches
 * ("xr"), the data of each connection travels both ways in relay packets under its id, and
 * either side ends it ("xt").
 */
public class ProxyManager {

	Handler handler;
	RemoteConnection connection;
	/**
	 * Maps the server's connection ids to open relay sockets. Every access locks the map itself.
	 */
	final HashMap<String, Socket> sockets = new HashMap<String, Socket>();

	public ProxyManager(Handler handler, RemoteConnection connection) {
		this.handler = handler;
		this.connection = connection;
	}

	/**
	 * Connects before returning, so data the server sends next finds the connection open.
	 */
	public void openConnection(final String id, String host, int port) {
		final Socket socket = new Socket();
		try {
			// Blocks the calling thread for up to 10 seconds.
			socket.connect(new InetSocketAddress(host, port), 10000);
		} catch (IOException e) {
			RemoteUtils.log("relay connect failed - %s", e.getMessage());
			// The server learns of the failure at once, and the id is never registered.
			connection.sendCommand("xt" + id);
			return;
		}
		synchronized (sockets) {
			// Registered before this method returns, so sendToProxy finds the socket for the
			// server's next data.
			sockets.put(id, socket);
		}
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[16384];
				try {
					InputStream input = socket.getInputStream();
					int length;
					// Ends at end of stream or on a read error. Each chunk is relayed with its
					// length because the buffer is reused.
					while ((length = input.read(buffer)) > 0)
						connection.sendProxyPacket(id, buffer, length);
				} catch (IOException e) {
				}
				// Closed here, not by the server: tell it
				if (close(id))
					connection.sendCommand("xt" + id);
			}
		}).start();
	}

	public void sendToProxy(String id, byte[] data) {
		Socket socket;
		synchronized (sockets) {
			socket = sockets.get(id);
		}
		if (socket == null)
			return;
		try {
			// The write happens outside the lock, so a slow write does not block lookups for other
			// connections.
			socket.getOutputStream().write(data);
		} catch (IOException e) {
			if (close(id))
				connection.sendCommand("xt" + id);
		}
	}

	public void terminateFromServer(String id) {
		// The server ended this connection, so no xt is sent back.
		close(id);
	}

	/**
	 * Returns false when the connection was already closed.
	 */
	boolean close(String id) {
		Socket socket;
		synchronized (sockets) {
			// Removing under the lock makes close act once per id: a second call gets null and
			// returns false, so only one xt is sent.
			socket = sockets.remove(id);
		}
		if (socket == null)
			return false;
		try {
			socket.close();
		} catch (IOException e) {
		}
		return true;
	}

	void closeAll() {
		String[] ids;
		synchronized (sockets) {
			// The ids are copied first because close removes entries from the map.
			ids = sockets.keySet().toArray(new String[0]);
		}
		for (String id : ids)
			close(id);
	}
}
