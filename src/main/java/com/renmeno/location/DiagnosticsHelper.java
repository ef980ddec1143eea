/*
 * Answers a request for one item of device or app diagnostic data, chosen by a numeric code, and
 * returns it as a string. Most codes read a single DeviceInfo value. Booleans become "1" or "0",
 * screen sizes become "width,height", and app and sensor lists are flattened by the two private
 * formatters. Two codes read the ContactStore, one reads the passed item and one returns
 * diagValue. A code with no answer yields null, whether it is unknown, lacks the object it needs,
 * or its getter throws.
 */
package com.renmeno.location;

import com.renmeno.clientAPI.ContactStore;
import com.renmeno.clientAPI.DeviceInfo;

public final class DiagnosticsHelper {

    /**
     * Returns null in three cases: an unknown code, after a warning; a code whose contactStore or
     * item is null; and a getter that throws, which is logged at debug level.
     */
    public static String getDiagnostic(int diagType,
            final DeviceInfo deviceInfo, final ContactStore contactStore,
            final Contact item, final String diagValue) {
        try {
            switch (diagType) {
                case 10000:
                    return deviceInfo.getSerial();

                case 10001:
                    return deviceInfo.getOsVersion();

                case 10002:
                    return deviceInfo.getProductName();

                case 10003:
                    return deviceInfo.getLocale();

                case 10004:
                    return deviceInfo.getTimeZone();

                case 10005:
                    return deviceInfo.getUptime();

                case 10006:
                    return deviceInfo.getHostname();

                case 10007:
                    return deviceInfo.getKernel();

                case 10008:
                {
                    ScreenSize size = deviceInfo.getScreenSize();
                    // Joins width and height with a comma, so 1080 and 1920 give "1080,1920".
                    return size.width + "," + size.height;
                }

                case 10009:
                {
                    ScreenSize size = deviceInfo.getScreenSizeDp();
                    return size.width + "," + size.height;
                }

                case 10010:
                    return deviceInfo.getUserAgent();

                case 10011:
                    return deviceInfo.getBrand();

                case 10012:
                    return deviceInfo.isRooted() ? "1" : "0";

                case 10014:
                    return String.valueOf(deviceInfo.getSdkVersion());

                case 20001:
                {
                    // Keeps the getter's level when the dBm reading is 0 or when reading it
                    // throws.
                    int level = deviceInfo.getSignalLevel();
                    try {
                        // derive a percentage from the raw signal strength when it is available
                        int dbm = deviceInfo.getSignalDbm();
                        if (dbm != 0) {
                            // Readings are taken as negative dBm, so a positive value is negated
                            // first: 85 is read as -85.
                            if (dbm > 0) {
                                dbm *= -1;
                            }
                            // Maps dBm to a percentage by thresholds: -85 is below -82 but reaches
                            // -87, giving 80; -90 gives 70; anything below -107 gives 20.
                            level = dbm >= -76 ? 100
                                    : dbm >= -82 ? 90
                                    : dbm >= -87 ? 80
                                    : dbm >= -93 ? 70 : dbm >= -98 ? 60 : dbm >= -103 ? 50 : dbm >= -107 ? 40 : 20;
                        }
                    } catch (Exception ignored) {
                    }
                    return String.valueOf(level);
                }

                case 20002:
                    return String.valueOf(deviceInfo.getImei());

                case 20003:
                    return deviceInfo.getFingerprint();

                case 20004:
                    return String.valueOf(deviceInfo.getManufacturer());

                case 20005:
                    return String.valueOf(deviceInfo.getSlotCount());

                case 20006:
                    return String.valueOf(deviceInfo.getSimCount());

                case 20007:
                    return deviceInfo.getModel();

                case 20008:
                    return String.valueOf(deviceInfo.getCoreCount());

                case 20009:
                    return deviceInfo.getRadioVersion();

                // These codes return the constant -1 without querying the device.
                case 20010:
                    return String.valueOf(-1);

                case 20011:
                    return String.valueOf(-1);

                case 20012:
                    return String.valueOf(deviceInfo.getLastBoot());

                case 20013:
                    return String.valueOf(deviceInfo.getBuildTime());

                case 20014:
                    return String.valueOf(-1);

                case 20015:
                    return deviceInfo.getVersion();

                case 20016:
                    return String.valueOf(deviceInfo.getMcc());

                case 20017:
                    return String.valueOf(deviceInfo.getMnc());

                case 20018:
                    // Without an item, this code breaks out of the switch and returns null.
                    if (item != null) {
                        return item.getValue();
                    }
                    break;

                case 20019:
                    // Returns the caller's value unchanged, which may be null.
                    return diagValue;

                case 20020:
                    return String.valueOf(deviceInfo.getCellId());

                case 20021:
                    return String.valueOf(deviceInfo.getLac());

                case 20022:
                    return String.valueOf(deviceInfo.getSignalDbm());

                case 20023:
                    return String.valueOf(deviceInfo.isGpsOn() ? 1 : 0);

                case 20024:
                    return deviceInfo.getDisplayName();

                case 20025:
                    return String.valueOf(deviceInfo.getOrientation());

                case 20026:
                    return String.valueOf(deviceInfo.getDensity());

                case 20027:
                    return String.valueOf(deviceInfo.isCharging() ? 1 : 0);

                case 30000:
                    return formatSensors(deviceInfo.getSensors());

                case 40000:
                    // A null store makes both app-list codes return null, while a null or empty
                    // app array from the store gives an empty string.
                    if (contactStore != null) {
                        return formatApps(contactStore.getRunning());
                    }
                    break;

                case 40001:
                    if (contactStore != null) {
                        return formatApps(contactStore.getAll());
                    }
                    break;

                case 50000:
                    return String.valueOf(deviceInfo.isWifiConnected() ? 1 : 0);

                case 51000:
                    return String.valueOf(deviceInfo.isBluetoothOn() ? 1 : 0);

                case 52000:
                    return String.valueOf(deviceInfo.isNfcOn() ? 1 : 0);

                case 55003:
                    return deviceInfo.getBootTime().toString();

                case 57000:
                    return String.valueOf(deviceInfo.isEmulator() ? 1 : 0);

                case 58000:
                    return String.valueOf(deviceInfo.isDataEnabled() ? 1 : 0);

                case 58001:
                    return String.valueOf(deviceInfo.isRoaming() ? 1 : 0);

                // These codes return "0" without reading the device.
                case 60000:
                    return String.valueOf(0L);

                case 60001:
                    return String.valueOf(0L);

                case 60002:
                    return String.valueOf(0L);

                default:
                    Logger.warning("unknown diagnostic " + diagType);
                    break;
            }
        } catch (Exception ex) {
            Logger.debug("getDiagnosticsRes", ex);
        }
        return null;
    }

    /**
     * Builds "id label" pairs separated by commas, such as "7 Mail,9 Maps"; a null or empty array
     * gives an empty string. A null element throws, and getDiagnostic logs that and returns null.
     */
    private static String formatApps(final AppInfo[] apps) {
        StringBuffer list = new StringBuffer();
        if (apps != null) {
            for (int i = 0; i < apps.length; i++) {
                list.append((apps[i].id))
                        .append(' ')
                        .append((apps[i].label));
                if (i < apps.length - 1) {
                    list.append(',');
                }
            }
        }
        return list.toString();
    }

    /**
     * Writes each sensor as name,value,unit and also separates sensors with commas, so the result
     * is one flat list that must be read back in groups of three fields. Null or empty input gives
     * an empty string.
     */
    private static String formatSensors(final Sensor[] entries) {
        StringBuffer list = new StringBuffer();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                list.append((entries[i].name))
                        .append(',')
                        .append((entries[i].value))
                        .append(',')
                        .append((entries[i].unit));
                if (i < entries.length - 1) {
                    list.append(',');
                }
            }
        }
        return list.toString();
    }
}
