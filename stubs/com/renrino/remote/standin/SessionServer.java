// Stand-in for the remote renderer / session server of the "flash" mode (com.renrino.remote),
// which is not rebuilt here. On loopback it answers the profile request
// (CommonUtils.baseUrl + "/AppsProfile"), takes sessions on the port it is given (the one the
// FLASH_PORT setting picks), reads the text handshake and the client's framed messages, and streams
// a plain picture (YUV4MPEG2, 4:2:0) whose brightness changes with each tap or key, and a tone
// (WAV, 16-bit PCM at the 64 kbit/s the client buffers for). It answers page loads with the page's
// state, title and a cookie.
package com.renrino.remote.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class SessionServer {

	static final int WIDTH = 64, HEIGHT = 48, FPS = 10, RATE = 4000;

	final int port;
	HttpServer http;
	ServerSocket listener;
	final Set<String> keys = new HashSet<String>();
	volatile Session current;

	/** Every framed message a client sent: the type byte, then the payload. */
	public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	/** The last handshake's fields. */
	public volatile Map<String, String> handshake;
	/** Brightness (Y) of the picture; each tap or key press moves it on. */
	public volatile int luma = 16;
	public volatile int sessions;

	public SessionServer(int port) {
		this.port = port;
	}

	/**
	 * Returns the base URL to give CommonUtils.baseUrl. The session port is fixed by the setting,
	 * so while another run on this machine holds it on 127.0.0.1 this one takes 127.0.0.2, and so on.
	 */
	public String start() throws IOException {
		InetAddress loopback;
		for (int i = 1;; i++) {
			loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, (byte) i });
			listener = new ServerSocket();
			listener.setReuseAddress(true);
			try {
				listener.bind(new InetSocketAddress(loopback, port));
				break;
			} catch (BindException e) {
				listener.close();
				if (i == 254)
					throw e;
			}
		}
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/AppsProfile", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answerProfile(exchange);
			}
		});
		http.start();
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = listener.accept();
						new Thread(new Runnable() {
							public void run() {
								new Session(socket).run();
							}
						}).start();
					}
				} catch (IOException e) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		try {
			listener.close();
		} catch (IOException e) {
		}
		Session session = current;
		if (session != null)
			session.close();
	}

	/**
	 * Sends a framed packet to the connected client.
	 */
	public void send(int type, byte[] payload) throws IOException {
		current.send(type, payload);
	}

	public void sendCommand(String text) throws IOException {
		send(3, text.getBytes("UTF-8"));
	}

	void answerProfile(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				query.put(pair.substring(0, i), pair.substring(i + 1));
		}
		String key = UUID.randomUUID().toString();
		synchronized (keys) {
			keys.add(key);
		}
		byte[] body;
		try {
			JSONObject profile = new JSONObject();
			profile.put("appid", query.get("appid"));
			profile.put("u", query.get("gid"));
			profile.put("r", query.get("ref"));
			profile.put("t", System.currentTimeMillis());
			profile.put("s", key);
			// The session host is the address this request reached
			profile.put("h", exchange.getLocalAddress().getAddress().getHostAddress());
			body = profile.toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	class Session {
		final Socket socket;
		OutputStream out;
		String tab = "0";
		int button;
		int cookies;
		volatile boolean open = true;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				Map<String, String> fields = readHandshake(in);
				synchronized (keys) {
					if (!keys.remove(fields.get("key")))
						throw new IOException("unknown session key");
				}
				handshake = fields;
				current = this;
				sessions++;
				send(1, new byte[0]);
				final boolean sound = "true".equals(fields.get("sound"));
				new Thread(new Runnable() {
					public void run() {
						stream(sound);
					}
				}).start();
				while (true) {
					int type = in.read();
					if (type < 0)
						break;
					byte[] payload = new byte[in.readUnsignedShort()];
					in.readFully(payload);
					byte[] message = new byte[payload.length + 1];
					message[0] = (byte) type;
					System.arraycopy(payload, 0, message, 1, payload.length);
					answer(type, payload);
					received.add(message);
				}
			} catch (IOException e) {
			}
			close();
		}

		Map<String, String> readHandshake(DataInputStream in) throws IOException {
			Map<String, String> fields = new HashMap<String, String>();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (true) {
				int c = in.read();
				if (c < 0)
					throw new IOException("handshake cut short");
				if (c != '\n') {
					line.write(c);
					continue;
				}
				String text = line.toString("UTF-8");
				line.reset();
				if (text.isEmpty())
					return fields;
				int i = text.indexOf(':');
				if (i > 0)
					fields.put(text.substring(0, i), text.substring(i + 1));
			}
		}

		void answer(int type, byte[] payload) throws IOException {
			if (type == 5) {
				// A press (the button going down) changes the picture
				int pressed = payload[8];
				if (pressed == 1 && button == 0)
					luma = (luma + 64) % 256;
				button = pressed;
			} else if (type == 7) {
				if (payload[4] == 1)
					luma = (luma + 64) % 256;
			} else if (type == 3) {
				String command = new String(payload, "UTF-8");
				if (command.startsWith("at")) {
					tab = command.substring(2);
				} else if (command.startsWith("go")) {
					String url = command.substring(2);
					String host = URI.create(url).getHost();
					send(3, ("ld" + tab).getBytes("UTF-8"));
					send(3, ("tc" + (host != null ? host : url)).getBytes("UTF-8"));
					if (host != null)
						send(3, ("ck" + host + ";/;visit;" + (++cookies) + ";false;false;true;0").getBytes("UTF-8"));
					send(3, ("sp" + tab).getBytes("UTF-8"));
				} else if (command.equals("pk")) {
					send(3, payload);
				}
			}
		}

		void stream(boolean sound) {
			byte[] header = String.format("YUV4MPEG2 W%d H%d F%d:1 Ip A1:1 C420jpeg\n", WIDTH, HEIGHT, FPS).getBytes();
			byte[] wav = new byte[44];
			String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
			int[] at = { 0, 8, 12, 36 };
			for (int i = 0; i < 4; i++)
				System.arraycopy(tags[i].getBytes(), 0, wav, at[i], 4);
			// Stream sizes unknown: 0xffffffff
			putLe(wav, 4, -1, 4);
			putLe(wav, 16, 16, 4);
			putLe(wav, 20, 1, 2); // PCM
			putLe(wav, 22, 1, 2); // mono
			putLe(wav, 24, RATE, 4);
			putLe(wav, 28, RATE * 2, 4);
			putLe(wav, 32, 2, 2);
			putLe(wav, 34, 16, 2);
			putLe(wav, 40, -1, 4);
			long sample = 0;
			try {
				for (int n = 0; open; n++) {
					if (sound) {
						ByteArrayOutputStream audio = new ByteArrayOutputStream();
						if (n == 0)
							audio.write(wav);
						byte[] pcm = new byte[RATE / FPS * 2];
						for (int i = 0; i < pcm.length; i += 2, sample++)
							putLe(pcm, i, (int) (3000 * Math.sin(2 * Math.PI * 440 * sample / RATE)), 2);
						audio.write(pcm);
						send(2, audio.toByteArray());
					}
					ByteArrayOutputStream video = new ByteArrayOutputStream();
					if (n == 0)
						video.write(header);
					video.write("FRAME\n".getBytes());
					byte[] planes = new byte[WIDTH * HEIGHT * 3 / 2];
					java.util.Arrays.fill(planes, 0, WIDTH * HEIGHT, (byte) luma);
					java.util.Arrays.fill(planes, WIDTH * HEIGHT, planes.length, (byte) 128);
					video.write(planes);
					send(4, video.toByteArray());
					Thread.sleep(1000 / FPS);
				}
			} catch (Exception e) {
				close();
			}
		}

		synchronized void send(int type, byte[] payload) throws IOException {
			out.write(type);
			out.write(payload.length >> 8);
			out.write(payload.length);
			out.write(payload);
			out.flush();
		}

		void close() {
			open = false;
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static void putLe(byte[] buffer, int offset, int value, int size) {
		for (int i = 0; i < size; i++)
			buffer[offset + i] = (byte) (value >> (8 * i));
	}
}
