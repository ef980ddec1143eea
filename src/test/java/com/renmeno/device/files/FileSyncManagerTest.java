package com.renmeno.device.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.location.ContactList;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FilesServer;

@RunWith(RobolectricTestRunner.class)
public class FileSyncManagerTest {
	private HttpServer http;
	private String url;
	private File root;
	private FileSyncManager sync;

	@Before
	public void setUp() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		Files.write(new File(site, "a.txt").toPath(), "hello".getBytes());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		File accounts = new File(site.getParentFile(), site.getName() + "-users.txt");
		Files.write(accounts.toPath(), "user secret\n".getBytes());
		new FilesServer(http, site, accounts);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort()
				+ "/sfiles/file?dei=D1&username=user&password=secret&guid=612e747874";
		PlatformFactory api = new PlatformFactory(RuntimeEnvironment.getApplication(), null);
		root = new File(api.getCredentials().getBasePath() + "files/");
		sync = new FileSyncManager(api, api.getPreferences2(), root.getPath() + "/");
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	private FileDescriptor file(String path, String name, String comment) {
		FileDescriptor fd = new FileDescriptor();
		fd.id = "1";
		fd.name = name;
		fd.path = path;
		fd.comment = comment;
		fd.url = url;
		fd.lastUpdate = new Date(1000);
		return fd;
	}

	private void reconcile(FileDescriptor fd, String deleted) {
		ContactList records = new ContactList(), ids = new ContactList();
		if (fd != null) records.add(fd);
		if (deleted != null) ids.add(deleted);
		sync.reconcile(records, ids);
	}

	/** The row of file 1 as downloaded flag, path and comment; null when there is none. */
	private static String row() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("FilesDB.sql").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT downloaded, path, comment FROM files WHERE id = '1'", null);
		String row = c.moveToFirst() ? c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) : null;
		c.close();
		db.close();
		return row;
	}

	@Test
	public void mirrorsTheServersListDownloadingMovingAndDeleting() throws Exception {
		FileDescriptor escape = file("/", "../x.txt", null);
		escape.id = "2";
		ContactList records = new ContactList();
		records.add(file("/docs", "a.txt", null));
		records.add(escape);
		sync.reconcile(records, new ContactList());
		for (int i = 0; i < 100 && !"1 /docs null".equals(row()); i++) Thread.sleep(100);
		assertEquals("1 /docs null", row());
		assertEquals("hello", new String(Files.readAllBytes(new File(root, "docs/a.txt").toPath())));
		assertFalse(new File(root.getParentFile(), "x.txt").exists());

		reconcile(file("/moved", "a.txt", null), null);
		assertTrue(new File(root, "moved/a.txt").exists());
		assertFalse(new File(root, "docs/a.txt").exists());
		reconcile(file("/moved", "a.txt", "note"), null);
		assertEquals("1 /moved note", row());

		reconcile(null, "1");
		assertEquals(null, row());
		assertFalse(new File(root, "moved/a.txt").exists());
	}

	@Test
	public void newContentUnderANewNameLeavesNoOldCopy() throws Exception {
		reconcile(file("/docs", "a.txt", null), null);
		for (int i = 0; i < 100 && !"1 /docs null".equals(row()); i++) Thread.sleep(100);
		FileDescriptor changed = file("/other", "a.txt", null);
		changed.lastUpdate = new Date(2000);
		reconcile(changed, null);
		assertFalse(new File(root, "docs/a.txt").exists());
		for (int i = 0; i < 100 && !"1 /other null".equals(row()); i++) Thread.sleep(100);
		assertTrue(new File(root, "other/a.txt").exists());
	}
}
