package com.renmeno.clientAPI;

/**
 * Access point to the client services; each method returns one service object, identified by its
 * return type.
 */
public interface ClientApi {

    Registry getRegistry();

    Preferences getPreferences();

    Preferences2 getPreferences2();

    Credentials getCredentials();

    SettingsStore getSettingsStore();

    ItemList getItemList();

    ConnectionFactory getConnectionFactory();

    PasswordPolicyStore getPasswordPolicy();

    ValueStore getValueStore();

    Downloader getDownloader();

    XmlParser getXmlParser();

    MessageSender getMessageSender();

    TaskQueue getTaskQueue();

    MessageQueue getMessageQueue();

    SmsStore getSmsStore();

    ItemProvider getItemProvider();

    Timer2 getTimer2();

    Toggles getToggles();

    BackupManager getBackupManager();

    DateFormatter getFormatter();

    Crypto getCrypto();

    Uploader getUploader();

    Channel getChannel();

    TaskRunner getTaskRunner();

    ProfileManager getProfileManager();

    ContactStore getContactStore();

    EventSource getEventSource();

    LifecycleHandler getLifecycleHandler();

    Stream getStream();

    DeviceControl getDeviceControl();

    DeviceInfo getDeviceInfo();

    DoubleFunction getDoubleFunction();
}
