package com.renmeno.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;

import com.renmeno.android.lib.common.ContactBookProviderTest;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.contacts.Invitation;
import com.renmeno.location.Contact;
import com.renmeno.location.XmlWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import standin.ManagementServer;

/** One job of the hub each, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
	private Device d;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(ContactBookProviderTest.FakeContacts.class, ContactsContract.AUTHORITY);
		d = new Device();
	}

	@After
	public void tearDown() throws Exception {
		d.close();
	}

	private File[] stored() {
		return new File(d.api.getCredentials().getBasePath() + "messages/").listFiles();
	}

	@Test
	public void queuedMessageIsPostedAcknowledgedAndTheAlarmArmed() throws Exception {
		d.enrol();
		d.hub.setEnabled(false);
		Device.await(() -> d.posted("device_admin").size() == 1);
		d.settle();
		assertEquals("<device_admin>false</device_admin>", d.posted("device_admin").get(0));
		assertEquals(0, stored().length);
		assertEquals(d.commits, d.delays.size());
		assertEquals(300000L, (long) d.delays.get(d.delays.size() - 1));

		int before = d.delays.size();
		d.command("<settings><sync_interval>120000</sync_interval></settings>");
		Device.await(() -> d.delays.size() > before);
		assertEquals("the poll that brought the interval arms it", 120000L, (long) d.delays.get(before));
	}

	@Test
	public void serviceBuildsTheHubFromPincodeTxtAndTheWakeUpAlarmRunsTheSync() throws Exception {
		d.write("pins.txt", "4711\n");
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pincode.txt").toPath(),
				("http://127.0.0.1:" + d.server.getPort() + "/\n").getBytes());
		com.renmeno.mdc.MDService service = Robolectric.buildService(com.renmeno.mdc.MDService.class).create()
				.startCommand(0, 1).get();
		try {
			ServerMessageHandler hub = service.getManager();
			ReflectionHelpers.setField(hub, "pushUrl", "http://127.0.0.1:" + d.server.getPort() + "/");
			hub.loginWithPin("4711");
			Device.await(() -> hub.hasUuid() && new File(d.server.device(hub.dei), "inbox").list() != null && new File(d.server.device(hub.dei), "inbox").list().length > 0 && !hub.isBusy());
			File cmd = new File(d.server.device(hub.dei), "outbox/1.xml");
			cmd.getParentFile().mkdirs();
			Files.write(cmd.toPath(), "<message><text>wake up</text></message>".getBytes());

			org.robolectric.shadows.ShadowAlarmManager alarms = Shadows.shadowOf(
					RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class));
			for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				android.content.ComponentName c = Shadows.shadowOf(a.operation).getSavedIntent().getComponent();
				if (c != null && com.renmeno.mdc.AlarmReceiver.class.getName().equals(c.getClassName())) {
					alarms.fireAlarm(a);
				}
			}
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Device.await(() -> !cmd.exists());
		} finally {
			d.hubs.add(service.getManager());
			org.robolectric.util.ReflectionHelpers.setStaticField(com.renmeno.mdc.MDService.class, "manager", null);
		}
	}

	@Test
	public void unsentMessageIsKeptRetriedAndSentAfterARestart() throws Exception {
		d.enrol();
		int port = d.server.getPort();
		d.server.stop();
		d.hub.setEnabled(true);
		d.settle();
		assertEquals(60000L, (long) d.delays.get(d.delays.size() - 1));
		assertEquals(1, stored().length);

		d.server = ManagementServer.start(port, d.server.dataDir);
		d.hub = d.newHub();
		d.hub.start();
		Device.await(() -> d.posted("device_admin").size() == 1);
		assertEquals("<device_admin>true</device_admin>", d.posted("device_admin").get(0));
	}

	@Test
	public void securityAndPasswordPolicyAreAppliedAndRecorded() throws Exception {
		DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
		ComponentName admin = d.api.getAdminComponent();
		Shadows.shadowOf(dpm).setActiveAdmin(admin);
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		d.enrol();
		String tomorrow = new String[] {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[java.util.Calendar.getInstance()
				.get(java.util.Calendar.DAY_OF_WEEK) % 7];
		d.command("<security><wifi>off</wifi><camera>false</camera><by_time><start_time>2000-01-01T00:00:00</start_time>"
				+ "<end_time>2000-01-01T23:59:00</end_time><weekday>" + tomorrow + "</weekday></by_time></security>");
		assertTrue("outside its window the policy waits", wifi.isWifiEnabled());
		assertFalse(dpm.getCameraDisabled(admin));
		assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
				.getScheduledAlarms().stream().anyMatch(a -> "SECURITY_TIME_ALERT".equals(
						Shadows.shadowOf(a.operation).getSavedIntent().getAction())));
		d.command("<security><wifi>off</wifi><camera>false</camera></security>");
		assertFalse(wifi.isWifiEnabled());
		assertTrue(dpm.getCameraDisabled(admin));

		d.command("<password_policy><min_length>6</min_length><max_attempts>5</max_attempts><expiration>172800000</expiration>"
				+ "<encryption>1</encryption></password_policy>");
		assertEquals(6, dpm.getPasswordMinimumLength(admin));
		assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin));
		HistoryEntry e = (HistoryEntry) d.hub.historyStore.getEntries().elementAt(0);
		assertEquals(AppConfig.getInstance().passwordPolicyTitle, e.getTitle());
		String detail = e.getDetail(d.api.getXmlParser());
		assertTrue(detail.contains(AppConfig.getInstance().minLengthLabel + ": 6"));
		assertTrue(detail.contains(AppConfig.getInstance().expirationLabel + ": 2"));
		assertTrue(detail.contains(AppConfig.getInstance().encryptionLabel + ": " + AppConfig.getInstance().yesText));
	}

	@Test
	public void aFirmwarePasswordSurvivesWritingThePolicyBack() throws Exception {
		com.renmeno.clientAPI.XmlParser parser = d.api.getXmlParser();
		SecurityPolicy policy = new SecurityPolicy(), back = new SecurityPolicy();
		policy.parseXml(parser.parseString("<security><secure_fw><fw_password>Fw1!</fw_password></secure_fw></security>"), parser);
		back.parseXml(parser.parseString(policy.toXml()), parser);
		assertEquals("Fw1!", back.fwPassword);
	}

	@Test
	public void appListsFromTheServerAreEnforcedAndTheInventoryReported() throws Exception {
		Device.install("com.game", "1.0");
		Device.install("com.android.vending", "1");
		d.enrol();
		assertTrue(d.posted("inventory").get(0).contains("<app><id>com.game</id><name>com.game</name><version>1.0</version></app>"));

		String office = "<applications><app><id>com.office</id><name>Office</name><url>market://details?id=com.office</url>"
				+ "<is_market>1</is_market><category>productivity</category></app></applications>";
		d.command("<blacklist><message>Not allowed</message><applications><application><id>com.game</id>"
				+ "<name>Game</name></application></applications></blacklist>");
		d.command("<whitelist><message>Please install</message>" + office + "</whitelist>");
		d.command("<recommended>" + office + "</recommended>");
		List<String> texts = new java.util.ArrayList<>();
		for (android.app.Notification n : Shadows.shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
			texts.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
		}
		assertTrue(texts.toString(), texts.contains("Not allowed") && texts.contains("Please install"));

		PendingAction item = (PendingAction) d.hub.getRecommendedApps().elementAt(0);
		assertEquals(AppConfig.getInstance().categoryProductivity, item.getTitle());
		assertFalse(item.isEnabled());
		item.execute();
		assertEquals("market://details?id=com.office",
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(d.hub.getListedAppIds().containsKey("com.office"));

		d.hub.requestCheck();
		d.settle();
		assertEquals("com.game", ((StoredApp) d.hub.swPolicy.getBlacklist().nextElement()).id);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.game");
		d.hub.requestCheck();
		Device.await(() -> d.posted("blacklist_status").size() == 1);
		assertEquals("<blacklist_status><removed>com.game</removed></blacklist_status>", d.posted("blacklist_status").get(0));
		List<String> inventory = d.posted("inventory");
		assertEquals("<inventory><removed>com.game</removed></inventory>", inventory.get(inventory.size() - 1));
	}

	@Test
	public void webFilterFollowsTheServerAndAsksItAboutUrls() throws Exception {
		d.write("webctrl.txt", "casino.example 0\ngames.example -1\n");
		d.enrol();
		assertFalse(d.hub.isWebLoaded());
		d.command("<webcontrol><blacklist><lang>en</lang><text>Blocked by policy</text></blacklist></webcontrol>");
		assertTrue(d.hub.isWebLoaded());
		WebController w = d.hub.getWebController();
		assertFalse(w.isUrlAllowed("http://casino.example/play"));
		assertTrue(w.isUrlAllowed("http://news.example/"));
		assertEquals("Blocked by policy", w.getBlockedText());

		assertFalse(w.isUrlAllowed("http://games.example/a"));
		d.write("webctrl.txt", "");
		assertFalse("a -1 verdict holds for the host without asking again", w.isUrlAllowed("http://games.example/b"));
		assertTrue(w.isUrlAllowed("http://casino.example/play"));
		d.command("<webcontrol/>");
		assertFalse(d.hub.isWebLoaded());
	}

	@Test
	public void desktopLayoutFromTheServerIsApplied() throws Exception {
		android.graphics.Bitmap wall = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		wall.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		new File(d.server.dataDir, "files").mkdirs();
		Files.write(new File(d.server.dataDir, "files/wall.png").toPath(), png.toByteArray());
		Device.install("com.office", "1.0");
		org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		android.content.ComponentName main = new android.content.ComponentName("com.office", "com.office.Main");
		pm.addActivityIfNotPresent(main);
		android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
		launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		pm.setApplicationIcon("com.office", new android.graphics.drawable.BitmapDrawable(null, wall));
		d.enrol();
		d.command("<desktop_config><wallpaper><url>http://127.0.0.1:" + d.server.getPort() + "/?id=wall.png</url></wallpaper>"
				+ "<icons><id>com.office</id></icons><bookmarks><bookmark><name>Intranet</name><url>http://intranet/</url>"
				+ "</bookmark></bookmarks></desktop_config>");
		android.app.WallpaperManager wm = android.app.WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		Device.await(() -> Shadows.shadowOf(wm).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM) != null);
		assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
		assertTrue(com.renmeno.mdc.Browser.BookmarkStore.getInstance().getBookmarks().stream()
				.anyMatch(b -> "Intranet".equals(b.title) && "http://intranet/".equals(b.url)));
	}

	@Test
	public void anImageFileReplacesAWallpaperUrlWhoseDownloadFailed() throws Exception {
		d.enrol();
		d.command("<desktop_config><wallpaper><url>http://127.0.0.1:" + d.server.getPort() + "/?id=none.png</url></wallpaper></desktop_config>");
		Device.await(() -> d.hub.desktopManager.downloadThread == null);
		File image = new File(d.api.getCredentials().getBasePath() + "own.png");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		Files.write(image.toPath(), png.toByteArray());
		d.command("<desktop_config><wallpaper><image_file>" + image + "</image_file></wallpaper></desktop_config>");
		assertTrue(image.exists());
		assertNotNull(Shadows.shadowOf(android.app.WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
				.getBitmap(android.app.WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void userMessageIsShownAndKeptInTheHistory() throws Exception {
		d.enrol();
		d.command("<message><title>Admin</title><text>Hand in the device</text></message>");
		assertTrue(d.shown.contains("Admin: Hand in the device"));
		HistoryEntry e = (HistoryEntry) d.newHub().historyStore.getEntries().elementAt(0);
		assertEquals(AppConfig.getInstance().historyTextType4, e.getTitle());
		assertEquals(AppConfig.getInstance().historyTextType4 + " Hand in the device", e.getDetail(d.api.getXmlParser()));
	}

	@Test
	public void addressBookIsBackedUpAndSentOnRequest() throws Exception {
		Contact c = new Contact();
		c.addAttribute(0, "Ada");
		c.addAttribute(12, "555 0100");
		d.api.getItemList().addItem(c);
		d.enrol();
		Device.await(() -> d.posted("contacts").size() == 1);
		assertTrue(d.posted("contacts").get(0).contains("555 0100"));

		d.command("<get_contacts/>");
		Device.await(() -> d.posted("contacts").size() == 2);
		List<String> sent = d.posted("contacts");
		assertTrue(sent.get(1).contains("<request>") && sent.get(1).contains("555 0100"));
	}

	@Test
	public void anUnchangedContactChecksAsStoredAndOneGoneFromTheBookIsLeftOutOfTheDump() throws Exception {
		Contact c = new Contact();
		c.addAttribute(0, "Ada");
		String id = d.api.getItemList().addItem(c).getId();
		d.enrol();
		Device.await(() -> d.posted("contacts").size() == 1);
		assertTrue(d.hub.contactStore.checkContact(d.api.getItemList().findItem(id)));
		d.api.getItemList().removeByName(id);
		XmlWriter dump = new XmlWriter();
		d.hub.contactStore.writeContacts(dump, true);
		assertEquals("", dump.toString());
	}

	@Test
	public void anAddressBookChangeReachesTheServer() throws Exception {
		d.enrol();
		d.hub.start();
		d.settle();
		Contact c = new Contact();
		c.addAttribute(0, "Ada");
		c.addAttribute(12, "555 0100");
		d.api.getItemList().addItem(c);
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		Device.await(() -> d.posted("contacts").size() == 1);
		assertTrue(d.posted("contacts").get(0).contains("555 0100"));
		d.settle();
	}

	@Test
	public void invitationsAndAnswersPostedByOtherDevicesReachTheContactManager() throws Exception {
		String a = d.enrol();
		String base = "http://127.0.0.1:" + d.server.getPort() + "/scntcts/";
		d.server.contacts.addDevice("B", "Bob", "bob@example.org");
		new HttpClient().requestToString(base + "invite?dei_from=B&dei_to=" + a + "&text=hello", new XmlWriter());
		d.hub.requestCheck();
		Device.await(() -> d.hub.messagingStore.getInvite("B") != null);
		Invitation in = d.hub.messagingStore.getInvite("B");
		assertEquals("1 Bob bob@example.org hello", in.direction + " " + in.displayName + " " + in.email + " " + in.inviteMessage);

		d.server.contacts.addDevice("C", "Carol", "carol@example.org");
		com.renmeno.contacts.ContactManager cm = d.hub.getContactManager();
		cm.addInvite((Invitation) cm.searchContacts("carol").get(0), "hi");
		Device.await(() -> d.hub.messagingStore.getInvite("C").status == 1);
		new HttpClient().requestToString(base + "status?dei_to=C&dei_from=" + a + "&status=true", new XmlWriter());
		d.hub.requestCheck();
		Device.await(() -> d.hub.messagingStore.contactExists("C"));
		d.settle();
	}

	@Test
	public void deviceFactsAndFilesAreDeliveredOnRequest() throws Exception {
		d.enrol();
		d.command("<get_info><item>10001</item></get_info>");
		Device.await(() -> d.posted("info").size() == 1);
		assertTrue(d.posted("info").get(0).contains("<code>10001</code><value>" + android.os.Build.VERSION.RELEASE));

		d.write("files/report", "quarterly figures");
		d.command("<files><file><id>f1</id><name>report.txt</name><path>docs</path><date>1000</date><url>http://127.0.0.1:"
				+ d.server.getPort() + "/?id=report</url></file></files>");
		File got = new File(d.api.getCredentials().getBasePath() + "files/docs/report.txt");
		Device.await(got::exists);
		Device.await(() -> got.length() == 17);
		assertEquals("quarterly figures", new String(Files.readAllBytes(got.toPath())));
	}

	@Test
	public void enrolmentHandsTheServerOnAndContainerAndLauncherSettingsFollowTheServer() throws Exception {
		String dei = d.enrol();
		Device.await(() -> d.server.push.isRegistered(dei));
		d.command("<container><enabled>1</enabled><messaging>0</messaging><password>Server1!</password></container>");
		assertTrue(d.hub.getContainer().isLocked());
		assertFalse(d.hub.getContainer().isMessagingEnabled());
		d.command("<launcher><phone>1</phone><email>0</email><power>1</power></launcher>");
		assertEquals("1", d.api.getCredentials().get("LAUNCHER_PHONE_STORAGE"));
		assertEquals(null, d.api.getCredentials().get("LAUNCHER_EMAIL_STORAGE"));
		assertTrue("the grid showing reloads", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().anyMatch(i -> "ACTION_LAUNCHER_CONFIG_CHANGED".equals(i.getAction())));
		assertNotNull("the power menu is kept shut", ReflectionHelpers.getField(d.hub.launcher, "closer"));
		d.command("<launcher/>");
		Device.await(() -> ReflectionHelpers.getField(d.hub.launcher, "closer") == null);
	}

	@Test
	public void aMessageRelayedToThisDeviceIsPushedFetchedAndNotified() throws Exception {
		String dei = d.enrol();
		Device.await(() -> d.server.push.isRegistered(dei));
		d.server.contacts.addDevice(dei, "Alice", "alice@example.org");
		d.hub.messagingStore.addContacts(com.renmeno.contacts.Hub.contact("D2", "Bob"), 1, false);
		d.command("<container><enabled>1</enabled><messaging>1</messaging><password>Server1!</password></container>");
		com.renmeno.contacts.ContainerFacade f = d.hub.getContainer();
		f.login("Server1!");
		f.changePassword("abcdefG1");
		com.renmeno.android.lib.AppManagerTest.foreground("org.example.other");
		android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
		assertEquals("a sync push alerts no one", null, Shadows.shadowOf(nm).getNotification(597296244));

		new HttpClient().requestToString("http://127.0.0.1:" + d.server.getPort() + "/smsgs/msg?dei=D2", new XmlWriter()
				.startTag("smsgs_send_msg").startTag("to_dei").addText(dei).endTag("to_dei").startTag("msg").addText("hello")
				.endTag("msg").endTag("smsgs_send_msg"));
		Device.await(() -> Shadows.shadowOf(nm).getNotification(597296244) != null && f.getUnreadCount() == 1);
		f.lock();
	}

	@Test
	public void afterARestartTheClientAndSystemAppsAreNotUnwantedInExclusiveMode() throws Exception {
		Device.install("com.example.notes", "1.0");
		com.renmeno.mdc.Launcher.HomeScreenTest.install("com.android.settings", "Settings", true);
		d.enrol();
		d.command("<whitelist><exclusive_message>Only work apps</exclusive_message><applications><app><id>com.office</id>"
				+ "</app></applications></whitelist>");
		d.hub.requestCheck();
		Device.await(() -> d.posted("whitelist_status").size() > 0);
		Device.stop(d.hub);
		int before = d.posted("whitelist_status").size(); // every sync reports the unwanted apps again
		d.hub = d.newHub();
		d.hub.start();
		d.hub.requestCheck();
		Device.await(() -> d.posted("whitelist_status").size() > before);
		assertEquals("<whitelist_status><missing>com.office</missing><unwanted>com.example.notes</unwanted></whitelist_status>",
				d.posted("whitelist_status").get(before));
	}
}
