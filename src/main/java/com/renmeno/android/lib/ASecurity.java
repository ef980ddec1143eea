package com.renmeno.android.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renmeno.android.lib.common.ALocation;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.android.lib.common.MathFunctions;
import com.renmeno.clientAPI.Preferences;
import com.renmeno.clientAPI.TaskItem;
import com.renmeno.location.AppInfo;
import com.renmeno.location.LocationFix;
import com.renmeno.location.Logger;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.error.ApiException;
import com.renmeno.mdc.AppLockActivity;
import com.renmeno.mdc.support.R;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

/** Top level class to control device security settings. */
@SuppressWarnings({
    "squid:S1200", "squid:MethodCyclomaticComplexity", "squid:S134",
    "deprecation" })
public class ASecurity extends BroadcastReceiver implements Preferences,
    TaskItem {

    /** Interval in milliseconds. */
    int checkIntervalMillis = 7000;

    /** Monitoring thread. */
    private ServiceRestrictionsThread monitorThread;

    /** Object that handles platform specific security policies. */
    private APasswordPolicy m_passwordPolicy;
    /** Object that handles monitoring phone communications and taking action. */
    private PhoneStateHandler phoneStateHandler = new PhoneStateHandler(this);

    /** Sound pool holding the SMS alert sound. */
    private SoundPool soundPool;

    /** SMS sound id. */
    private int soundId;

    /** Registers for the state broadcasts and loads the SMS sound. */
    public ASecurity(final Context a_context, final APasswordPolicy a_passwordPolicy, final MotorolaEDM a_motorolaEDM) {
        context = a_context;
        m_passwordPolicy = a_passwordPolicy;
        m_motorolaEDM = a_motorolaEDM;
        // register for broadcasts
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(SECURITY_TIME_ALERT);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Every action added above is handled in onReceive.
        context.registerReceiver(this, filter);
        // One stream at a time. The load completes asynchronously, but soundId is returned right
        // away.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(a_context, R.raw.sms, 1);
    }

    /**
     * Determines whether the airplane mode policy is enabled.
     *
     * @return true if the airplane mode policy is enabled; false otherwise.
     * @throws ApiException
     *             Declared by the policy interface.
     */
    public boolean isAirplanePolicyEnabled() throws ApiException {
        return airplanePolicy;
    }

    @Override
    public final void attach(final LocationFix a_location) {
    }

    @Override
    public final void apply(final TimeLocationCondition a_securityCondition) throws ApiException {
        securityCondition = a_securityCondition;
        // clear existing location proximity alert, if any
        if (location != null) {
            // The previous alert is removed first so that replacing the condition never leaves the
            // old area active.
            location.removeProximityAlert(SECURITY_PROXIMITY_ALERT);
        }
        if (a_securityCondition.hasLocationArea()) {
            // The location provider is created on first use and reused by later calls.
            if (location == null) {
                location = new ALocation(context);
                location.setListener(this);
            }
            location.addProximityAlert(a_securityCondition.locationArea.latitude, a_securityCondition.locationArea.longitude, a_securityCondition.locationArea.radiusMeters, SECURITY_PROXIMITY_ALERT);
            conditionMet =
                a_securityCondition.matchesLocation(location.getLocation(), new MathFunctions());
        } else if (a_securityCondition.hasTimeRange()) {
            // conditionMet is computed first because scheduleSecurityTimer picks the range end or
            // start from it.
            conditionMet = a_securityCondition.matchesTime(new Date());
            scheduleSecurityTimer();
        } else {
            // With neither an area nor a time range the condition is dropped, so every policy
            // applies unconditionally and applySecurityConditions below does nothing.
            securityCondition = null;
        }
        applySecurityConditions();
    }

    @Override
    public final void setOption(final boolean a_wipe,
        final String a_lockPassword) throws ApiException {
        final AdminRemovalHandler removalHandler = new AdminRemovalHandler(context);
        // Wipe is stored as "1" when requested and as null otherwise.
        removalHandler.put("SECURITY_ADMIN_REMOVAL_WIPE", a_wipe ? "1" : null);
        removalHandler.put("SECURITY_ADMIN_REMOVAL_LOCK_PASSWORD", a_lockPassword);
    }

    @Override
    public void onReceive(final Context a_context, final Intent a_intent) {
        final String action = a_intent.getAction();
        // A null condition means no time or location restriction, so policies are enforced on
        // every broadcast.
        final boolean meetsCondition =
            (securityCondition == null || conditionMet);
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            final WifiManager w =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (meetsCondition) {
                // Reacting to the state change undoes a user toggle: turning Wifi on under a lock
                // policy switches it straight back off.
                if (wifiPolicy == BEHAVIOR_LOCK && w.isWifiEnabled()) {
                    w.setWifiEnabled(false);
                    scheduleWifiDisable(wifiPassword);
                } else if (wifiPolicy == BEHAVIOR_UNLOCK && !w.isWifiEnabled()) {
                    w.setWifiEnabled(true);
                }
            }
        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final BluetoothAdapter adapter =
                BluetoothAdapter.getDefaultAdapter();
            if (meetsCondition) {
                if (bluetoothPolicy == BEHAVIOR_LOCK && adapter.isEnabled()) {
                    setBluetoothEnabled(false);
                } else if (bluetoothPolicy == BEHAVIOR_UNLOCK
                    && !adapter.isEnabled()) {
                    setBluetoothEnabled(true);
                }
            }
        } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            if (locationPolicy != BEHAVIOR_NOOP && meetsCondition) {
                new LocationPoller(this).start();
            }
        } else if (action.equals(SECURITY_TIME_ALERT)) {
            try {
                if (securityCondition != null) {
                    // The time is re-evaluated, the policies re-applied and the next alarm set in
                    // that order, since the alarm target depends on the new conditionMet.
                    conditionMet =
                        securityCondition.matchesTime(new Date());
                }
                applySecurityConditions();
                scheduleSecurityTimer();
            } catch (ApiException e) {
                Logger.warning("m_securityCondition.meetsCondition", e);
            }
        } else if (action
                .equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // Defaults to true so that a missing extras bundle, which throws here and is logged,
            // still leads to airplane mode being turned off when it is not allowed.
            boolean airplaneMode = true;
            try {
                airplaneMode =
                    a_intent.getExtras().getBoolean("state", true);
            } catch (Exception e) {
                Logger.warning("ASecurity.onReceive ACTION_AIRPLANE_MODE_CHANGED", e);
            }
            // This branch enforces the airplane policy whether or not the time or location
            // condition is met.
            if (!airplanePolicy && airplaneMode) {
                disableAirplaneMode();
            }
        }
    }

    @Override
    public void setLabel(final int a_policy, final String a_wifiPassword) {
        wifiPolicy = a_policy;
        wifiPassword = a_wifiPassword;
        if (securityCondition == null || conditionMet) {
            final WifiManager w =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiPolicy == BEHAVIOR_LOCK && w.isWifiEnabled()) {
                w.setWifiEnabled(false);
                scheduleWifiDisable(wifiPassword);
            } else if (wifiPolicy == BEHAVIOR_UNLOCK && !w.isWifiEnabled()) {
                w.setWifiEnabled(true);
            }
        }
    }

    /**
     * Sets the lock flag and the password related to it. On Honeycomb and
     * later the flag is handed to the password policy; on older platforms an
     * unlock thread is started when the flag is cleared.
     *
     * @param a_enable
     *            The requested flag value.
     * @param a_password
     *            The password related to the flag.
     * @throws ApiException
     *             Thrown if unable to set the flag.
     */
    @Override
    public void setFlagWithName(final boolean a_enable, final String a_password) throws ApiException {
        lockEnabled = a_enable;
        lockPassword = a_password;
        final boolean meetsCondition =
            (securityCondition == null || conditionMet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The flag allows the camera. Outside the condition window it is allowed, the same
            // rule as resolveFlag. Without a password policy there is no camera switch.
            if (m_passwordPolicy != null) {
                m_passwordPolicy.setCameraDisabled(meetsCondition ? !a_enable : false);
            }
        } else if (unlockThread == null && !lockEnabled) {
            unlockThread = new UnlockThread(this);
            unlockThread.start();
        }
    }

    @Override
    public void setTag(final int a_policy, final String a_password) {
        bluetoothPolicy = a_policy;
        bluetoothPassword = a_password;
        if (securityCondition == null || conditionMet) {
            final BluetoothAdapter adapter =
                BluetoothAdapter.getDefaultAdapter();
            if (bluetoothPolicy == BEHAVIOR_LOCK && adapter.isEnabled()) {
                setBluetoothEnabled(false);
            } else if (bluetoothPolicy == BEHAVIOR_UNLOCK
                && !adapter.isEnabled()) {
                setBluetoothEnabled(true);
            }
        }
    }

    @Override
    public final void setTimeout(final int a_behavior) {
        callState = a_behavior;
        final TelephonyManager telManager =
            (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any non-zero behavior subscribes to call-state changes; 0 unsubscribes.
        if (callState != 0) {
            telManager.listen(phoneStateHandler,
                PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            telManager.listen(phoneStateHandler, PhoneStateListener.LISTEN_NONE);
            // No callbacks arrive after unsubscribing, so the handler is given an idle state
            // directly, with an empty number.
            phoneStateHandler.onCallStateChanged(
                TelephonyManager.CALL_STATE_IDLE, "");
        }
    }

    // This setter and the generic option setters after it always throw.
    @Override
    public void setAutoStart(final boolean a_autoStart) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setVerbose(final boolean a_verboseLogging) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setCompressed(final boolean a_useCompression) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setSecure(final boolean a_useSsl) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setDebug(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setNotify(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setSilent(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setLogging(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setCache(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setRoaming(final boolean a_useRoaming) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setWifiOnly(final boolean a_wifiOnly) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public boolean isReady() throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setHidden(final boolean a_hide) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setLocked(final boolean a_lock) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setMuted(final boolean a_mute) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setHost(final String a_text) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setReadReceipts(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setAutoSync(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setEncrypted(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setBackground(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setCallRecording(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setLocation(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setRate(final int a_value) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setLimit(final int a_value) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setCamera(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setMicrophone(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setSmsLogging(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setInterval(final int a_value) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setPriority(final int a_value) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public void setAutoUpdate(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    public void setAppInstallDisabled(final boolean a_enable) throws ApiException {
        throw new ApiException("unsupported");
    }

    @Override
    public final void setRecurring(final boolean a_meetsConditions) {
        // Stores a condition result computed elsewhere and re-applies every stored policy against
        // it.
        conditionMet = a_meetsConditions;
        applySecurityConditions();
    }

    /** Unlock thread. */
    Thread unlockThread;
    /** Camera instance. */
    Camera camera;
    /** Application context. */
    protected Context context;
    /** If GPS should be turned off, on or noop when meeting conditions. */
    protected int locationPolicy = BEHAVIOR_NOOP;
    /** If Wifi should be turned off, on or noop when meeting conditions. */
    protected int wifiPolicy = BEHAVIOR_NOOP;
    /** The password related to the Wifi policy. */
    String wifiPassword;
    /** The password related to the lock flag. */
    String lockPassword;
    /** If Bluetooth should be turned off, on or noop when meeting conditions. */
    protected int bluetoothPolicy = BEHAVIOR_NOOP;
    /** The password related to the Bluetooth policy. */
    String bluetoothPassword;

    /**
     * location provider for near realtime location lookup for geofence/timechange policies.
     */
    private ALocation location;

    /** Time and location condition for this policy. */
    protected TimeLocationCondition securityCondition;
    /** Whether or not the condition was met. */
    protected boolean conditionMet = false;

    /** Behavior while calls are active; 0 stops listening to call state. */
    int callState;

    /**
     * Only used on Motorola devices.
     */
    private MotorolaEDM m_motorolaEDM;

    /** Whether data roaming should be turned off, on or left unchanged. */
    protected int roamingPolicy = BEHAVIOR_NOOP;

    /** Whether unknown sources should be turned off, on or left unchanged. */
    protected int unknownSourcesPolicy = BEHAVIOR_NOOP;

    /** Whether to allow the Android Debug Bridge. */
    protected boolean adbPolicy = true;

    /** Whether to allow airplane mode. */
    protected boolean airplanePolicy = true;

    /** Whether mobile data should be turned off, on or left unchanged. */
    protected int dataPolicy = BEHAVIOR_NOOP;

    /** Lock flag. */
    protected boolean lockEnabled = true;

    /** Turns the feature off. */
    static final int BEHAVIOR_LOCK = 0;
    /** Leaves the feature unchanged. */
    static final int BEHAVIOR_NOOP = 1;
    /** Turns the feature on. */
    static final int BEHAVIOR_UNLOCK = 2;

    /** Action used internally to time the security policy. */
    private static final String SECURITY_TIME_ALERT =
        "SECURITY_TIME_ALERT";

    /** Action when location changes that meets conditions, used internally. */
    private static final String SECURITY_PROXIMITY_ALERT =
        "SECURITY_PROXIMITY_ALERT";

    /** Handler on the main looper for posted tasks. */
    private Handler handler = new Handler(Looper.getMainLooper());

    /** Applies the security conditions. */
    protected void applySecurityConditions() {
        // Each setter re-checks the condition itself. An ApiException from one setter skips the
        // setters after it, so the order matters.
        if (securityCondition != null) {
            try {
                setLabel(wifiPolicy, wifiPassword);
                setFlagWithName(lockEnabled, lockPassword);
                setTag(bluetoothPolicy, bluetoothPassword);
                setMode(locationPolicy);
                setRetries(roamingPolicy);
                setPort(unknownSourcesPolicy);
                setVibrate(adbPolicy);
                setTracking(airplanePolicy);
                setBufferSize(dataPolicy);

            } catch (final ApiException e) {
                Logger.warning("handleSecurityCondition", e);
            }
        }
    }

    /**
     * Resolves what the actual value for a flag should be.
     *
     * @param a_value
     *            Requested value for the flag.
     * @return true if conditions are not met; the requested value otherwise.
     */
    protected final boolean resolveFlag(final boolean a_value) {
        // A condition that exists but is not met reverts the flag to true; with no condition or a
        // met one the requested value is returned.
        return (securityCondition == null || conditionMet) ? a_value : true;
    }

    /** Posts the Wifi disable task to the main looper. */
    private void scheduleWifiDisable(final String a_wifiPassword) {
        // Posting runs the task on the main thread after the current call returns.
        handler.post(new WifiDisableTask(this, a_wifiPassword));
    }

    /**
     * Turns bluetooth on or off as needed.
     *
     * @param a_turnOn
     *            If Bluetooth should be enabled.
     */
    private void setBluetoothEnabled(final boolean a_turnOn) {
        // Each call starts a new thread; a_turnOn true turns Bluetooth on, false turns it off.
        new BluetoothKillThread(this, "Kill BT", a_turnOn).start();
    }

    /**
     * Tells if an APK has an activity belonging to a system or updated system
     * application.
     *
     * @param a_info
     *            The package to check.
     * @return True if such an activity exists.
     */
    static boolean hasSystemActivity(final PackageInfo a_info) {
        // activities is null unless the PackageInfo was requested with activity details; that case
        // counts as no system activity.
        if (a_info.activities != null) {
            for (int i = 0; i < a_info.activities.length; i++) {
                // Either flag counts, so both a preinstalled package and an update to one match.
                if ((a_info.activities[i].applicationInfo.flags &
                    (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                    ) > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Finds the application in the foreground. */
    final ActivityManager.RunningAppProcessInfo findForegroundProcess() {
        final ActivityManager activityManager =
            (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The first process reported as foreground is returned; null when none is.
        for (final ActivityManager.RunningAppProcessInfo processInfo
            : activityManager.getRunningAppProcesses()) {
            if (processInfo.importance ==
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return processInfo;
            }
        }
        return null;
    }

    /**
     * Gets the flags describing the supported security features.
     *
     * @return The supported feature flags.
     */
    @Override
    public int getPort() {
        // The result is a set of bits. Without a password policy the base is 2199. With one it is
        // 2207 on API 11 to 13 and 2303 otherwise.
        int features = 2199;
        if (m_passwordPolicy != null) {
            features = 2207;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                features = 2303;
            }
        }
        if (CTService.getInstance().supportsBasicRemote()) {
            // Bit 0x200 is clear in all three bases, so this adds 512; for example 2303 becomes
            // 2815.
            features |= 0x200;
        }
        return features;
    }

    /** Schedules the alarm that re-evaluates the time condition. */
    private void scheduleSecurityTimer() {
        // Nothing is scheduled without a time range, for example for location-only conditions.
        if (securityCondition == null || securityCondition.timeRange == null) {
            Logger.info("startSecurityTimer no security conditions");
        } else {
            final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent alertIntent = new Intent(SECURITY_TIME_ALERT);
            // Request code 0 with the same action always gives the same PendingIntent, so each
            // call replaces the previously set alarm instead of adding another.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 0, alertIntent, 0);
            Calendar scheduledCal;
            // While the condition holds, the alarm wakes at the end of the range to lift the
            // policies; otherwise it wakes at the start to apply them.
            if (conditionMet) {
                scheduledCal = securityCondition.timeRange.end;
            } else {
                scheduledCal = securityCondition.timeRange.start;
            }
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // Hours and minutes are compared. A target not later than the current minute moves to
            // tomorrow: at 22:10 or 08:45 with a target of 08:30 the alarm is set for 08:30
            // tomorrow. Seconds and milliseconds keep the current time's values.
            if (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
                >= scheduledCal.get(Calendar.HOUR_OF_DAY) * 60 + scheduledCal.get(Calendar.MINUTE)) {
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
            c.set(Calendar.HOUR_OF_DAY, scheduledCal.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, scheduledCal.get(Calendar.MINUTE));
            alarm.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }

    @Override
    public void setMode(final int a_locationPolicy) {
        locationPolicy = a_locationPolicy;
        // NOOP leaves the location setting untouched; LOCK turns it off and UNLOCK turns it on.
        if ((securityCondition == null || conditionMet) && locationPolicy != BEHAVIOR_NOOP) {
            setLocationMode(locationPolicy == BEHAVIOR_UNLOCK);
        }
    }

    @Override
    public final int getMode() {
        return locationPolicy;
    }

    @SuppressLint("InlinedApi")
    static void setLocationMode(final boolean a_enabled) {
        // Before API 19 the allowed-providers list is written: "gps,network" to enable, an empty
        // string to disable. From 19 the integer location_mode is written instead, 3 to enable and
        // 0 to disable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String providerFlag = "";
            if (a_enabled) {
                providerFlag = LocationManager.GPS_PROVIDER + "," +
                    LocationManager.NETWORK_PROVIDER;
            }
            CTService.getInstance().putSetting("android.provider.Settings$Secure",
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                providerFlag);
        } else {
            CTService.getInstance().putSetting("android.provider.Settings$Secure",
                "location_mode",
                a_enabled ? 3 : 0);
        }
    }

    /**
     * Sets whether or not data should be allowed over roaming connections.
     *
     * @param a_useRoaming
     *            The roaming policy.
     * @throws ApiException
     *             Thrown if unable to set the roaming settings.
     */
    @Override
    public void setRetries(final int a_useRoaming) throws ApiException {
        try {
            roamingPolicy = a_useRoaming;
            // The monitor is started before the setting is written; startMonitor starts at most
            // one thread.
            if ((securityCondition == null || conditionMet) && roamingPolicy != BEHAVIOR_NOOP) {
                startMonitor();
                setSecureSetting(Settings.Secure.DATA_ROAMING, Settings.Global.DATA_ROAMING, roamingPolicy == BEHAVIOR_UNLOCK);
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown wrapped in an ApiException.
            Logger.fatal("setRoaming", e);
            throw new ApiException(e);
        }
    }

    /**
     * Sets whether unknown sources should be allowed.
     *
     * @param a_allow The unknown sources policy.
     * @throws ApiException Thrown if unable to set whether unknown sources are permitted
     */
    @Override
    public void setPort(final int a_allow) throws ApiException {
        try {
            unknownSourcesPolicy = a_allow;
            // Same pattern as roaming: NOOP writes nothing, UNLOCK writes 1 and LOCK writes 0.
            if ((securityCondition == null || conditionMet) && unknownSourcesPolicy != BEHAVIOR_NOOP) {
                startMonitor();
                setSecureSetting("install_non_market_apps", "install_non_market_apps", unknownSourcesPolicy == BEHAVIOR_UNLOCK);
            }
        } catch (Exception e) {
            Logger.fatal("setUnknownSources", e);
            throw new ApiException(e);
        }
    }

    /**
     * Sets whether the Android Debug Bridge (ADB) is allowed; disables it when
     * not allowed.
     *
     * @param a_enable Whether to allow the Android Debug Bridge.
     * @throws ApiException Thrown if unable to set whether the Android Debug Bridge is enabled.
     */
    @Override
    public void setVibrate(final boolean a_enable) throws ApiException {
        try {
            adbPolicy = a_enable;
            // Only disallowing acts; allowing ADB again does not turn it back on.
            if ((securityCondition == null || conditionMet) && !adbPolicy) {
                startMonitor();
                disableAdb();
            }
        } catch (Exception e) {
            Logger.fatal("setRoaming", e);
            throw new ApiException(e);
        }
    }

    /**
     * Disables Android Debug Bridge (ADB).
     */
    static void disableAdb() {
        setSecureSetting(Settings.Secure.ADB_ENABLED, Settings.Global.ADB_ENABLED, false);
    }

    /**
     * Sets whether or not airplane mode should be allowed.
     *
     * @param a_enable Whether airplane mode is allowed.
     * @throws ApiException Thrown if unable to set the airplane mode policy.
     */
    @Override
    public void setTracking(final boolean a_enable) throws ApiException {
        try {
            airplanePolicy = a_enable;
            // Only disallowing acts; airplane mode is never turned on here, and no monitor is
            // started.
            if ((securityCondition == null || conditionMet) && !airplanePolicy) {
                disableAirplaneMode();
            }
        } catch (Exception e) {
            Logger.fatal("setAirplane", e);
            throw new ApiException(e);
        }
    }

    private static void disableAirplaneMode() {
        // Airplane mode is in the System table below API 17 and in the Global table from 17.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CTService.getInstance().putSetting("android.provider.Settings$System",
                Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            CTService.getInstance().putSetting("android.provider.Settings$Global",
                Settings.Global.AIRPLANE_MODE_ON, 0);
        }
    }

    /**
     * Sets the specified setting to be enabled or disabled based on platform version.
     *
     * @param a_secureSetting The name of the security setting
     * @param a_globalSetting The name of the global setting
     * @param a_enable        Whether to enable the setting
     */
    private static void setSecureSetting(final String a_secureSetting,
                                         final String a_globalSetting,
                                         final boolean a_enable) {
        // Below API 17 the Secure table is written, otherwise the Global table; the value is
        // always 1 or 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CTService.getInstance().putSetting("android.provider.Settings$Secure",
                a_secureSetting,
                a_enable ? 1 : 0);
        } else {
            CTService.getInstance().putSetting("android.provider.Settings$Global",
                a_globalSetting,
                a_enable ? 1 : 0);
        }
    }

    /**
     * Reads whether the specified setting is set to 1, from the secure settings
     * before API 17 and from the global settings otherwise.
     *
     * @param a_secureSetting The name of the security setting
     * @param a_globalSetting The name of the global setting
     * @return true if the setting is enabled or could not be read.
     */
    boolean isSettingEnabled(final String a_secureSetting,
                                     final String a_globalSetting) {
        // Any failure leaves true, so an unreadable setting counts as enabled. Below API 17 a
        // missing setting reads as 0 and gives false. From 17 the two-argument getInt throws for a
        // missing setting, which also yields true.
        boolean enabled = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                enabled = Settings.Secure.getInt(context.getContentResolver(), a_secureSetting, 0) == 1;
            } else {
                // Settings.Global is looked up by reflection for older SDKs
                final Method getIntMethod = Class.forName("android.provider.Settings$Global")
                    .getMethod("getInt", ContentResolver.class, String.class);
                enabled = ((Integer) getIntMethod.invoke(null, context.getContentResolver(), a_globalSetting))
                    .intValue() == 1;
            }
        } catch (Exception e) {
            // keep the default
        }
        return enabled;
    }

    /**
     * Specifies whether or not mobile data is enabled.
     *
     * @param a_allow The mobile data policy.
     */
    @Override
    public final void setBufferSize(final int a_allow) {
        dataPolicy = a_allow;
        // A no-op policy leaves mobile data untouched.
        if ((securityCondition == null || conditionMet) && dataPolicy != BEHAVIOR_NOOP) {
            startMonitor();
            boolean enabled = false;
            if (dataPolicy == BEHAVIOR_UNLOCK) {
                enabled = true;
            }
            try {
                final ConnectivityManager dataManager =
                    (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // setMobileDataEnabled is looked up reflectively and made accessible. If it is
                // absent or the call fails, the ITelephony route below is tried. A failure there
                // too leaves data unchanged and raises no error.
                final Method dataMtd =
                    ConnectivityManager.class.getDeclaredMethod(
                        "setMobileDataEnabled", Boolean.TYPE);
                dataMtd.setAccessible(true);
                dataMtd.invoke(dataManager, enabled);
            } catch (final Exception e) {
                // Fall back to the ITelephony interface.
                try {
                    final TelephonyManager telephonyService =
                        (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    final Method getITelephonyMethod =
                        Class.forName(telephonyService.getClass().getName())
                            .getDeclaredMethod("getITelephony");
                    getITelephonyMethod.setAccessible(true);
                    final Object iTelephonyStub =
                        getITelephonyMethod.invoke(telephonyService);
                    final Class<?> iTelephonyClass =
                        Class.forName(iTelephonyStub.getClass().getName());
                    Method changeDataConnState;
                    // The telephony route has separate methods for enabling and disabling.
                    if (enabled) {
                        changeDataConnState =
                            iTelephonyClass
                                .getDeclaredMethod("enableDataConnectivity");
                    } else {
                        changeDataConnState =
                            iTelephonyClass
                                .getDeclaredMethod("disableDataConnectivity");
                    }
                    changeDataConnState.setAccessible(true);
                    changeDataConnState.invoke(iTelephonyStub);
                } catch (final Exception e1) {
                    // ignored
                }
            }
        }
    }

    @Override
    public final void setUser(final String a_oldPassword) throws ApiException {
        if (m_passwordPolicy != null) {
            // A null old password skips verification; a mismatch throws before the device is
            // locked.
            if (a_oldPassword != null &&
                !m_passwordPolicy.matches(a_oldPassword)) {
                throw new ApiException("set password failed");
            }
            m_passwordPolicy.lockDevice();
        } else {
            ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("keyguard").reenableKeyguard();
        }
    }

    @Override
    public void reset() throws ApiException {
        try {
            // A failed SD card wipe is logged and does not stop the device wipe.
            if (m_motorolaEDM != null && m_motorolaEDM.isReady()) {
                m_motorolaEDM.wipeSdCard();
            }
        } catch (ApiException e) {
            Logger.warning("m_motorolaEDM.wipeSDCard", e);
        }
        if (m_passwordPolicy != null) {
            m_passwordPolicy.wipeDevice();
        } else {
            // Without a password policy this throws, though the SD card wipe may already have run.
            throw new ApiException("platform does not support wipe");
        }
    }

    @Override
    public final void setWindow(final int a_flag, final int a_volumePercentage, final int a_duration) {
        Uri tone = null;
        // Set the sound
        switch (a_flag) {
        // 1 selects the alarm tone, 2 the notification tone and 3 the preloaded pool sound. Any
        // other value, or a missing default tone, falls back to the ringtone.
        case 1:
            tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            break;
        case 2:
            tone =
                RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            // Plays once at full volume and returns without waiting or looping.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
            return;
        default:
            break;
        }
        if (tone == null) {
            tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        try {
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, tone);
            // Set the volume
            final float mediaVolume =
                ((float) (((AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE))
                    .getStreamMaxVolume(AudioManager.STREAM_ALARM))
                * a_volumePercentage) / 5.0f;
            // mediaVolume is the alarm stream's maximum times a_volumePercentage divided by 5; a
            // maximum of 7 and a value of 5 gives 7.0.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(mediaVolume, mediaVolume);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Blocks the calling thread for a_duration seconds while the tone loops, then stops
            // it.
            Thread.sleep(a_duration * 1000);
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void lockApp(final AppInfo a_app, final String a_message) {
        final Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_PASSWORD_STR", a_message);
        bundle.putString("BUNDLE_LOCK_APP_ID", a_app.appId);
        final Intent intent = new Intent(context, AppLockActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, which is also required when
        // starting an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
            Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private synchronized void startMonitor() {
        // Synchronized with stopMonitor, so concurrent setters start at most one thread.
        if (monitorThread == null) {
            monitorThread = new ServiceRestrictionsThread(this);
            monitorThread.start();
        }
    }

    final synchronized void stopMonitor() {
        // Only drops the reference, so the next startMonitor creates a new thread.
        monitorThread = null;
    }

}
