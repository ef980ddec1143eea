package com.renmeno.clientAPI;

/**
 * Access point to the client services; each method returns one service object, identified by its
 * return type.
 */
public interface ClientApi {

    Registry getRegistry();

    Preferences getNotifier();

    Preferences2 getAccountSettings();

    Credentials getSession();

    SettingsStore getSettingsStore();

    ItemList getCallLogs();

    ConnectionFactory getConnectionFactory();

    PasswordPolicyStore getPasswordPolicy();

    ValueStore getValueStore();

    Downloader getTimer();

    XmlParser getCredentials();

    MessageSender getMessageSender();

    TaskQueue getDeviceInfo();

    MessageQueue getMessageQueue();

    SmsStore getSmsReader();

    ItemProvider getItemList();

    Timer2 getCellInfo();

    Toggles getCallHandler();

    BackupManager getBackups();

    DateFormatter getFormatter();

    Crypto getRegistryListener();

    Uploader getPreferences();

    Channel getPolicy();

    TaskRunner getStatusSink();

    ProfileManager getProfiles();

    ContactStore getCallHistory();

    EventSource getContactStore();

    LifecycleHandler getFeatures();

    Stream getTimeSource();

    DeviceControl getDeviceControl();

    DeviceInfo getLogger();

    DoubleFunction getTasks();
}
