/*
 * Starts and binds the SAFE service on construction and exposes it through getService, which
 * blocks until the bind callback arrives. Most other methods call one service method and turn any
 * failure into a logged ApiException. The exceptions are registerAdmin, which logs and swallows
 * failures, and startDiskEncryption, which retries on a background thread.
 */
package com.renmeno.android.lib.SAFE;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.renmeno.android.lib.AppInstallManager;
import com.renmeno.android.lib.common.CTService;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.mdc.MDService;
import com.renmeno.safeservice.SafeService;

public final class SafeServiceConnector {

   /**
    * SafeServiceConnection writes these fields; bound is true only if bindService accepted the
    * request.
    */
   boolean connected = false;
   private boolean bound;
   SafeService service;
   private Context context;
   private ServiceConnection connection;

   public SafeServiceConnector(Context cntxt) {
      context = cntxt;
      connection = new SafeServiceConnection(this);

      try {
         Intent intent = new Intent("com.renmeno.safeservice.ICTSafeService").setPackage("com.renmeno.safeservice");
         // startService returns null when no matching service exists. In that case no binding is
         // made, connected stays false and getService returns null at once.
         if (context.startService(intent) != null) {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
         }
      } catch (final Exception e) {
         Logger.fatal("connectCtService " + e.getMessage() + " " + e.toString());
      }
   }

   /**
    * Registers the app as admin, then starts a silent install through MDService when CTService
    * reports no connection; errors are only logged.
    */
   public void registerAdmin(String appName) {
      try {
         getService().registerAdmin(appName);

         if (!CTService.getInstance().isConnected()) {
            MDService.silentInstall(context, new AppInstallManager(context, this, null, null, null));
         }

      } catch (Exception e) {
         Logger.fatal("registerAdmin", e);
      }
   }

   // while bound and not connected, blocks until the SAFE service connection reports a state change
   public SafeService getService() {
      // Waits at most once. Whichever callback arrives wakes it, and the method then returns
      // service as it stands: null after a disconnect or when never bound.
      synchronized (this) {
         if (bound && !connected)
            try {
               wait();
            } catch (InterruptedException e) {
            }
      }
      return service;
   }

   public boolean installApplication(String apkPath) throws ApiException {
      try {
         return getService().installApplication(apkPath, false);
      } catch (Exception e) {
         Logger.warning("installApplication", e);
         throw new ApiException(e);
      }
   }

   public boolean uninstallApplication(String packageName) throws ApiException {
      try {
         return getService().uninstallApplication(packageName);
      } catch (Exception e) {
         Logger.warning("uninstallApplication", e);
         throw new ApiException(e);
      }
   }

   /**
    * Returns at once while the thread keeps retrying setDiskEncryption(true) on the service.
    * setDiskEncryption below instead calls encryptDisk once and reports failure to the caller.
    */
   public void startDiskEncryption() {
      new DiskEncryptionThread(this, "SAFE setDiskEncryption").start();
   }

   public void setDiskEncryption() throws ApiException {
      try {
         getService().encryptDisk();
      } catch (Exception e) {
         Logger.warning("setDiskEncryption", e);
         throw new ApiException(e);
      }
   }

   public void wipeSdCard() throws ApiException {
      try {
         getService().wipeSdCard();
      } catch (Exception e) {
         Logger.warning("wipeSD", e);
         throw new ApiException(e);
      }
   }

}
