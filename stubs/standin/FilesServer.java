// Stand-in for the management server's document proxy: sfiles/list lists a folder it is given
// (one site, named as the folder) and sfiles/file serves a file from it, to the accounts listed
// in a text file ("user password" a line). A guid is the hex of the item's path below the folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public final class FilesServer {
	private final File root, accounts;

	public FilesServer(HttpServer http, File root, File accounts) {
		this.root = root;
		this.accounts = accounts;
		http.createContext("/sfiles/", this::files);
	}

	private void files(HttpExchange ex) throws IOException {
		Map<String, String> p = ContactsServer.params(ex);
		String path = ex.getRequestURI().getPath();
		if (!accounts.isFile() || !Files.readAllLines(accounts.toPath()).contains(p.get("username") + " " + p.get("password"))) {
			ContactsServer.reply(ex, 401, "<error>wrong credentials</error>");
			return;
		}
		File item = p.get("guid") == null ? root : new File(root, unhex(p.get("guid")));
		boolean inside = item.getCanonicalPath().startsWith(root.getCanonicalPath());
		boolean siteOk = p.get("site") == null || p.get("site").equals(root.getName());
		if (path.endsWith("/list") && inside && siteOk && item.isDirectory()) {
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			StringBuilder xml = new StringBuilder("<sfiles><site>").append(ContactsServer.esc(root.getName()))
					.append("</site>");
			File[] children = item.listFiles();
			Arrays.sort(children);
			for (File f : children) {
				String modified = date.format(new Date(f.lastModified()));
				xml.append("<file><guid>").append(hex(root.toPath().relativize(f.toPath()).toString()))
						.append("</guid><title>").append(ContactsServer.esc(f.getName())).append("</title><created_date>")
						.append(modified).append("</created_date><last_modified_date>").append(modified)
						.append("</last_modified_date><version>1</version><is_dir>").append(f.isDirectory())
						.append("</is_dir><status>0</status></file>");
			}
			ContactsServer.reply(ex, 200, xml.append("</sfiles>").toString());
		} else if (path.endsWith("/file") && inside && siteOk && item.isFile()) {
			byte[] bytes = Files.readAllBytes(item.toPath());
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		} else {
			ContactsServer.reply(ex, 404, "<error>not found</error>");
		}
	}

	private static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static String unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return new String(b, StandardCharsets.UTF_8);
	}
}
