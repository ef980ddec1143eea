// Stand-in for the push part of the management server: /pushserver/device/reg/ and
// /pushserver/device/unreg on the server's HTTP port, and a loopback socket that devices keep open
// (lines: HELLO <registration id>, PING -> PONG; anything the server sends is a pushed message).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer {
	private final ServerSocket socket;
	private final Map<String, String> deviceOfId = new ConcurrentHashMap<>();
	private final Map<String, Socket> linkOfDevice = new ConcurrentHashMap<>();
	private int next;

	public PushServer(HttpServer http) throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		http.createContext("/pushserver/device/reg/", this::register);
		http.createContext("/pushserver/device/unreg", this::unregister);
		Thread accept = new Thread(this::accept, "push-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Sends a message to the device's open link; false when it has none. */
	public boolean push(String deviceId, String message) {
		Socket s = linkOfDevice.get(deviceId);
		if (s == null) return false;
		try {
			send(s, message);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isRegistered(String deviceId) {
		return deviceOfId.containsValue(deviceId);
	}

	public void close() throws IOException {
		socket.close();
		for (Socket s : linkOfDevice.values()) s.close();
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private void register(HttpExchange ex) throws IOException {
		Map<String, String> f = ContactsServer.params(ex);
		String device = f.get("dei");
		if (device == null || f.get("auth") == null || f.get("auth").isEmpty()) {
			reply(ex, 401, "");
			return;
		}
		String id;
		synchronized (this) {
			id = "r" + (++next) + "@" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
		}
		deviceOfId.put(id, device);
		reply(ex, 200, id);
	}

	private void unregister(HttpExchange ex) throws IOException {
		String device = deviceOfId.remove(ContactsServer.params(ex).get("regid"));
		if (device != null) {
			Socket s = linkOfDevice.remove(device);
			if (s != null) s.close();
		}
		reply(ex, device != null ? 200 : 404, "");
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s), "push-link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		String device = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.startsWith("HELLO ")) {
					device = deviceOfId.get(line.substring(6));
					if (device == null) break;
					linkOfDevice.put(device, s);
				} else if (line.equals("PING") && device != null) {
					send(s, "PONG");
				}
			}
		} catch (IOException e) {
		}
		if (device != null) linkOfDevice.remove(device, s);
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static synchronized void send(Socket s, String line) throws IOException {
		OutputStream out = s.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
