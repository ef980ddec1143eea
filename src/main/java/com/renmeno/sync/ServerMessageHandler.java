package com.renmeno.sync;

import android.content.Intent;

import com.renmeno.android.lib.ALauncher;
import com.renmeno.android.lib.ASipBase;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.SipPhone;
import com.renmeno.android.lib.common.ACTPushNotification;
import com.renmeno.cache.MonitorDatabase;
import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.location.FileInfo;
import com.renmeno.clientAPI.Options;
import com.renmeno.clientAPI.PasswordPolicy;
import com.renmeno.clientAPI.Registry;
import com.renmeno.clientAPI.RegistryListener;
import com.renmeno.clientAPI.Preferences;
import com.renmeno.clientAPI.StatusSink;
import com.renmeno.clientAPI.TaskRunner;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.contacts.Address;
import com.renmeno.contacts.CallLog;
import com.renmeno.contacts.CallLogInfo;
import com.renmeno.contacts.ContainerFacade;
import com.renmeno.contacts.Invitation;
import com.renmeno.contacts.MessagingStore;
import com.renmeno.device.files.FileDescriptor;
import com.renmeno.device.files.FileSyncManager;
import com.renmeno.error.ApiException;
import com.renmeno.location.AppInfo;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;
import com.renmeno.location.DiagnosticsHelper;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.location.XmlWriter;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The hub: builds the policy, web, desktop, history, contacts, container and file components and
 * runs the exchange with the management server (enrolment, then polls that carry the device's
 * queued messages and bring back commands for the components).
 */
public final class ServerMessageHandler implements SyncCallback {
	private static final String DEI_STORAGE = "DEVICE_ID_STORAGE";
	private static final String SERVER_STORAGE = "SERVER_URL_STORAGE";
	private static final String SYNC_INTERVAL_STORAGE = "SYNC_INTERVAL_STORAGE";
	private static final String CONTACTS_INTERVAL_STORAGE = "CONTACTS_INTERVAL_STORAGE";
	private static final String MESSAGES_KEY_STORAGE = "MESSAGES_KEY_STORAGE";
	private static final int MAX_RETRIES = 3;

	final Options connector;
	final ClientApi api;
	final Credentials preferences;
	final XmlParser parser;
	final Downloader http;
	Crypto cipher;
	final MessageQueue eventQueue = new MessageQueue();
	ContactManager contactStore;
	long contactsLastCheckTime;

	final ConditionChecker checker;
	final SWPolicy swPolicy;
	final WebController webController;
	final DesktopManager desktopManager;
	final HistoryStore historyStore;
	final SecurityPolicy security = new SecurityPolicy();
	MessagingStore messagingStore;
	ContainerFacade container;
	com.renmeno.contacts.ContactManager contactManager;
	MonitorDatabase monitor;
	FileSyncManager fileSync;
	TaskRunner push;
	Object sipClient;
	volatile boolean sipRegistered;
	ALauncher launcher;

	private final String version;
	private final boolean isSystemApp;
	String serverUrl;
	private String pushUrl;
	long syncInterval = 300000;
	private long retryInterval = 60000;
	long contactsInterval = 3600000;
	String dei;

	private boolean active;
	private boolean pinProvisioned;
	private boolean syncing;
	private volatile boolean checkAgain;
	private int workers;
	private int retries;
	private long lastMessageId;
	private Vector doneCommands = new Vector();

