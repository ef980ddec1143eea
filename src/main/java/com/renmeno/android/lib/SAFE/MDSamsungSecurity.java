/*
 * Applies device restriction settings through the SAFE service held by a SafeServiceConnector.
 * Each setter first records the requested value in a field, then sends it to the service; service
 * failures, including a null service from getService, are logged and wrapped in ApiException.
 * Wi-Fi and Bluetooth policies are sent only while no securityCondition is set or conditionMet is
 * true, and applySecurityConditions replays every recorded value through the same setters. reset
 * wipes the SD card and then the device.
 */
package com.renmeno.android.lib.SAFE;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.renmeno.android.lib.APasswordPolicy;
import com.renmeno.android.lib.ASecurity;
import com.renmeno.android.lib.MotorolaEDM;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

public class MDSamsungSecurity extends ASecurity {

   /**
    * setHidden matches AccountManager accounts against this type, ignoring case.
    */
   private final String exchangeAccountType = "com.android.exchange";
   private SafeServiceConnector safeService;
   /**
    * These flags hold the last value passed to each setter, so applySecurityConditions can send
    * them again.
    */
   private boolean factoryReset, googlePlay, sdCard;
   private boolean usbDebug, usbMassStorage, usbMediaAccess;
   private boolean location, tethering, nonMarketApps;
   private boolean cellularData, settings, emailForward;
   private boolean webBrowser, youtube;

   public MDSamsungSecurity(Context context, APasswordPolicy passwordPolicy,
         MotorolaEDM edm, SafeServiceConnector safeService) {
      super(context, passwordPolicy, edm);
      this.safeService = safeService;
   }

   /**
    * Stores the policy and, when the gate allows, asks the service to enable Wi-Fi for any nonzero
    * policy: policy 0 turns it off, and 1 or 2 turn it on. If the service call throws, the base
    * class handles the policy instead. Policy 2 is always passed to the base class as well.
    */
   @Override
   public final void setLabel(int policy, String password) {
      wifiPolicy = policy;
      if ((securityCondition == null) || conditionMet) {
         try {
            safeService.getService().setWifi(wifiPolicy != 0);
         } catch (Exception e) {
            Logger.fatal("MDSamsungSecurity.setWifi", e);
            super.setLabel(policy, password);
         }
      }

      if (wifiPolicy == 2)
         super.setLabel(policy, password);
   }

   /**
    * lockEnabled is recorded before the call, so the field keeps the new value even when the
    * camera call fails and ApiException is thrown.
    */
   @Override
   public final void setFlagWithName(boolean value, String msg) throws ApiException {
      try {
         lockEnabled = value;
         safeService.getService().setCamera(resolveFlag(value));
      } catch (Exception e) {
         Logger.fatal("setCamera", e);
         throw new ApiException(e);
      }
   }

   /**
    * Uses the same gating as setLabel, but for Bluetooth, and has no base-class fallback on
    * service failure. The signature declares no checked exception, so the ApiException goes out
    * through sneakyThrow. Callers still receive it, and the ApiException catch in
    * applySecurityConditions matches it at runtime.
    */
   @Override
   public final void setTag(int policy, String password) {
      try {
         bluetoothPolicy = policy;
         if ((securityCondition == null) || conditionMet) {
            safeService.getService().setBluetooth(bluetoothPolicy != 0);
         }

         if (bluetoothPolicy == 2)
            super.setTag(policy, password);
      } catch (Exception e) {
         Logger.fatal("setBluetooth", e);
         throw sneakyThrow(new ApiException(e));
      }
   }

