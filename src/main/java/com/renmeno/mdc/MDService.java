package com.renmeno.mdc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;

import com.renmeno.android.lib.AdminRemovalHandler;
import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.android.lib.DeviceController;
import com.renmeno.android.lib.PlatformFactory;
import com.renmeno.android.lib.common.AppManager;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.android.lib.common.LocalFileStream;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.support.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Long-running service holding process-wide statics: server message handler, enterprise manager
 * and task monitor. It returns START_STICKY and schedules its own restart on destroy.
 */
public class MDService extends Service {
    private ApkInstallTask installer;

    private Handler handler = new Handler();

    private String version = "1.X.X";

    private com.renmeno.clientAPI.Options connector;

    /**
     * Written in initialize under the MDService.class lock and read through getters that do not
     * take that lock. volatile makes the writes visible to those readers.
     */
    private static volatile com.renmeno.android.lib.PlatformFactory enterpriseManager;
    static volatile com.renmeno.sync.ServerMessageHandler manager;
    private static volatile com.renmeno.android.lib.common.AppManager taskMonitor;

    static volatile MDService instance;
    private static CTActivity activity;

    boolean enterpriseSdk = false;
    boolean lgMdm = false;

    @SuppressLint("NewApi")
    private void initialize(final boolean force) {
        synchronized (MDService.class) {
            if (manager == null) {
                this.connector = new DeviceController(this, this.getApplicationContext());

                final PackageManager pm = this.getApplicationContext()
                        .getPackageManager();
                try {
                    final PackageInfo packageInfo = pm.getPackageInfo(this
                            .getApplicationContext().getPackageName(), 0);
                    this.version = packageInfo.versionName;
                } catch (final NameNotFoundException e) {
                }

                new XmlDocumentParser();
                Document config = null;
                Document texts = null;
                // If either raw XML resource fails to parse, the process exits with -1.
                try {
                    InputStream is = this.getResources().openRawResource(
                            R.raw.config);
                    if (is != null) {
                        config = XmlDocumentParser.parseStream(is);
                    }
                    is = this.getResources().openRawResource(R.raw.texts);
                    if (is != null) {
                        texts = XmlDocumentParser.parseStream(is);
                    }
                } catch (final Exception e) {
                    Logger.fatal("error parsing xml files", e);
                    System.exit(-1);
                }
                try {
                    MDService.enterpriseManager = new com.renmeno.android.lib.PlatformFactory(
                            this.getApplicationContext(), this.connector);
                    final ApplicationInfo appInfo = this.getPackageManager()
                            .getApplicationInfo(this.getPackageName(),
                                    PackageManager.GET_META_DATA);
                    // True for apps on the system image and for updates to them.
                    final boolean isSystemApp = (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0;
                    MDService.manager = new com.renmeno.sync.ServerMessageHandler(
                            this.connector, MDService.enterpriseManager, config,
                            texts, this.version, this.getResources().getString(
                            R.string.title), isSystemApp);

                    // load the pin code file
                    try {
                        // The fixed path is tried first, then the data directory. The first line
                        // goes to setRemoteAddress, and any read failure is ignored.
                        String filename = "/data/internal_Storage/Gsd/pincode.txt";
                        if (!new File(filename).exists()) {
                            filename = new AdminRemovalHandler(this).getDataDir() + "/pincode.txt";
                            final LocalFileStream is = new LocalFileStream();
                            is.open(filename, "r");
                            final String pin = is.readTextLine();
                            MDService.manager.setRemoteAddress(pin);
                            is.close();
                        } else {
                            final LocalFileStream is = new LocalFileStream();
                            is.open(filename, "r");
                            final String pin = is.readTextLine();
                            MDService.manager.setRemoteAddress(pin);
                            is.close();
                        }
                    } catch (final Exception e) {
                        // File doesn't exist, bummer but not fatal
                    }

                    // Boolean.parseBoolean yields true only for "true", ignoring case. Any other
                    // text gives false.
                    final boolean restoreUUID = Boolean
                            .parseBoolean(this.getResources().getString(
                                    R.string.force_run_after_restart));

                    // A forced restart with no UUID and the resource flag off stops the service
                    // and exits the process instead of starting the manager.
                    if (force && !MDService.manager.hasUuid() && !restoreUUID) {
                        this.stopService(new Intent(this
                                .getApplicationContext(), MDService.class));
                        System.exit(0);
                    } else {
                        // The manager starts before the CTService download check. The download is
                        // skipped when the Samsung enterprise SDK or LG MDM was detected, when
                        // CTService is connected, or when the platform signature hash equals the
                        // listed constant.
                        MDService.manager.start();
                        // download CTService
                        if (!this.enterpriseSdk && !this.lgMdm
                                && !CTService.getInstance().isConnected()
                                && (PlatformFactory.getSignatureHash(this,
                                "android") != -1726779735)) {
                            final AdminRemovalHandler prefStore = new AdminRemovalHandler(this);
                            final boolean serv404 = prefStore
                                    .getBoolean("SERVICE_DOWNLOAD_404_STORAGE");
                            // A stored SERVICE_DOWNLOAD_404_STORAGE flag suppresses the download
                            // unless force is set.
                            if (!serv404 || force) {
                                // The same lock is already held here, which Java allows because
                                // monitors are reentrant. startSafeInstall takes that lock too.
                                synchronized (MDService.class) {
                                    String downloadFilePath;
                                    try {
                                        downloadFilePath = new AdminRemovalHandler(this)
                                                .getStoragePath("ctservice.apk");
                                    } catch (final ApiException e) {
                                        // Falls back to the external storage root when AdminRemovalHandler
                                        // cannot give a path.
                                        downloadFilePath = Environment
                                                .getExternalStorageDirectory()
                                                .getPath()
                                                + "/ctservice.apk";
                                    }

                                    // The installer is created once per service instance and
                                    // reused. Later calls only relaunch the install activity.
                                    if (this.installer == null) {
                                        final Intent pending = new Intent(
                                                "com.renmeno.mdc.CTServiceInstallActivity");
                                        pending.putExtra("type", 1000);
                                        this.installer = new ApkInstallTask(this,
                                                this, "com.renmeno.remotecontrolservice", pending,
                                                downloadFilePath);
                                    }

                                    final Intent install = new Intent();
                                    install.setClass(this,
                                            CTServiceInstallActivity.class);
                                    // NEW_TASK is required to start an activity from a service
                                    // context.
                                    install.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                            .putExtra("BROADCAST_FILE_PATH",
                                                    downloadFilePath);
                                    this.startActivity(install);
                                }
                            }
                        }
                        // Started whenever the manager starts, whether or not the download branch
                        // ran.
                        this.startService(new Intent(this,
                                MDExtraService.class));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    Logger.fatal("init error", e);
                    System.exit(-1);
                }

                // From API 19, if this app is the default SMS app, a change is requested to the
                // first launcher app holding WRITE_SMS. That app must not be this package or
                // contain "com.android", and only one request is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if ((Telephony.Sms.getDefaultSmsPackage(this) != null)
                            && (this.getPackageName() != null)) {
                        if (Telephony.Sms.getDefaultSmsPackage(this).equals(
                                this.getPackageName())) {
                            final PackageManager manager = this
                                    .getPackageManager();
                            final Intent i = new Intent(Intent.ACTION_MAIN, null);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            final List<ResolveInfo> infos = manager
                                    .queryIntentActivities(i, 0);
                            for (final ResolveInfo info : infos) {
                                final String packageName = info.activityInfo.packageName;
                                if (manager.checkPermission(
                                        Manifest.permission.WRITE_SMS,
                                        packageName) == PackageManager.PERMISSION_GRANTED) {
                                    if (packageName.equals(this
                                            .getPackageName())
                                            || packageName
                                            .contains("com.android")) {
                                        continue;
                                    } else {
                                        final Intent intent = new Intent(
                                                Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(
                                                Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                                packageName);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        this.startActivity(intent);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // instance and taskMonitor are replaced on every start command, not just the first.
        instance = this;
        taskMonitor = new AppManager(this);
        boolean forceRun = false;
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                forceRun = extras.getBoolean("RUN_AFTER_RESTART", false);
            }
        }
        if (PlatformFactory.isSamsungDevice(this)) {
            try {
                // Vendor APIs are reached through reflection, so devices without them only hit the
                // swallowed exception and the flag stays false.
                final Object sem = this.getSystemService("enterprise_policy");
                if (sem != null) {
                    final Method getVersionMethod = sem.getClass().getMethod(
                            "getEnterpriseSdkVer");
                    final Object sdkver = getVersionMethod.invoke(sem);
                    final Method getOrdinal = sdkver.getClass().getMethod(
                            "ordinal");
                    final Integer ordinal = (Integer) getOrdinal.invoke(sdkver);
                    // Set when the ordinal of getEnterpriseSdkVer is 3 or more.
                    if (ordinal >= 3) {
                        this.enterpriseSdk = true;
                    }
                }
            } catch (final Exception e) {
            }
        } else if (PlatformFactory.isLgDevice(this)) {
            try {
                final Class<?> cls = Class
                        .forName("com.lge.mdm.LGMDMManager");
                if (cls != null) {
                    final Method method = cls.getMethod("getInstance");
                    final Object manager = method.invoke(null);
                    if (manager != null) {
                        this.lgMdm = true;
                    }
                }
            } catch (final Exception e) {
            }
        }
        // When the matching helper package is missing, the install flow starts and initialize is
        // not called on this start command.
        if (this.enterpriseSdk
                && !PlatformFactory.checkPackage(this,
                "com.renmeno.safeservice")) {
            this.startSafeInstall(
                    "market://details?id=com.renmeno.safeservice",
                    "CTSafeService", R.string.install_extra,
                    "com.renmeno.safeservice");
        } else if (this.lgMdm
                && !PlatformFactory.checkPackage(this,
                "com.renmeno.gateservice")) {
            this.startSafeInstall(
                    "market://details?id=com.renmeno.gateservice",
                    "CTGateService", R.string.install_extra_gate,
                    "com.renmeno.gateservice");
        } else {
            this.initialize(forceRun);
        }
        // After a kill the system may restart the service with a null intent. forceRun then stays
        // false.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public final void notifyUser(final String msg) {
        try {
            // The handler was created with the service on the main thread, so the toast runnable
            // runs there.
            this.handler.post(new ServiceToastRunnable(this, msg));
        } catch (final Exception e) {
            Logger.warning("MDService.notifyUser " + e.toString() + " "
                    + e.getMessage(), e);
        }
    }

    private void startSafeInstall(final String marketUrl,
                                  final String downloadServerName, final int titleResId,
                                  final String pkgName) {
        // Same lock as initialize, so the installer field is not set by both at once.
        synchronized (MDService.class) {
            String downloadFilePath;
            try {
                final AdminRemovalHandler prefStore = new AdminRemovalHandler(this);
                downloadFilePath = prefStore.getStoragePath("service.apk");
            } catch (final ApiException e) {
                downloadFilePath = Environment.getExternalStorageDirectory()
                        .getPath()
                        + "/service.apk";
            }

            if (this.installer == null) {
                final Intent pending = new Intent(
                        "com.renmeno.mdc.SafeInstallActivity");
                pending.putExtra("type", 1000);
                this.installer = new ApkInstallTask(this, this, pkgName, pending,
                        downloadFilePath);
            }

            final Intent install = new Intent();
            install.setClass(this, SafeInstallActivity.class);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    .putExtra("PARAM_FILE_PATH", downloadFilePath)
                    .putExtra("PARAM_MARKET_URL", marketUrl)
                    .putExtra("PARAM_DOWNLOAD_SERVER_NAME", downloadServerName)
                    .putExtra("PARAM_TITLE_RES_ID", titleResId);
            this.startActivity(install);
        }
    }

    /**
     * Returns at once; the download runs on its own thread.
     */
    public static void silentInstall(final Context context,
                                     final AppInstallManager installManager) {
        final DownloadThread t = new DownloadThread(
                "silentInstallCTService", context, installManager);
        t.start();
    }

    /**
     * Continues the start that onStartCommand held back until the vendor helper service was
     * installed.
     */
    static void handleServiceInstalled(final MDService service) {
        service.initialize(false);
    }

    public static void setActivity(final CTActivity activity) {
        MDService.activity = activity;
    }

    public static synchronized MDService getInstance() {
        return instance;
    }

    public final synchronized com.renmeno.sync.ServerMessageHandler getManager() {
        return manager;
    }

    /**
     * The hub, as the communicator screens use it (container, calls, SIP client).
     */
    public final com.renmeno.sync.ServerMessageHandler getCommunicator() {
        return manager;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getTopActivityPackage() {
        // Stays empty when the task monitor throws ApiException.
        String topPackage = "";
        try {
            topPackage = MDService.taskMonitor.getTopApp().packageName;
        } catch (final ApiException e) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("getTopActivityPkg", e);
            }
        }

        return topPackage;
    }

    public static com.renmeno.android.lib.PlatformFactory getEnterpriseManager() {
        return MDService.enterpriseManager;
    }

    /**
     * Short-lived helper. It puts itself and MDService into the foreground under one notification
     * id, then stops itself.
     */
    public static class MDExtraService extends Service {
        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }

        @SuppressLint("InlinedApi")
        @Override
        public int onStartCommand(final Intent intent, final int flags,
                                  final int startId) {
            try {
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setSmallIcon(R.drawable.notification_icon).setContentTitle(
                        this.getResources().getString(
                                R.string.app_name));

                final Intent notificationIntent = new Intent(this,
                        MDActivity.class);
                final PendingIntent contentIntent = PendingIntent
                        .getActivity(this, 0, notificationIntent, 0);

                mBuilder.setContentIntent(contentIntent);
                this.startForeground(267977571, mBuilder.build());
                // Uses MDService.getInstance, which onStartCommand set before initialize started
                // this service. Any exception is logged.
                final MDService service = MDService.getInstance();
                // put the main service in the foreground with the same notification
                {
                    final NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(service);
                    mBuilder2.setSmallIcon(R.drawable.notification_icon).setContentTitle(
                            service.getResources().getString(
                                    R.string.app_name));

                    final Intent notificationIntent2 = new Intent(service,
                            MDActivity.class);
                    final PendingIntent contentIntent2 = PendingIntent
                            .getActivity(service, 0, notificationIntent2, 0);

                    mBuilder2.setContentIntent(contentIntent2);
                    service.startForeground(267977571,
                            mBuilder2.build());
                }
                this.stopSelf();
            } catch (final Exception e) {
                Logger.error("MDExtraService.onStartCommand", e);
            }
            // Not recreated after a kill, since it stops itself anyway.
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removes this service's notification. MDService keeps its own foreground state.
            this.stopForeground(true);
        }
    }

    /**
     * Schedules a restart 10000 ms after destruction: now plus 10000 ms in RTC wall time. RTC does
     * not wake a sleeping device; the alarm fires after wake-up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // restart service after 10 second

        final Intent restartService = new Intent(this, MDService.class);
        final PendingIntent intent = PendingIntent.getService(this, 0,
                restartService, 0);
        final AlarmManager mgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MILLISECOND, 10000);
        mgr.set(AlarmManager.RTC, cal.getTimeInMillis(), intent);
    }
}