	public ServerMessageHandler(Options connector, ClientApi api, Document config, Document texts,
			String version, String title, boolean isSystemApp) {
		this.connector = connector;
		this.api = api;
		this.version = version;
		this.isSystemApp = isSystemApp;
		AppConfig.getInstance().title = title;
		preferences = api.getCredentials();
		parser = api.getXmlParser();
		http = api.getDownloader();
		if (config != null) {
			serverUrl = slash(text(config.getDocumentElement(), "server"));
			pushUrl = text(config.getDocumentElement(), "pushServer");
			syncInterval = number(text(config.getDocumentElement(), "syncInterval"), syncInterval);
			retryInterval = number(text(config.getDocumentElement(), "retryInterval"), retryInterval);
			contactsInterval = number(text(config.getDocumentElement(), "contactsCheckInterval"), contactsInterval);
		}
		try {
			dei = preferences.get(DEI_STORAGE);
			if (preferences.get(SERVER_STORAGE) != null) {
				serverUrl = preferences.get(SERVER_STORAGE);
			}
			syncInterval = number(preferences.get(SYNC_INTERVAL_STORAGE), syncInterval);
			contactsInterval = number(preferences.get(CONTACTS_INTERVAL_STORAGE), contactsInterval);
			contactsLastCheckTime = number(preferences.get("CONTACTS_LAST_CHECK_STORAGE"), 0);
		} catch (ApiException e) {
			Logger.warning("ServerMessageHandler settings", e);
		}
		initCipher(api);

		checker = new ConditionChecker(api.getFormatter(), api.getDoubleFunction());
		swPolicy = new SWPolicy(this, connector, api.getMessageSender(), api.getContactStore(), preferences, parser,
				api.getPreferences2(), api.getPreferences(), api.getDeviceInfo(), api, checker, false);
		webController = new WebController(connector, api.getValueStore(), http, preferences, parser, api.getDeviceInfo(),
				checker);
		desktopManager = new DesktopManager(preferences, parser, api.getPreferences2(), http, api.getMessageQueue());
		historyStore = new HistoryStore(preferences, parser);
		contactStore = new SqlContactStore(api, api.getItemList(), preferences, api.getPreferences2(),
				api.getProfileManager());
		try {
			contactStore.loadFromFile();
		} catch (Exception e) {
			Logger.warning("contacts loadFromFile", e);
		}
		messagingStore = new MessagingStore(api, preferences);
		container = new ContainerFacade(api, preferences, api.getFormatter(), api.getPreferences2(),
				api.getDeviceControl(), api.getContactStore(), messagingStore);
		contactManager = new com.renmeno.contacts.ContactManager(api, messagingStore, api.getDeviceControl());
		monitor = new MonitorDatabase(api, cipher);
		fileSync = new FileSyncManager(api, api.getPreferences2(), preferences.getBasePath() + "files/");
		push = api.getTaskRunner();
		sipClient = api.getRegistry();
		((Registry) sipClient).setListener(new SipSink());
	}

	/* ---------------- enrolment ---------------- */

	/**
	 * Takes the first line of the provisioned pincode.txt: a server address (it contains "://")
	 * replaces the configured server; anything else is a PIN, enrolled with at once unless the
	 * device is enrolled already.
	 */
	public final void setRemoteAddress(String line) {
		if (line == null || line.trim().length() == 0) {
			return;
		}
		line = line.trim();
		if (line.indexOf("://") != -1) {
			serverUrl = slash(line);
			store(SERVER_STORAGE, serverUrl);
		} else if (!hasUuid()) {
			pinProvisioned = true;
			loginWithPin(line);
		}
	}

	public final void loginWithPin(String pin) {
		new TrimmedCommandThread(this, "loginWithPin", pin).start();
	}

	public final void loginWithCredentials(String user, String domain, String password) {
		new Thread("loginWithCredentials") {
			@Override
			public void run() {
				enroll("user=" + encode(user) + "&domain=" + encode(domain) + "&password=" + encode(password));
			}
		}.start();
	}

	/**
	 * Enrols with the PIN; the server's reply may name the server the device is to use from then
	 * on.
	 */
	void resolveServerFromPin(String pin) {
		enroll("pin=" + encode(pin));
	}

	private void enroll(String form) {
		pinMessage(10001, null);
		try {
			String reply = http.requestToString(serverUrl + "enroll?" + form + "&version=" + encode(version)
					+ "&system=" + (isSystemApp ? "1" : "0"), new XmlWriter());
			Element root = parser.parseString(reply).getDocumentElement();
			String error = text(root, "error");
			String id = text(root, "dei");
			if (error != null || id == null) {
				pinMessage(10000, error != null ? error : AppConfig.getInstance().wrongCredentialsMessage);
				return;
			}
			if (text(root, "server") != null) {
				serverUrl = slash(text(root, "server"));
				store(SERVER_STORAGE, serverUrl);
			}
			store(DEI_STORAGE, id);
			dei = id;
			String token = text(root, "token");
			historyStore.addEntry(1, null);
			handOnSettings(token);
			pinMessage(10002, null);
			requestCheck();
		} catch (Exception e) {
			Logger.warning("enroll", e);
			pinMessage(10000, AppConfig.getInstance().networkErrorText);
		}
	}

	private void pinMessage(int type, String error) {
		Intent intent = new Intent("com.renmeno.mydevice.pincode.message");
		intent.putExtra("type", type);
		intent.putExtra("error", error);
		((PlatformFactory) api).getContext().sendBroadcast(intent);
	}

