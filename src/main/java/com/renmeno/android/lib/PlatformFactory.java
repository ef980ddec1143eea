package com.renmeno.android.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renmeno.android.lib.common.AesEncryption;
import com.renmeno.android.lib.common.AppManager;
import com.renmeno.android.lib.common.ContactBookProvider;
import com.renmeno.android.lib.common.DateTextFormatter;
import com.renmeno.android.lib.common.FileSystemAccess;
import com.renmeno.android.lib.common.HttpClient;
import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.android.lib.common.MathFunctions;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.android.lib.LG.GateServiceConnector;
import com.renmeno.android.lib.LG.MDLgEmailConfig;
import com.renmeno.android.lib.LG.MDLgSecurity;
import com.renmeno.android.lib.LG.MDLgVPNController;
import com.renmeno.android.lib.SAFE.MDSamsungSecurity;
import com.renmeno.android.lib.SAFE.SafeServiceConnector;
import com.renmeno.android.lib.SAFE.SamsungEmailConfig;
import com.renmeno.android.lib.SAFE.SamsungVpnController;
import com.renmeno.android.lib.secureROM.ASecureRomSecurity;
import com.renmeno.android.lib.secureROM.RenmenoManagerHolder;
import com.renmeno.android.lib.vpn.FileVpnController;
import com.renmeno.clientAPI.*;

/**
 * The ClientApi of the app: creates each platform service once (the stateful ones on every call),
 * picking the Samsung, LG or secure-ROM variant where the device has it.
 */
public final class PlatformFactory implements ClientApi {
	private final Context context;
	private final Options options;
	private SettingsStore settingsStore;
	private ContactStore appManager;
	private final AdminRemovalHandler store;
	private final Preferences2 fileSystem = new FileSystemAccess();
	private final DateFormatter dateFormatter = new DateTextFormatter();
	private final DoubleFunction math = new MathFunctions();
	private final MobileNetworkInfo deviceInfo;
	private final RenmenoManagerHolder romHolder;
	private final MotorolaEDM edm;
	private final SafeServiceConnector safeService;
	private final GateServiceConnector gateService;
	private APasswordPolicy passwordPolicy;
	private ASecurity security;
	private ItemList contactBook;
	private Channel accounts;
	private BackupManager vpn;
	private ValueStore browserEnforcer;
	private MessageSender installer;
	private Registry sipPhone;
	private final ConnectionFactory portForwardFactory = new PortForwardFactory();

	public PlatformFactory(Context context, Options options) {
		this.context = context;
		this.options = options;
		store = new AdminRemovalHandler(context);
		deviceInfo = new MobileNetworkInfo(context);
		romHolder = context.getSystemService("renmeno") != null ? new RenmenoManagerHolder(context) : null;
		edm = "motorola".equalsIgnoreCase(Build.MANUFACTURER) ? new MDMotorolaEDM(context, getAdminComponent()) : null;
		safeService = isSamsungDevice(context) && checkPackage(context, "com.renmeno.safeservice")
				? new SafeServiceConnector(context) : null;
		gateService = isLgDevice(context) && checkPackage(context, "com.renmeno.gateservice")
				? new GateServiceConnector(context) : null;
	}

