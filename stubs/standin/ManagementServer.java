// Stand-in for the management server that enrols devices and sends them commands, on loopback.
// Its state is a data folder:
//   pins.txt                    one enrolment PIN a line, optionally followed by the server URL
//                               the device is to use from then on
//   users.txt                   "user domain password" a line, for enrolment with credentials
//   webctrl.txt                 "pattern verdict" a line: the first pattern contained in the
//                               checked URL gives 1 (allow), 0 (deny) or -1 (deny, cache 10 min)
//   files/<id>                  what the download server serves at /?id=<id>
//   devices/<dei>/outbox/<n>.xml  commands waiting for the device, sent in name order until it
//                               acknowledges them (send(), /admin/send and the invitations and
//                               answers posted to scntcts/ write them)
//   devices/<dei>/inbox/<id>.xml  the messages the device has posted
// Other areas' endpoints live in their own classes here, each created by one line in start().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ManagementServer {
	public final HttpServer http;
	public final File dataDir;
	public PushServer push;
	public ContactsServer contacts;
	private long nextCommand = System.currentTimeMillis();

	private ManagementServer(HttpServer http, File dataDir) {
		this.http = http;
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		ManagementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				new File(args.length > 1 ? args[1] : "standin-data"));
		System.out.println("management server on http://127.0.0.1:" + s.getPort() + "/, data in " + s.dataDir);
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static ManagementServer start(int port, File dataDir) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ManagementServer s = new ManagementServer(http, dataDir);
		dataDir.mkdirs();
		s.handle("/enroll", s::enroll);
		s.handle("/poll", s::poll);
		s.handle("/webctrl/b", s::webControl);
		s.handle("/admin/send", s::adminSend);
		s.handle("/", s::download);
		// the endpoints of other areas, one line each
		s.push = new PushServer(http);
		s.contacts = new ContactsServer(http);
		s.contacts.commands = s;
		new FilesServer(http, new File(dataDir, "site"), new File(dataDir, "site-users.txt"));
		http.start();
		return s;
	}

	/** Registers a handler for a path prefix. */
	public void handle(String prefix, HttpHandler h) {
		http.createContext(prefix, ex -> {
			try {
				h.handle(ex);
			} catch (Exception e) {
				ContactsServer.reply(ex, 500, "");
			}
		});
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		try {
			push.close();
		} catch (IOException e) {
		}
	}

	/** Queues a command (a payload element such as {@code <blacklist>...</blacklist>}) for a device. */
	public synchronized String send(String dei, String payload) throws IOException {
		File outbox = new File(device(dei), "outbox");
		outbox.mkdirs();
		String id = String.valueOf(++nextCommand);
		Files.write(new File(outbox, id + ".xml").toPath(), payload.getBytes(StandardCharsets.UTF_8));
		push.push(dei, "sync");
		return id;
	}

	public File device(String dei) {
		return new File(new File(dataDir, "devices"), dei.replaceAll("[^A-Za-z0-9_-]", ""));
	}

	private void enroll(HttpExchange ex) throws IOException {
		Map<String, String> p = ContactsServer.params(ex);
		String server = null;
		boolean ok = false;
		if (p.get("pin") != null) {
			for (String line : lines("pins.txt")) {
				String[] f = line.trim().split("\\s+");
				if (f[0].length() > 0 && f[0].equals(p.get("pin"))) {
					ok = true;
					server = f.length > 1 ? f[1] : null;
				}
			}
		} else {
			String account = p.get("user") + " " + p.get("domain") + " " + p.get("password");
			ok = lines("users.txt").stream().anyMatch(l -> l.trim().equals(account));
		}
		if (!ok) {
			ContactsServer.reply(ex, 200, "<enroll><error>unknown PIN or account</error></enroll>");
			return;
		}
		String dei = UUID.randomUUID().toString();
		new File(device(dei), "inbox").mkdirs();
		// known to the contacts endpoints; a credentials login names the user (e-mail user@domain)
		contacts.addDevice(dei, p.getOrDefault("user", dei), p.get("user") == null ? "" : p.get("user") + "@" + p.get("domain"));
		ContactsServer.reply(ex, 200, "<enroll><dei>" + dei + "</dei>"
				+ (server != null ? "<server>" + ContactsServer.esc(server) + "</server>" : "")
				+ "<token>" + UUID.randomUUID() + "</token></enroll>");
	}

	/**
	 * Stores the device's messages and acknowledges them, drops the commands it acknowledges, and
	 * answers with the commands still waiting.
	 */
	private void poll(HttpExchange ex) throws IOException {
		try {
			pollDevice(ex);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			ContactsServer.reply(ex, 400, "");
		}
	}

	private void pollDevice(HttpExchange ex) throws Exception {
		String dei = ContactsServer.params(ex).get("dei");
		File dir = dei == null ? null : device(dei);
		if (dir == null || !dir.isDirectory()) {
			ContactsServer.reply(ex, 403, "");
			return;
		}
		Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
		StringBuilder reply = new StringBuilder("<reply>");
		synchronized (this) {
			NodeList acks = in.getElementsByTagName("ack");
			for (int i = 0; i < acks.getLength(); i++) {
				new File(new File(dir, "outbox"), acks.item(i).getTextContent().trim().replaceAll("\\D", "") + ".xml")
						.delete();
			}
			NodeList msgs = in.getElementsByTagName("msg");
			for (int i = 0; i < msgs.getLength(); i++) {
				Element msg = (Element) msgs.item(i);
				String id = msg.getElementsByTagName("id").item(0).getTextContent().trim().replaceAll("\\D", "");
				for (Node n = msg.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && !n.getNodeName().equals("id")) {
						new File(dir, "inbox").mkdirs();
						Files.write(new File(new File(dir, "inbox"), id + ".xml").toPath(),
								xml(n).getBytes(StandardCharsets.UTF_8));
					}
				}
				reply.append("<ack>").append(id).append("</ack>");
			}
			File[] cmds = new File(dir, "outbox").listFiles();
			if (cmds != null) {
				Arrays.sort(cmds);
				for (File f : cmds) {
					reply.append("<cmd><id>").append(f.getName().replace(".xml", "")).append("</id>")
							.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", ""))
							.append("</cmd>");
				}
			}
		}
		ContactsServer.reply(ex, 200, reply.append("</reply>").toString());
	}

	private void webControl(HttpExchange ex) throws IOException {
		String url = ContactsServer.params(ex).get("url");
		String verdict = "1";
		for (String line : lines("webctrl.txt")) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && url != null && url.contains(f[0])) {
				verdict = f[1];
				break;
			}
		}
		PushServer.reply(ex, 200, verdict);
	}

	/** POST /admin/send?dei=ID with the payload as body; dei=* sends to every enrolled device. */
	private void adminSend(HttpExchange ex) throws IOException {
		String payload = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getQuery();
		String dei = query == null ? null : query.replaceFirst("^(.*&)?dei=([^&]*).*$", "$2");
		String[] all = "*".equals(dei) ? new File(dataDir, "devices").list() : new String[] {dei};
		StringBuilder ids = new StringBuilder();
		for (int i = 0; all != null && i < all.length; i++) {
			ids.append(send(all[i], payload)).append('\n');
		}
		ContactsServer.reply(ex, 200, ids.toString());
	}

	private void download(HttpExchange ex) throws IOException {
		String id = ContactsServer.params(ex).get("id");
		File f = id == null ? null : new File(new File(dataDir, "files"), new File(id).getName());
		if (f == null || !f.isFile()) {
			ContactsServer.reply(ex, 404, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, f.length());
		Files.copy(f.toPath(), ex.getResponseBody());
		ex.close();
	}

	private java.util.List<String> lines(String name) throws IOException {
		File f = new File(dataDir, name);
		return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : java.util.Collections.emptyList();
	}

	private static String xml(Node n) throws Exception {
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("omit-xml-declaration", "yes");
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}
}
