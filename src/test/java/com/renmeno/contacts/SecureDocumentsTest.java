package com.renmeno.contacts;

import static com.renmeno.contacts.Hub.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.android.lib.CipherFileAccess;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.clientAPI.HttpErrorException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureDocumentsTest {
	private Hub hub;
	private ContainerFacade f;

	@Before
	public void setUp() throws Exception {
		hub = new Hub();
		f = hub.facade;
		f.setPassword("Server1!");
		f.login("Server1!");
		f.changePassword("abcdefG1");
	}

	@After
	public void tearDown() {
		hub.close();
	}

	@Test
	public void listsDownloadsIntoTheEncryptedCacheAndResets() throws Exception {
		new File(hub.folder, "docs").mkdir();
		File served = new File(hub.folder, "a.txt");
		Files.write(served.toPath(), "hello".getBytes());
		assertEquals(4, code(() -> f.fetchListing(null, null, null)));
		f.setSharePointEnabled(true);
		assertTrue(f.isSharePointAvailable());
		assertEquals(3, code(() -> f.fetchListing(null, null, null)));
		f.saveCredentials("user", "wrong");
		assertEquals(3, code(() -> f.fetchListing(null, null, null)));
		f.saveCredentials("user", "secret");

		FileListParser list = f.fetchListing(null, null, null);
		assertEquals("docs", ((FileEntry) list.getFolders().get(0)).title);
		FileEntry a = (FileEntry) list.getFiles().get(0);
		assertEquals("a.txt", a.title);
		assertEquals(0, a.status);
		assertEquals(hub.folder.getName(), a.site);

		assertArrayEquals("hello".getBytes(), read(f.openFile(a.guid, true, a.title, a.site, false)));
		File cached = new File(hub.api.getCredentials().getBasePath() + "CTFiles/" + a.guid.hashCode() + ".enc");
		assertFalse(new String(Files.readAllBytes(cached.toPath())).contains("hello"));
		assertArrayEquals("hello".getBytes(), read(f.openFile(a.guid, false, a.title, a.site, false)));

		// the stored credentials are read back under the changed password after a restart
		ContainerFacade restarted = hub.newFacade();
		restarted.initialize(hub.base, "D1");
		assertTrue(restarted.login("abcdefG1"));
		assertEquals(1, ((FileEntry) restarted.fetchListing(null, null, null).getFiles().get(0)).status);

		f.reset();
		assertFalse(cached.exists());
		assertEquals(10, code(() -> f.openFile(a.guid, false, a.title, a.site, false)));
		assertEquals(2, code(() -> f.openFile("6e6f6e65", true, "none", null, false)));
	}

	@Test
	public void aCachedFileIsStaleOnceTheServerHasANewerOne() throws Exception {
		File served = new File(hub.folder, "a.txt");
		Files.write(served.toPath(), "old".getBytes());
		served.setLastModified(System.currentTimeMillis() - 3600000);
		f.setSharePointEnabled(true);
		f.saveCredentials("user", "secret");
		FileEntry a = (FileEntry) f.fetchListing(null, null, null).getFiles().get(0);
		read(f.openFile(a.guid, true, a.title, a.site, false));
		assertEquals(1, ((FileEntry) f.fetchListing(null, null, null).getFiles().get(0)).status);

		served.setLastModified(System.currentTimeMillis() + 3600000);
		assertEquals(2, ((FileEntry) f.fetchListing(null, null, null).getFiles().get(0)).status);
	}

	@Test
	public void aUserNameWithAnAmpersandLogsIn() throws Exception {
		Files.write(new File(hub.folder.getParentFile(), hub.folder.getName() + "-users.txt").toPath(), "R&D secret\n".getBytes());
		Files.write(new File(hub.folder, "a.txt").toPath(), "hello".getBytes());
		f.setSharePointEnabled(true);
		f.saveCredentials("R&D", "secret");
		assertEquals(1, f.fetchListing(null, null, null).getFiles().size());
	}

	@Test
	public void httpStatusesMapToContainerCodes() {
		int[][] pairs = { { 401, 3 }, { 403, 4 }, { 404, 2 }, { 405, 5 }, { 410, 5 }, { 500, 5 }, { 503, 5 },
				{ 412, 1 }, { 415, 11 }, { 400, -1 } };
		for (int[] p : pairs) {
			assertEquals("HTTP " + p[0], p[1], new ContainerException(new HttpErrorException(p[0])).getErrorCode());
		}
	}

	@Test
	public void anErrorReplyWithoutABodyKeepsItsStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		try {
			new HttpClient().requestToString("http://127.0.0.1:" + server.getAddress().getPort() + "/sfiles/list", null);
			fail();
		} catch (HttpErrorException e) {
			assertEquals(404, e.getResponseCode());
		} finally {
			server.stop(0);
		}
	}

	private static byte[] read(Object uploader) throws Exception {
		CipherFileAccess in = (CipherFileAccess) uploader;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer, buffer.length)) != -1;) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