   /**
    * The remaining boolean setters share one pattern: store the field first, then send resolveFlag
    * of the value to a single service call, wrapping any failure in ApiException.
    */
   @Override
   public final void setAutoStart(boolean factoryReset) throws ApiException {
      try {
         this.factoryReset = factoryReset;
         safeService.getService().setFactoryReset(resolveFlag(factoryReset));
      } catch (Exception e) {
         Logger.fatal("setFactoryReset", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setVerbose(boolean sdCard) throws ApiException {
      try {
         this.sdCard = sdCard;
         safeService.getService().setSdCard(resolveFlag(sdCard));
      } catch (Exception e) {
         Logger.fatal("setSdcard", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setCompressed(boolean settings) throws ApiException {
      try {
         this.settings = settings;
         safeService.getService().setSettings(resolveFlag(settings));
      } catch (Exception e) {
         Logger.fatal("setSettings", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setSecure(boolean nonMarketApps) throws ApiException {
      try {
         this.nonMarketApps = nonMarketApps;
         safeService.getService().setNonMarketApps(resolveFlag(nonMarketApps));
      } catch (Exception e) {
         Logger.fatal("setNonMarketApps", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setDebug(boolean googlePlay) throws ApiException {
      try {
         this.googlePlay = googlePlay;
         safeService.getService().setGooglePlay(resolveFlag(googlePlay));
      } catch (Exception e) {
         Logger.fatal("setGooglePlay", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setNotify(boolean tethering) throws ApiException {
      try {
         this.tethering = tethering;
         safeService.getService().setTethering(resolveFlag(tethering));
      } catch (Exception e) {
         Logger.fatal("setTethering", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setSilent(boolean cellularData) throws ApiException {
      try {
         this.cellularData = cellularData;
         safeService.getService().setCellularData(resolveFlag(cellularData));
      } catch (Exception e) {
         Logger.fatal("setCellularData", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setLogging(boolean usbDebug) throws ApiException {
      try {
         this.usbDebug = usbDebug;
         safeService.getService().setUsbDebug(resolveFlag(usbDebug));
      } catch (Exception e) {
         Logger.fatal("setUsbDebug", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setCache(boolean usbMassStorage) throws ApiException {
      try {
         this.usbMassStorage = usbMassStorage;
         safeService.getService().setUsbMassStorage(resolveFlag(usbMassStorage));
      } catch (Exception e) {
         Logger.fatal("setUsbMassStorage", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setRoaming(boolean usbMediaAccess) throws ApiException {
      try {
         this.usbMediaAccess = usbMediaAccess;
         safeService.getService().setUsbMediaAccess(resolveFlag(usbMediaAccess));
      } catch (Exception e) {
         Logger.fatal("setUsbMediaAccess", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setWifiOnly(boolean location) throws ApiException {
      try {
         this.location = location;
         safeService.getService().setLocation(resolveFlag(location));
      } catch (Exception e) {
         Logger.fatal("setLocation", e);
         throw new ApiException(e);
      }
   }

   /**
    * Reads the location setting back from the service instead of the location field, so it can
    * differ from the last value sent by setWifiOnly.
    */
   @Override
   public final boolean isReady() throws ApiException {
      try {
         return safeService.getService().getLocation();
      } catch (Exception e) {
         Logger.fatal("getLocation", e);
         throw new ApiException(e);
      }
   }

   /**
    * Sends the setting once per Exchange account on the device, by account name; with no Exchange
    * accounts only the field changes. A failure on one account throws and leaves later accounts
    * unchanged.
    */
   @Override
   public final void setHidden(boolean emailForward) throws ApiException {
      this.emailForward = emailForward;
      for (Account account : AccountManager.get(context).getAccounts()) {
         if (account.type.equalsIgnoreCase(exchangeAccountType)) {
            try {
               safeService.getService().setEmailForward(account.name, resolveFlag(emailForward));
            } catch (Exception e) {
               Logger.fatal("setEmailForward", e);
               throw new ApiException(e);
            }
         }
      }
   }

   @Override
   public final void setLocked(boolean webBrowser) throws ApiException {
      try {
         this.webBrowser = webBrowser;
         safeService.getService().setWebBrowser(resolveFlag(webBrowser));
      } catch (Exception e) {
         Logger.fatal("setWebBrowser", e);
         throw new ApiException(e);
      }
   }

   @Override
   public final void setMuted(boolean youtube) throws ApiException {
      try {
         this.youtube = youtube;
         safeService.getService().setYoutube(resolveFlag(youtube));
      } catch (Exception e) {
         Logger.fatal("setYoutube", e);
         throw new ApiException(e);
      }
   }

   /**
    * Wipes the SD card before requesting the device wipe; if wipeSdCard throws, its ApiException
    * propagates and wipeDevice is never called.
    */
   @Override
   public final void reset() throws ApiException {
      safeService.wipeSdCard();
      try {
         safeService.getService().wipeDevice();
      } catch (Exception e) {
         Logger.fatal("wipe", e);
         throw new ApiException(e);
      }
   }

   /**
    * Sets bit 0x100 on top of whatever the base class returns; for example, a base value of 3
    * gives 0x103.
    */
   @Override
   public final int getPort() {
      return super.getPort() | 0x100;
   }

   /**
    * Runs the base logic and then, if a securityCondition exists, resends every recorded setting,
    * which lets the Wi-Fi and Bluetooth gates be checked again. All calls share one try, so the
    * first ApiException skips the remaining setters and is only logged.
    */
   @Override
   protected final void applySecurityConditions() {
      super.applySecurityConditions();
      if (securityCondition != null) {
         try {
            setLabel(wifiPolicy, null);
            setFlagWithName(lockEnabled, null);
            setTag(bluetoothPolicy, null);
            setAutoStart(factoryReset);
            setVerbose(sdCard);
            setCompressed(settings);
            setSecure(nonMarketApps);
            setDebug(googlePlay);
            setNotify(tethering);
            setSilent(cellularData);
            setLogging(usbDebug);
            setCache(usbMassStorage);
            setRoaming(usbMediaAccess);
            setWifiOnly(location);
            setHidden(emailForward);
            setLocked(webBrowser);
            setMuted(youtube);
         } catch (ApiException ex) {
            Logger.warning("handleSecurityCondition", ex);
         }
      }
   }

   // rethrows a checked exception that the overridden signature does not declare
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