	public final boolean hasUuid() {
		return dei != null;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * Gives the server and device id to the components that talk to the server themselves.
	 */
	private void handOnSettings(String token) {
		webController.setUrlPrefix(serverUrl, dei);
		container.initialize(serverUrl, dei);
		contactManager.init(serverUrl, dei);
		ACTPushNotification p = (ACTPushNotification) push;
		String url = pushUrl != null ? pushUrl : serverUrl;
		// the push client appends "/pushserver/..." itself
		p.serverUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		if (token != null) {
			store("PUSH_TOKEN_STORAGE", token);
		}
		try {
			p.authToken = preferences.get("PUSH_TOKEN_STORAGE");
		} catch (ApiException e) {
			Logger.warning("push token", e);
		}
		p.setListener(new PushSink());
		p.setStatus(dei);
		((Registry) sipClient).setAccount(dei, null, java.net.URI.create(serverUrl).getHost());
		((Registry) sipClient).open();
	}

	/** A pushed line asks for a sync; "msg ALERT" announces a secure message to the container. */
	final class PushSink implements StatusSink {
		public void showMessage(String id) {
			if (id.startsWith("msg ")) {
				container.signalTransport(id.substring(4));
			} else {
				requestCheck();
			}
		}

		public void showError(String id) {
			Logger.warning("push " + id);
		}

		public void showMessageWithFlag(String id, boolean finished) {
		}

		public void setBusy(boolean flag) {
		}
	}

	/**
	 * The SIP client's reports: the registration, and each ended call, which goes to the call log
	 * (initiator 1 here, 2 remote; end state 1 answered, 2 busy or refused, 3 not answered, 4
	 * failed). A call not answered here also gets the missed-call notification. An end without a
	 * call (no remote id) is not logged.
	 */
	final class SipSink implements RegistryListener {
		public void onRegistrationChanged(boolean registered, String msg) {
			sipRegistered = registered;
		}

		public void onCallEnded(int reason, long startTime) {
			SipPhone sip = (SipPhone) sipClient;
			if (sip.getRemoteDei() == null) {
				return;
			}
			CallLogInfo info = new CallLogInfo();
			info.callInitiator = sip.isIncoming() ? 2 : 1;
			info.date = new Date(startTime != 0 ? startTime : System.currentTimeMillis());
			info.lenMilli = startTime != 0 ? System.currentTimeMillis() - startTime : 0;
			info.endState = startTime != 0 ? 1 : reason == 6 || reason == 9 ? 2 : reason;
			CallLog log = new CallLog();
			log.remoteDei = sip.getRemoteDei();
			log.calls.addElement(info);
			messagingStore.addCallLog(log);
			if (info.callInitiator == 2 && info.endState == 3) {
				Address caller = getAddress(log.remoteDei);
				sip.notifyMissedCall(caller != null ? caller.displayName : AppConfig.getInstance().defaultCallerName,
						AppConfig.getInstance().incomingCallNotification);
			}
		}
	}

	/* ---------------- sync loop ---------------- */

	public final void start() {
		active = true;
		swPolicy.reloadLists();
		swPolicy.registerEventListener();
		// an address-book change starts the contacts check at once
		api.getItemList().addCallback(() -> {
			if (hasUuid()) {
				startWorker(new ContactsCheckThread(this));
			}
		});
		desktopManager.apply();
		try {
			restrictPower(preferences.get("LAUNCHER_POWER_STORAGE") != null);
		} catch (ApiException e) {
			Logger.warning("launcher power", e);
		}
		reloadMessages();
		if (hasUuid()) {
			handOnSettings(null);
		} else if (!pinProvisioned) {
			// not enrolled and no PIN provisioned: the enrolment page asks for one
			android.content.Context context = ((PlatformFactory) api).getContext();
			context.startActivity(new Intent(context, com.renmeno.mdc.PinCodeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		requestCheck();
	}

	/**
	 * Starts a sync at once, or once more after the one running.
	 */
	public final void requestCheck() {
		synchronized (this) {
			if (syncing) {
				checkAgain = true;
				return;
			}
			syncing = true;
		}
		new DelayedRunThread(this, "sync", true, retries).start();
	}

	public final synchronized boolean isBusy() {
		return syncing || workers > 0;
	}

	/** A worker ended: what it queued goes out with a sync. */
	static void threadDone(ServerMessageHandler owner) {
		synchronized (owner) {
			owner.workers--;
		}
		if (!owner.eventQueue.isEmpty()) {
			owner.requestCheck();
		}
	}

	private void startWorker(Thread t) {
		synchronized (this) {
			workers++;
		}
		t.start();
	}

	/**
	 * One sync under the wake lock: policy refresh, contacts check when due, then the exchange
	 * when forced. A failed exchange is retried after the retry interval, at most MAX_RETRIES
	 * times in a row; otherwise the next sync is after the sync interval.
	 */
	void runDelayedSync(boolean forceSync, int retryCount) {
		connector.commit();
		long delay = syncInterval;
		try {
			do {
				synchronized (this) {
					checkAgain = false;
				}
				if (hasUuid()) {
					swPolicy.refreshPolicy(true);
					long now = System.currentTimeMillis();
					if (now - contactsLastCheckTime > contactsInterval || now < contactsLastCheckTime) {
						contactsLastCheckTime = now;
						startWorker(new ContactsCheckThread(this));
					}
					if (forceSync) {
						try {
							exchange();
							retries = 0;
							delay = syncInterval;
						} catch (Exception e) {
							Logger.warning("exchange", e);
							retries = retryCount + 1;
							if (retries <= MAX_RETRIES) {
								delay = retryInterval;
							} else {
								retries = 0;
							}
						}
					}
				}
			} while (checkAgain && retries == 0);
		} finally {
			synchronized (this) {
				syncing = false;
			}
			connector.setDelay(delay);
		}
	}

	/**
	 * Posts the queued messages and the ids of the commands done, handles the reply, and repeats
	 * while the server sends commands (their acknowledgements go with the next poll).
	 */
	private void exchange() throws Exception {
		for (int round = 0; round < 10; round++) {
			Vector sent = new Vector();
			XmlWriter body = new XmlWriter();
			body.startElement("poll");
			body.startElement("version").text(version).endElement("version");
			Vector acks;
			synchronized (this) {
				acks = doneCommands;
				doneCommands = new Vector();
			}
			for (int i = 0; i < acks.size(); i++) {
				body.startElement("ack").text((String) acks.elementAt(i)).endElement("ack");
			}
			for (ManagedMessage m = eventQueue.dequeue(); m != null; m = eventQueue.dequeue()) {
				sent.addElement(m);
				body.startElement("msg").startElement("id").writeLong(m.getId()).endElement("id");
				body.append(m.getContent().toString()).endElement("msg");
			}
			body.endElement("poll");
			Document reply;
			try {
				reply = parser.parseString(http.requestToString(serverUrl + "poll?dei=" + encode(dei), body));
			} catch (Exception e) {
				requeue(sent, null);
				synchronized (this) {
					acks.addAll(doneCommands);
					doneCommands = acks;
				}
				throw e;
			}
			requeue(sent, reply.getElementsByTagName("ack"));
			NodeList cmds = reply.getElementsByTagName("cmd");
			if (cmds.getLength() == 0 && sent.size() == 0 && acks.size() == 0) {
				return;
			}
			for (int i = 0; i < cmds.getLength(); i++) {
				Element cmd = (Element) cmds.item(i);
				String id = text(cmd, "id");
				try {
					handleCommand(cmd, id);
				} catch (Exception e) {
					Logger.warning("command " + id, e);
				}
				synchronized (this) {
					doneCommands.addElement(id);
				}
			}
			if (cmds.getLength() == 0 && eventQueue.isEmpty()) {
				return;
			}
		}
	}

	/** Acknowledged messages are deleted; the others go back to the queue. */
	private void requeue(Vector sent, NodeList acks) {
		for (int i = 0; i < sent.size(); i++) {
			ManagedMessage m = (ManagedMessage) sent.elementAt(i);
			boolean acked = false;
			for (int j = 0; acks != null && j < acks.getLength(); j++) {
				acked |= String.valueOf(m.getId()).equals(acks.item(j).getTextContent().trim());
			}
			if (acked) {
				m.markAcknowledged();
				m.delete(api.getPreferences2());
			} else {
				eventQueue.enqueue(m);
			}
		}
	}

	/** Messages stored by an earlier run go back to the queue. */
	private void reloadMessages() {
		try {
			FileInfo[] files = api.getPreferences2().getEntries(preferences.getBasePath() + "messages/");
			for (int i = 0; files != null && i < files.length; i++) {
				eventQueue.enqueue(new ManagedMessage(files[i].name, preferences, api, cipher));
			}
		} catch (Exception e) {
			Logger.debug("reloadMessages", e);
		}
	}

	/**
	 * Queues a message for the server: kept in messages/ until the server acknowledges it.
	 */
	final void send(XmlWriter content) {
		ManagedMessage m = new ManagedMessage(0, nextMessageId(), content);
		m.store(preferences, api, cipher);
		eventQueue.enqueue(m);
	}

	private synchronized long nextMessageId() {
		lastMessageId = Math.max(System.currentTimeMillis(), lastMessageId + 1);
		return lastMessageId;
	}

	/* ---------------- commands ---------------- */

	private void handleCommand(Element cmd, String id) throws Exception {
		Element payload = null;
		for (Node n = cmd.getFirstChild(); n != null && payload == null; n = n.getNextSibling()) {
			if (n instanceof Element && !"id".equals(n.getNodeName())) {
				payload = (Element) n;
			}
		}
		if (payload == null) {
			return;
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.importNode(payload, true));
		String name = payload.getNodeName();
		if (name.equals("blacklist")) {
			TimeLocationCondition when = new TimeLocationCondition();
			checker.applyCondition(doc, parser, when);
			swPolicy.setBlacklist(apps(payload), text(payload, "message"), when, true);
			historyStore.addEntry(3, null);
		} else if (name.equals("whitelist")) {
			swPolicy.setWhitelist(apps(payload), text(payload, "message"), text(payload, "exclusive_message"), true);
			historyStore.addEntry(3, null);
		} else if (name.equals("recommended")) {
			swPolicy.setRecommendedList(apps(payload));
			historyStore.addEntry(3, null);
		} else if (name.equals("wipe_apps")) {
			swPolicy.wipeApps(apps(payload));
		} else if (name.equals("monitored_apps")) {
			swPolicy.setMonitoredApps(apps(payload));
		} else if (name.equals("app_settings")) {
			applyAppSettings(payload);
			historyStore.addEntry(2, null);
		} else if (name.equals("webcontrol")) {
			webController.applyConfig(doc, true);
			historyStore.addEntry(6, null);
		} else if (name.equals("desktop_config")) {
			desktopManager.loadFromDocument(doc);
			historyStore.addEntry(7, null);
		} else if (name.equals("security")) {
			security.parseXml(doc, parser);
			TimeLocationCondition when = new TimeLocationCondition();
			checker.applyCondition(doc, parser, when);
			api.getPreferences().apply(when);
			applySecurity(api.getPreferences());
			historyStore.addEntry(5, null);
		} else if (name.equals("password_policy")) {
			PasswordPolicy policy = new PasswordPolicy();
			policy.parseXml(doc, parser);
			api.getPasswordPolicy().save(policy);
			historyStore.addEntry(policy);
		} else if (name.equals("message")) {
			String title = text(payload, "title") != null ? text(payload, "title") : AppConfig.getInstance().title;
			connector.setOption(title, text(payload, "text"));
			historyStore.addEntry(4, text(payload, "text"));
		} else if (name.equals("get_contacts")) {
			startWorker(new ContactsGetThread(this, doc, Long.parseLong(id)));
		} else if (name.equals("get_info")) {
			send(deviceInfo(payload));
		} else if (name.equals("files")) {
			syncFiles(payload);
		} else if (name.equals("container")) {
			container.setSharePointEnabled(flag(text(payload, "enabled")));
			container.setMessagingEnabled(flag(text(payload, "messaging")), true);
			if (payload.getElementsByTagName("password").getLength() > 0) {
				container.setPassword(text(payload, "password"));
			}
		} else if (name.equals("launcher")) {
			String[][] keys = {{"phone", "LAUNCHER_PHONE_STORAGE"}, {"message", "LAUNCHER_MESSAGE_STORAGE"},
					{"email", "LAUNCHER_EMAIL_STORAGE"}, {"mdm_apps", "LAUNCHER_MDM_APPS_STORAGE"},
					{"power", "LAUNCHER_POWER_STORAGE"}};
			for (int i = 0; i < keys.length; i++) {
				store(keys[i][1], flag(text(payload, keys[i][0])) ? "1" : null);
			}
			restrictPower(flag(text(payload, "power")));
			((PlatformFactory) api).getContext().sendBroadcast(new Intent("ACTION_LAUNCHER_CONFIG_CHANGED"));
		} else if (name.equals("invite")) {
			Invitation inv = new Invitation();
			inv.dei = text(payload, "id");
			inv.displayName = text(payload, "n");
			inv.email = text(payload, "em");
			inv.sip = flag(text(payload, "sip"));
			inv.message = flag(text(payload, "smsg"));
			inv.smsgEncryption = flag(text(payload, "smsg_enc"));
			inv.inviteMessage = text(payload, "text");
			contactManager.sendInvite(inv);
		} else if (name.equals("invite_status")) {
			Invitation inv = new Invitation();
			inv.dei = text(payload, "id");
			contactManager.answerInvite(inv, flag(text(payload, "status")));
		} else if (name.equals("settings")) {
			syncInterval = number(text(payload, "sync_interval"), syncInterval);
			contactsInterval = number(text(payload, "contacts_interval"), contactsInterval);
			store(SYNC_INTERVAL_STORAGE, String.valueOf(syncInterval));
			store(CONTACTS_INTERVAL_STORAGE, String.valueOf(contactsInterval));
			historyStore.addEntry(2, null);
		} else {
			Logger.warning("unknown command " + name);
		}
	}

	/** The kiosk keeps the power menu shut while restricted. */
	private void restrictPower(boolean on) {
		if (launcher == null) {
			launcher = new ALauncher(((PlatformFactory) api).getContext());
		}
		launcher.setPowerRestricted(on);
	}

	private ContactList apps(Element payload) throws ApiException {
		NodeList lists = payload.getElementsByTagName("applications");
		return lists.getLength() == 0 ? new ContactList() : swPolicy.parseAppList(lists.item(0).getChildNodes());
	}

	/**
	 * Intervals are in milliseconds; allow_mobile false turns the no-wifi rule on.
	 */
	private void applyAppSettings(Element s) throws ApiException {
		if (text(s, "blacklist_interval") != null) {
			swPolicy.setBlacklistInterval((int) number(text(s, "blacklist_interval"), 0));
		}
		if (text(s, "blacklist_message_interval") != null) {
			swPolicy.setBlacklistMessageInterval((int) number(text(s, "blacklist_message_interval"), 0));
		}
		if (text(s, "whitelist_interval") != null) {
			swPolicy.setWhitelistInterval((int) number(text(s, "whitelist_interval"), 0));
		}
		if (text(s, "whitelist_message_interval") != null) {
			swPolicy.setWhitelistMessageInterval((int) number(text(s, "whitelist_message_interval"), 0));
		}
		if (s.getElementsByTagName("app_lock_password").getLength() > 0) {
			swPolicy.setAppLockPassword(text(s, "app_lock_password"));
		}
		if (text(s, "allow_mobile") != null) {
			swPolicy.setNoWifiBlacklist(flag(text(s, "allow_mobile")));
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void each(Step... steps) {
		for (int i = 0; i < steps.length; i++) {
			try {
				steps[i].run();
			} catch (Exception e) {
				Logger.warning("applySecurity", e);
			}
		}
	}

	/**
	 * Hands the security policy to the device's Preferences; a setter the device lacks is logged.
	 */
	private void applySecurity(Preferences p) {
		final SecurityPolicy s = security;
		each(() -> p.setLabel(s.wifiMode, null), () -> p.setTag(s.bluetoothMode, null),
				() -> p.setFlagWithName(s.camera, null));
		if (s.signedSrv) {
			each(() -> p.setMode(s.gpsMode), () -> p.setRetries(s.roamMode), () -> p.setPort(s.unknownSrcMode),
					() -> p.setVibrate(s.usbDbgSigned), () -> p.setBufferSize(s.dataMode),
					() -> p.setTracking(s.airplane));
		}
		if (s.samsungSafe) {
			each(() -> p.setAutoStart(s.factoryReset), () -> p.setVerbose(s.sdCard), () -> p.setCompressed(s.settings),
					() -> p.setSecure(s.nonMarketApps), () -> p.setDebug(s.googlePlay), () -> p.setNotify(s.tethering),
					() -> p.setSilent(s.cellularData), () -> p.setLogging(s.usbDebug),
					() -> p.setCache(s.usbMassStorage), () -> p.setRoaming(s.usbMediaAccess),
					() -> p.setWifiOnly(s.location), () -> p.setHidden(s.emailForward), () -> p.setLocked(s.webBrowser),
					() -> p.setMuted(s.youtube));
		}
		if (s.secureFw) {
			each(() -> p.setHost(s.fwPassword), () -> p.setEncrypted(s.sms), () -> p.setReadReceipts(s.smsText),
					() -> p.setAutoSync(s.smsBin), () -> p.setBackground(s.smsMms), () -> p.setAutoUpdate(s.dataSecure),
					() -> p.setCallRecording(s.voice), () -> p.setInterval(s.appInstallMode),
					() -> p.setLimit(s.usbMode), () -> p.setLocation(s.usbMtp), () -> p.setCamera(s.usbPtp),
					() -> p.setMicrophone(s.usbAdb), () -> p.setPriority(s.confCallMode), () -> p.setRate(s.micMode),
					() -> p.setSmsLogging(s.micSingle));
		}
	}

	/** The requested device facts, by DiagnosticsHelper code. */
	private XmlWriter deviceInfo(Element payload) {
		XmlWriter w = new XmlWriter().startElement("info");
		NodeList items = payload.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			String code = items.item(i).getTextContent().trim();
			String value = DiagnosticsHelper.getDiagnostic((int) number(code, 0), api.getDeviceInfo(),
					api.getContactStore(), null, null);
			w.startElement("item").startElement("code").text(code).endElement("code");
			w.startElement("value").text(value).endElement("value").endElement("item");
		}
		return w.endElement("info");
	}

	private void syncFiles(Element payload) {
		ContactList records = new ContactList();
		ContactList deleted = new ContactList();
		NodeList files = payload.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element f = (Element) files.item(i);
			FileDescriptor fd = new FileDescriptor();
			fd.id = text(f, "id");
			fd.name = text(f, "name");
			fd.path = text(f, "path");
			fd.url = text(f, "url");
			fd.comment = text(f, "comment");
			fd.lastUpdate = new Date(number(text(f, "date"), 0));
			records.add(fd);
		}
		NodeList ids = payload.getElementsByTagName("deleted");
		for (int i = 0; i < ids.getLength(); i++) {
			deleted.add(ids.item(i).getTextContent().trim());
		}
		fileSync.reconcile(records, deleted);
	}

	/* ---------------- reports (SyncCallback) ---------------- */

	/** Blacklisted apps gone from the device. */
	public final void onBlacklistChanged(Enumeration blacklist, Enumeration removed) {
		XmlWriter w = new XmlWriter().startElement("blacklist_status");
		ids(w, "removed", removed);
		send(w.endElement("blacklist_status"));
	}

	/** Required apps installed, still missing, outside the exclusive set, and removed. */
	public final void onWhitelistChanged(Enumeration whitelist, Enumeration installed, Enumeration required,
			Enumeration removed, String groupName) {
		XmlWriter w = new XmlWriter().startElement("whitelist_status");
		ids(w, "missing", whitelist);
		ids(w, "installed", installed);
		ids(w, "unwanted", required);
		ids(w, "removed", removed);
		send(w.endElement("whitelist_status"));
	}

	/**
	 * The installed apps changed: reports the apps added or updated and those removed since the
	 * last report, which the monitor database remembers.
	 */
	public final void onInstalledAppsChanged() {
		try {
			AppInfo[] apps = api.getContactStore().getAll();
			CellKeyMap known = monitor.getApplicationsFingerprint(1);
			XmlWriter w = new XmlWriter().startElement("inventory");
			for (int i = 0; apps != null && i < apps.length; i++) {
				String fp = String.valueOf(apps[i].version);
				if (!fp.equals(known.remove(apps[i].id))) {
					w.startElement("app").startElement("id").text(apps[i].id).endElement("id");
					w.startElement("name").text(apps[i].name).endElement("name");
					w.startElement("version").text(apps[i].version).endElement("version").endElement("app");
					AppInfo a = new AppInfo();
					a.appId = apps[i].id;
					a.fingerprint = fp;
					monitor.storeApplicationFingerprint(a, 1);
				}
			}
			for (Enumeration e = known.keys(); e.hasMoreElements(); ) {
				String id = (String) e.nextElement();
				w.startElement("removed").text(id).endElement("removed");
				monitor.deleteApplicationFingerprint(id, 1);
			}
			send(w.endElement("inventory"));
		} catch (ApiException e) {
			Logger.warning("inventory", e);
		}
	}

	private static void ids(XmlWriter w, String tag, Enumeration apps) {
		while (apps != null && apps.hasMoreElements()) {
			w.startElement(tag).text(((AppInfo) apps.nextElement()).id).endElement(tag);
		}
	}

	/* ---------------- contacts backup ---------------- */

	static ManagedMessage contactsDiffMessage(ServerMessageHandler owner, ContactList updates) {
		XmlWriter w = new XmlWriter().startElement("contacts");
		w.startElement("version").writeInt(owner.contactStore.getVersion()).endElement("version");
		for (RecordIterator i = updates.iterator(); i.hasNext(); ) {
			ContactManager.writeContact(w, (com.renmeno.location.Contact) i.next(), null, false);
		}
		owner.contactStore.clearStatus(3);
		ManagedMessage m = new ManagedMessage(0, owner.nextMessageId(), w.endElement("contacts"));
		m.store(owner.preferences, owner.api, owner.cipher);
		return m;
	}

	/**
	 * The server asks for the whole address book: all stored contacts, after a fresh compare.
	 */
	static ManagedMessage handleContactsGet(ServerMessageHandler owner, Document doc, long id) throws Exception {
		XmlWriter w = new XmlWriter().startElement("contacts");
		synchronized (owner.contactStore) {
			if (owner.contactStore.syncWithAddressBook().size() > 0) {
				owner.contactStore.saveToFile(true);
			}
			w.startElement("request").writeLong(id).endElement("request");
			w.startElement("version").writeInt(owner.contactStore.getVersion()).endElement("version");
			owner.contactStore.writeContacts(w, true);
			owner.contactStore.clearStatus(3);
		}
		return new ManagedMessage(0, owner.nextMessageId(), w.endElement("contacts"));
	}

	/* ---------------- members the UI calls ---------------- */

	public final void setEnabled(boolean enabled) {
		send(new XmlWriter().startElement("device_admin").value(enabled).endElement("device_admin"));
		requestCheck();
	}

	public final boolean isWebLoaded() {
		return webController.isEnabled();
	}

	public final WebController getWebController() {
		return webController;
	}

	public final ContainerFacade getSettingsStore() {
		return container;
	}

	public final ContainerFacade getContainer() {
		return container;
	}

	public final ContainerFacade getContainerFacade() {
		return container;
	}

	public final ContainerFacade getCommunicator() {
		return container;
	}

	public final ContainerFacade getPolicy() {
		return container;
	}

	public final ContainerFacade getServiceClient() {
		return container;
	}

	public final com.renmeno.contacts.ContactManager getContactManager() {
		return contactManager;
	}

	public final TaskRunner getPushClient() {
		return push;
	}

	public final Vector getRecommendedApps() {
		return swPolicy.listRecommended();
	}

	public final CellKeyMap getListedAppIds() {
		return swPolicy.mergeAppSets();
	}

	public final SWPolicy getSWPolicy() {
		return swPolicy;
	}

	public final HistoryStore getHistoryStore() {
		return historyStore;
	}

	public final Object getSipClient() {
		return sipClient;
	}

	public final boolean hasSipRegistration() {
		return sipRegistered;
	}

	public final boolean isCallAvailable() {
		return sipRegistered;
	}

	/** Calls the contact: 1 ringing, 2 busy, 7 unknown id, 9 cancelled, 4 failed. */
	public final int getCallStatus(String conversationId) {
		return ((SipPhone) sipClient).dial(conversationId);
	}

	/** A call starts on the earpiece. */
	public final void prepareCall() {
		((ASipBase) sipClient).setSpeakerphone(false);
	}

	/** A call screen ends the call: 2 the busy screen closed, 9 answering cancelled. */
	public final void callEnded(int status, long time) {
		try {
			((ASipBase) sipClient).endCall(status);
		} catch (ApiException e) {
			Logger.warning("callEnded", e);
		}
	}

	/** Cancels the call being set up. */
	public final void handleCommunicatorAction() {
		((SipPhone) sipClient).cancelDial();
	}

	public final Address getAddress(String remoteDei) {
		return messagingStore.getContact(remoteDei);
	}

	/* ---------------- helpers ---------------- */

	private void initCipher(ClientApi api) {
		cipher = api.getCrypto();
		try {
			api.getPreferences2().createDir(preferences.getBasePath() + "messages/");
			String key = preferences.get(MESSAGES_KEY_STORAGE);
			if (key == null) {
				key = cipher.toBase64(cipher.randomBytes(16));
				preferences.put(MESSAGES_KEY_STORAGE, key);
			}
			cipher.storeKey(key.toCharArray(), key.getBytes("UTF-8"));
		} catch (Exception e) {
			Logger.warning("messages key", e);
			cipher = null;
		}
	}

	private void store(String key, String value) {
		try {
			preferences.put(key, value);
		} catch (ApiException e) {
			Logger.warning("store " + key, e);
		}
	}

	/** Text of the first element of that name under root, or null. */
	static String text(Element root, String name) {
		NodeList l = root.getElementsByTagName(name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	private static long number(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean flag(String s) {
		return "1".equals(s) || "true".equals(s);
	}

	private static String slash(String url) {
		return url == null || url.endsWith("/") ? url : url + "/";
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
