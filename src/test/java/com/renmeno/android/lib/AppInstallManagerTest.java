package com.renmeno.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.clientAPI.MessageSender;
import com.renmeno.clientAPI.Notifier;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallManagerTest {
	private static final byte[] APK = "not really an apk, but bytes to check".getBytes();
	private final Application context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AtomicInteger downloads = new AtomicInteger();
	private HttpServer http;
	private MessageSender sender;
	private AppInfo app;
	private File apk;

	@Before
	public void setUp() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/apps/notes.apk", ex -> {
			downloads.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, APK.length);
			ex.getResponseBody().write(APK);
			ex.close();
		});
		http.start();
		AppConfig.getInstance().load(XmlDocumentParser.parseStream(context.getResources().openRawResource(R.raw.texts)));
		sender = new PlatformFactory(context, null).getMessageSender();
		app = new AppInfo();
		app.name = "Notes";
		app.packageName = "com.example.notes";
		apk = new File(context.getCacheDir(), "notes.apk");
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	private ContactList url(String path) {
		ContactList urls = new ContactList();
		urls.add("http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + path);
		return urls;
	}

	private String sha1(byte[] bytes) throws Exception {
		File f = File.createTempFile("sha", null);
		Files.write(f.toPath(), bytes);
		return LocalFileStream.sha1Hex(f.getPath());
	}

	private String textOf(int id) {
		Notification n = shadowOf(notifications).getNotification(id);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void awaitText(int id, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !text.equals(textOf(id)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(text, textOf(id));
	}

	@Test
	public void downloadsChecksAndOffersTheApkToTheUser() throws Exception {
		sender.install(app, url("/apps/notes.apk"), sha1(APK), "Tap to install Notes", apk.getPath());

		awaitText(app.packageName.hashCode(), "Tap to install Notes");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Notification n = shadowOf(notifications).getNotification(app.packageName.hashCode());
		Intent view = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(Uri.fromFile(apk), view.getData());
	}

	@Test
	public void aWrongChecksumOrFailedDownloadIsReportedAndAFreshFileIsNotFetchedAgain() throws Exception {
		sender.install(app, url("/apps/notes.apk"), sha1("other".getBytes()), "x", apk.getPath());
		awaitText(app.packageName.hashCode(), AppConfig.getInstance().installFailedText);
		assertFalse(apk.exists());

		sender.install(app, url("/apps/missing.apk"), null, "x", apk.getPath());
		awaitText(app.packageName.hashCode(), AppConfig.getInstance().downloadFailedText);

		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(APK);
		}
		downloads.set(0);
		sender.install(app, url("/apps/notes.apk"), sha1(APK), "fresh", apk.getPath());
		awaitText(app.packageName.hashCode(), "fresh");
		assertEquals(0, downloads.get());
	}

	@Test
	public void uninstallAndMarketInstallGoThroughTheUserWithoutSilentRoutes() throws Exception {
		sender.uninstall(app, null);
		Intent delete = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.notes", delete.getDataString());

		sender.uninstall(app, "Please remove Notes");
		assertEquals("Please remove Notes", textOf(app.packageName.hashCode()));
		sender.release(app);
		assertNull(shadowOf(notifications).getNotification(app.packageName.hashCode()));

		ContactList market = new ContactList();
		market.add("market://play.google.com/store/apps/details?id=com.example.notes");
		try {
			sender.install(app, market, null);
			fail("no store on the device");
		} catch (ApiException expected) {
		}
		assertEquals(0x15, sender.getCapabilities());

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(context.getPackageManager()).installPackage(store);
		sender.install(app, market, null);
		assertEquals("market://details?id=com.example.notes", shadowOf(context).getNextStartedActivity().getDataString());
		assertEquals(0x17, sender.getCapabilities());
	}

	@Test
	public void watchesPackagesOnlyWhileACallbackIsSet() {
		List<String> calls = new ArrayList<>();
		Notifier notifier = new Notifier() {
			public void notifyListeners() { calls.add("replaced"); }
			public void notifyWith(String pkg) { calls.add("added " + pkg); }
			public void clear() { calls.add("removed"); }
		};
		sender.setCallback(notifier);
		for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED}) {
			context.sendBroadcast(new Intent(action, Uri.parse("package:com.example.notes")));
		}
		shadowOf(Looper.getMainLooper()).idle();
		sender.setCallback(null);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("added com.example.notes", "removed", "replaced"), calls);
	}
}
