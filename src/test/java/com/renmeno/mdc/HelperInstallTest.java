package com.renmeno.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.mdc.support.R;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: the helper-service install pages. The app's download server (res/values, port 8090) is
 * reached as the stand-in on its free port: this JVM's proxy setting sends that port there.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperInstallTest {
	private App a;
	private final ProxySelector system = ProxySelector.getDefault();

	@Before
	public void setUp() throws Exception {
		a = new App();
		int port = Integer.parseInt(a.app.getString(R.string.download_server).replaceAll(".*:", ""));
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPort() != port ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", a.server.getPort())));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		ProxySelector.setDefault(system);
		a.close();
	}

	private CTServiceInstallActivity page() {
		a.startService();
		Intent install = shadowOf(a.app).getNextStartedActivity();
		return Robolectric.buildActivity(CTServiceInstallActivity.class, install).setup().get();
	}

	@Test
	public void downloadedHelperIsInstalledAndItsArrivalClosesThePage() throws Exception {
		a.write("files/CTRemoteControlService0", "apk");
		CTServiceInstallActivity page = page();
		File apk = new File(page.filePath);
		App.await(() -> apk.length() == 3);
		page.findViewById(R.id.installLocalButton).performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(a.app).getNextStartedActivity().getType());

		a.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.renmeno.remotecontrolservice")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		assertEquals(MDActivity.class.getName(), shadowOf(a.app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(apk.exists());
	}

	@Test
	public void helperMissingOnTheServerClosesThePageAndStopsLaterDownloads() throws Exception {
		CTServiceInstallActivity page = page();
		App.await(page::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new AdminRemovalHandler(a.app).getBoolean("SERVICE_DOWNLOAD_404_STORAGE"));
		MDService.manager = null;
		shadowOf(a.app).clearNextStartedActivities();
		a.startService();
		assertEquals(PinCodeActivity.class.getName(), shadowOf(a.app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(a.app).getNextStartedActivity());
	}

	/** The silent install of a helper the server lacks says so in the log. */
	@Test
	public void failedSilentInstallIsLogged() throws Exception {
		MDService.silentInstall(a.app, new AppInstallManager(a.app, null, null, null, null));
		File log = new File(a.app.getFilesDir(), "ctmydevicelog.txt");
		App.await(() -> {
			try {
				return new String(Files.readAllBytes(log.toPath())).contains("silentInstallCTService");
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void vendorHelperPageDownloadsInstallsAndClosesOnTheFinishBroadcast() throws Exception {
		a.write("files/CTSafeService", "apk");
		File apk = new File(a.app.getFilesDir(), "service.apk");
		SafeInstallActivity page = Robolectric.buildActivity(SafeInstallActivity.class, new Intent()
				.putExtra("PARAM_FILE_PATH", apk.getPath()).putExtra("PARAM_MARKET_URL", "market://details?id=com.renmeno.safeservice")
				.putExtra("PARAM_DOWNLOAD_SERVER_NAME", "CTSafeService").putExtra("PARAM_TITLE_RES_ID", R.string.install_extra)).setup().get();
		page.findViewById(R.id.installLocalButton).performClick();
		App.await(() -> shadowOf(a.app).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(apk), shadowOf(a.app).getNextStartedActivity().getData());
		a.app.sendBroadcast(new Intent("com.renmeno.mdc.SafeInstallActivity").putExtra("type", 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}
}