	public static boolean isSamsungDevice(Context context) {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isLgDevice(Context context) {
		return "LGE".equalsIgnoreCase(Build.MANUFACTURER) || "LG".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean checkPackage(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Hash of the package's first signature; 0 when the package or its signature is unknown. */
	public static int getSignatureHash(Context context, String pkg) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			if (info.signatures != null && info.signatures.length > 0) return info.signatures[0].hashCode();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	public Context getContext() {
		return context;
	}

	public ComponentName getAdminComponent() {
		return new ComponentName(context, DeviceAdmin.class);
	}

	/** Wipes and locks the device. */
	public APasswordPolicy getDeviceManager() {
		return getPasswordPolicy();
	}

	public boolean isVpnSupported() {
		return safeService != null || gateService != null;
	}

	public synchronized Registry getRegistry() {
		if (sipPhone == null) sipPhone = new SipPhone(context);
		return sipPhone;
	}

	public synchronized Preferences getPreferences() {
		if (security == null) {
			if (safeService != null) {
				security = new MDSamsungSecurity(context, getPasswordPolicy(), edm, safeService);
			} else if (gateService != null) {
				security = new MDLgSecurity(context, getPasswordPolicy(), edm, gateService);
			} else if (romHolder != null) {
				security = new ASecureRomSecurity(context, getPasswordPolicy(), edm, romHolder);
			} else {
				security = new ASecurity(context, getPasswordPolicy(), edm);
			}
		}
		return security;
	}

	public Preferences2 getPreferences2() {
		return fileSystem;
	}

	public AdminRemovalHandler getCredentials() {
		return store;
	}

	public synchronized SettingsStore getSettingsStore() {
		if (settingsStore == null) settingsStore = new WifiNetworkManager(context);
		return settingsStore;
	}

	public synchronized ItemList getItemList() {
		if (contactBook == null) contactBook = new ContactBookProvider(context);
		return contactBook;
	}

	public ConnectionFactory getConnectionFactory() {
		return portForwardFactory;
	}

	public synchronized APasswordPolicy getPasswordPolicy() {
		if (passwordPolicy == null) passwordPolicy = new APasswordPolicy(context, getAdminComponent());
		return passwordPolicy;
	}

	public synchronized ValueStore getValueStore() {
		if (browserEnforcer == null) browserEnforcer = new BrowserEnforcer(context, options);
		return browserEnforcer;
	}

	public Downloader getDownloader() {
		return new HttpClient();
	}

	public XmlParser getXmlParser() {
		return new XmlDocumentParser();
	}

	public synchronized MessageSender getMessageSender() {
		if (installer == null) installer = new AppInstallManager(context, safeService, gateService, romHolder, null);
		return installer;
	}

	public TaskQueue getTaskQueue() {
		return null; // no TaskQueue exists and nothing calls this getter
	}

	public MessageQueue getMessageQueue() {
		return new DeviceHomeManager(context);
	}

	public SmsStore getSmsStore() {
		return null; // no SmsStore exists and nothing calls this getter
	}

	public ItemProvider getItemProvider() {
		return null; // no ItemProvider exists and nothing calls this getter
	}

	public Timer2 getTimer2() {
		return null; // no Timer2 exists and nothing calls this getter
	}

	public Toggles getToggles() {
		return null; // no Toggles exists and nothing calls this getter
	}

	public synchronized BackupManager getBackupManager() {
		if (vpn == null) {
			vpn = safeService != null ? new SamsungVpnController(safeService)
					: gateService != null ? new MDLgVPNController(gateService) : new FileVpnController(context);
		}
		return vpn;
	}

	public DateFormatter getFormatter() {
		return dateFormatter;
	}

	public Crypto getCrypto() {
		return new AesEncryption();
	}

	public Uploader getUploader() {
		return new CipherFileAccess();
	}

	public synchronized Channel getChannel() {
		if (accounts == null) {
			accounts = safeService != null ? new SamsungEmailConfig(context, edm, safeService)
					: gateService != null ? new MDLgEmailConfig(context, gateService) : new ExchangeAccountManager(context, edm);
		}
		return accounts;
	}

	public TaskRunner getTaskRunner() {
		return new com.renmeno.android.lib.common.ACTPushNotification(context, getCredentials());
	}

	public ProfileManager getProfileManager() {
		return new SqliteDatabaseAdapter(context);
	}

	public synchronized ContactStore getContactStore() {
		if (appManager == null) appManager = new AppManager(context);
		return appManager;
	}

	public EventSource getEventSource() {
		return null; // no EventSource exists and nothing calls this getter
	}

	public LifecycleHandler getLifecycleHandler() {
		return null; // no LifecycleHandler exists and nothing calls this getter
	}

	public Stream getStream() {
		return new LocalFileStream();
	}

	public DeviceControl getDeviceControl() {
		return new AMessagingObserver(context);
	}

	public com.renmeno.clientAPI.DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public DoubleFunction getDoubleFunction() {
		return math;
	}
}
