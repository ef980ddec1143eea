// Stand-in for the management server's secure contacts and messaging endpoints: scntcts/discovery,
// scntcts/invite, scntcts/status (search, invitations and their answers) and smsgs/msg,
// smsgs/group (messages and groups relayed between the device ids it knows). A device is known
// once the server is told of it (addDevice) or once it has posted here itself. With the management
// server's command queue (commands), an invitation becomes an <invite> command for the invitee (the
// inviter's <scntct> fields and <text>) and an answer an <invite_status> command for the inviter
// (<id> of the invitee, <status> true or false), and a relayed message is pushed to each recipient
// as the line "msg TEXT" (its text on one line).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class ContactsServer {
	/** An invitation from one device to another; answer is null until the invitee answers. */
	public static final class Invite {
		public final String from, to, text;
		public Boolean answer;

		Invite(String from, String to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	private final Map<String, String[]> devices = new LinkedHashMap<>();
	private final Set<String> blocked = new LinkedHashSet<>();
	private final Map<String, Queue<String>> inbox = new HashMap<>();
	private final Map<String, String> groupNames = new HashMap<>();
	private final Map<String, List<String>> groupMembers = new HashMap<>();
	private final List<Invite> invites = new ArrayList<>();
	ManagementServer commands;

	public ContactsServer(HttpServer http) {
		http.createContext("/scntcts/", this::contacts);
		http.createContext("/smsgs/", this::messages);
	}

	/** Makes a device known under a name and an e-mail address. */
	public synchronized void addDevice(String dei, String name, String email) {
		devices.put(dei, new String[] { name, email });
	}

	/** Requests from a blocked device are refused with 403. */
	public synchronized void block(String dei) {
		blocked.add(dei);
	}

	/** Invitations sent to this device that it has not answered yet. */
	public synchronized List<Invite> invitesFor(String dei) {
		List<Invite> result = new ArrayList<>();
		for (Invite i : invites) if (i.to.equals(dei) && i.answer == null) result.add(i);
		return result;
	}

	/** Answered invitations this device sent; each is handed out once. */
	public synchronized List<Invite> takeAnswersFor(String dei) {
		List<Invite> result = new ArrayList<>();
		for (Invite i : new ArrayList<>(invites)) {
			if (i.from.equals(dei) && i.answer != null) {
				result.add(i);
				invites.remove(i);
			}
		}
		return result;
	}

	private void contacts(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String path = ex.getRequestURI().getPath();
		synchronized (this) {
			String self = path.endsWith("/invite") ? p.get("dei_from") : path.endsWith("/status") ? p.get("dei_to") : p.get("dei");
			if (refused(ex, self)) return;
			if (path.endsWith("/discovery")) {
				String q = p.getOrDefault("q", "").toLowerCase();
				StringBuilder xml = new StringBuilder("<scntcts>");
				for (Map.Entry<String, String[]> d : devices.entrySet()) {
					String[] v = d.getValue();
					if (!(d.getKey() + " " + v[0] + " " + v[1]).toLowerCase().contains(q)) continue;
					xml.append("<scntct>").append(fields(d.getKey())).append("</scntct>");
				}
				reply(ex, 200, xml.append("</scntcts>").toString());
			} else if (path.endsWith("/invite")) {
				if (!devices.containsKey(p.get("dei_to"))) {
					reply(ex, 404, "<error>unknown device</error>");
					return;
				}
				invites.add(new Invite(self, p.get("dei_to"), p.get("text")));
				if (commands != null) commands.send(p.get("dei_to"), "<invite>" + fields(self) + "<text>" + esc(p.get("text")) + "</text></invite>");
				reply(ex, 200, "<ok/>");
			} else if (path.endsWith("/status")) {
				for (Invite i : invites) {
					if (i.from.equals(p.get("dei_from")) && i.to.equals(self) && i.answer == null) {
						i.answer = "true".equals(p.get("status"));
						if (commands != null) commands.send(i.from, "<invite_status><id>" + esc(self) + "</id><status>" + i.answer + "</status></invite_status>");
						reply(ex, 200, "<ok/>");
						return;
					}
				}
				reply(ex, 404, "<error>no such invitation</error>");
			} else {
				reply(ex, 404, "<error>unknown call</error>");
			}
		}
	}

	private void messages(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		Document doc = xml(ex);
		String path = ex.getRequestURI().getPath();
		synchronized (this) {
			String self = p.get("dei");
			if (refused(ex, self)) return;
			if (path.endsWith("/msg") && doc != null) {
				String group = text(doc, "to_group");
				List<String> to = new ArrayList<>();
				if (group != null) {
					if (!groupMembers.containsKey(group)) {
						reply(ex, 412, "<error>unknown group</error>");
						return;
					}
					for (String m : groupMembers.get(group)) if (!m.equals(self)) to.add(m);
				} else if (devices.containsKey(text(doc, "to_dei"))) {
					to.add(text(doc, "to_dei"));
				} else {
					reply(ex, 412, "<error>unknown recipient</error>");
					return;
				}
				String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
				String body = text(doc, "msg");
				String msg = "<smsgs_msg><from_dei>" + esc(self) + "</from_dei>"
						+ (group != null ? "<to_group>" + esc(group) + "</to_group>" : "") + "<msg>"
						+ esc(body) + "</msg><date>" + date + "</date></smsgs_msg>";
				String alert = "msg " + (body == null ? "" : body.replaceAll("\\s+", " "));
				for (String d : to) {
					inbox.computeIfAbsent(d, k -> new ArrayDeque<>()).add(msg);
					if (commands != null) commands.push.push(d, alert);
				}
				reply(ex, 200, "<ok/>");
			} else if (path.endsWith("/msg")) {
				Queue<String> q = inbox.get(self);
				reply(ex, 200, q == null || q.isEmpty() ? "" : q.poll());
			} else if (path.endsWith("/group") && doc != null) {
				String uuid = UUID.randomUUID().toString();
				List<String> members = new ArrayList<>();
				members.add(self);
				NodeList deis = doc.getElementsByTagName("dei");
				for (int i = 0; i < deis.getLength(); i++) members.add(deis.item(i).getTextContent());
				groupNames.put(uuid, text(doc, "group_name"));
				groupMembers.put(uuid, members);
				reply(ex, 200, group(uuid));
			} else if (path.endsWith("/group") && groupMembers.containsKey(p.get("group"))) {
				reply(ex, 200, group(p.get("group")));
			} else {
				reply(ex, 404, "<error>unknown group</error>");
			}
		}
	}

	/** A known device's entry: id, name, e-mail and what it can do. */
	private String fields(String dei) {
		String[] v = devices.get(dei);
		return "<id>" + esc(dei) + "</id><n>" + esc(v[0]) + "</n><em>" + esc(v[1])
				+ "</em><sip>false</sip><smsg>true</smsg><smsg_enc>false</smsg_enc>";
	}

	private String group(String uuid) {
		StringBuilder xml = new StringBuilder("<smsgs_group><group_uuid>").append(esc(uuid))
				.append("</group_uuid><group_name>").append(esc(groupNames.get(uuid))).append("</group_name>");
		for (String m : groupMembers.get(uuid)) xml.append("<dei>").append(esc(m)).append("</dei>");
		return xml.append("</smsgs_group>").toString();
	}

	/** A blocked or nameless caller gets 403 or 401; any other caller becomes known. */
	private boolean refused(HttpExchange ex, String self) throws IOException {
		if (self == null || blocked.contains(self)) {
			reply(ex, self == null ? 401 : 403, "<error>refused</error>");
			return true;
		}
		devices.putIfAbsent(self, new String[] { self, "" });
		return false;
	}

	/** Query parameters and, for a form post, the form fields. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> values = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = type != null && type.contains("x-www-form-urlencoded")
				? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	/** The XML body of an XML post, else null. */
	private static Document xml(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("xml")) return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Document doc, String tag) {
		NodeList l = doc.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
