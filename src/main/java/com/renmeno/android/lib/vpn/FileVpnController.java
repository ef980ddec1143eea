/*
 * Keeps VPN profiles as serialized files in the app's private storage, indexed in memory by title,
 * and connects or disconnects them by binding to the device's VPN service. find creates and saves
 * a new profile, restore deletes one, update starts a connection and backup ends one. Connecting
 * and disconnecting each go through a ServiceConnection that does the work once bound. Results
 * come back as vpn.connectivity broadcasts to VpnStateReceiver, which updates currentProfile and
 * informs the listener.
 */
package com.renmeno.android.lib.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import com.renmeno.clientAPI.Profile;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public final class FileVpnController extends VpnController {

   Context context;
   /**
    * Maps each title to its AVpnProfile; titles are the random ids from assignId and also name the
    * files.
    */
   HashMap profiles = new HashMap();
   VpnControllerListener listener;
   /**
    * The profile being connected; cleared when the bind fails or an error broadcast arrives.
    */
   AVpnProfile currentProfile;

   public FileVpnController(Context context) {
      this.context = context;
      loadProfiles();
      context.registerReceiver(new VpnStateReceiver(this), new IntentFilter("vpn.connectivity"));
   }

   @Override
   public final Vector getProfiles() {
      // Returns a new Vector, so changes to it by callers leave the map untouched.
      return new Vector(profiles.values());
   }

   @Override
   public final void setListener(VpnControllerListener vpnControllerListener) {
      this.listener = vpnControllerListener;
   }

   @Override
   public final Profile find(Profile profile) throws ApiException {
      AVpnProfile avpnProfile = null;
      // port selects the type: 1 builds PPTP and 2 builds L2TP. Any other value is rejected before
      // an id is assigned or a file is written.
      if (profile.port == 1) {
         avpnProfile = new APPTPProfile(profile);
      } else if (profile.port == 2) {
         avpnProfile = new AL2TPProfile(profile);
      } else {
         Logger.error("AVpnController.addProfile invalid type " + profile.port);
         throw new ApiException("invalid VPN profile type " + profile.port);
      }

      // The id must be assigned before saving because it becomes the file name.
      assignId(avpnProfile);
      saveProfile(avpnProfile);
      this.profiles.put(avpnProfile.title, avpnProfile);
      return avpnProfile;
   }

   @Override
   public final void restore(Profile profile) throws ApiException {
      AVpnProfile avpnProfile = (AVpnProfile) this.profiles.get(profile.title);
      if (avpnProfile == null) {
         throw new ApiException("invalid VPN profile");
      } else {
         // An unknown title throws without touching storage; a known one has its file deleted and
         // then its map entry removed.
         context.deleteFile(fileNameOf(avpnProfile));
         this.profiles.remove(avpnProfile.title);
      }
   }

   @Override
   public final void update(Profile profile, String password, String username) {
      // The profile is saved again only when the password changed; for example, a null stored
      // password and a new one cause a save. The cast requires an AVpnProfile.
      if (profile.password == null || !profile.password.equals(password)) {
         profile.password = password;
         saveProfile((AVpnProfile) profile);
      }

      AVpnProfile avpnProfile = currentProfile = (AVpnProfile) profile;
      // The profile is marked active before binding; if the bind fails it is reset, currentProfile
      // is cleared and the listener gets error 1000.
      currentProfile.active = true;
      // The service is started as well as bound, so it runs independently of this binding.
      Intent intent = vpnServiceIntent();
      if (intent != null) {
         context.startService(intent);
      }
      if (!bindVpnService(new VpnConnectConnection(this, avpnProfile, password, username))) {
         if (currentProfile != null) {
            currentProfile.active = false;
            currentProfile = null;
         }
         if (listener != null) {
            listener.onError(1000);
         }
      }
   }

   @Override
   public final void backup(Profile profile) {
      // A disconnect goes through the same bind path, and a failed bind is only logged.
      bindVpnService(new VpnDisconnectConnection(this, (AVpnProfile) profile));
   }

   @Override
   public final int count() {
      return 1;
   }

   private void loadProfiles() {
      String[] fileNames = this.context.getFilesDir().list();
      if (fileNames != null) {
         int i;
         for (i = 0; i < fileNames.length; ++i) {
            // Every name containing .vpn is read. An unreadable file makes loadProfile return
            // null, so reading its title throws and the catch skips that file.
            if (fileNames[i].contains(".vpn")) {
               try {
                  AVpnProfile avpnProfile = loadProfile(fileNames[i]);
                  this.profiles.put(avpnProfile.title, avpnProfile);
               } catch (Exception e) {
                  // ignore
               }
            }
         }
      }

   }

   private void saveProfile(AVpnProfile profile) {
      OutputStream outputStream = null;
      ObjectOutputStream objectOutputStream = null;

      try {
         // MODE_PRIVATE replaces any existing file for the same title.
         outputStream = this.context.openFileOutput(fileNameOf(profile), Context.MODE_PRIVATE);
         objectOutputStream = new ObjectOutputStream(outputStream);
         objectOutputStream.writeObject(profile);
      } catch (Exception e) {
         Logger.warning("AVpnController.saveToFile", e);
      } finally {
         try {
            // Closing the object stream also closes the file stream beneath it, so only one close
            // is needed.
            if (objectOutputStream != null) {
               objectOutputStream.close();
            } else if (outputStream != null) {
               outputStream.close();
            }
         } catch (IOException ioe) {
            // ignore
         }

      }

   }

   private AVpnProfile loadProfile(String filename) {
      AVpnProfile result;
      FileInputStream fileInputStream = null;
      ObjectInputStream objectInputStream = null;

      try {
         fileInputStream = this.context.openFileInput(filename);
         objectInputStream = new ObjectInputStream(fileInputStream);
         // A stored object that is not an AVpnProfile fails the cast and also yields null.
         result = (AVpnProfile) objectInputStream.readObject();
      } catch (Exception e) {
         result = null;
         Logger.warning("AVpnController.saveToFile", e);
      } finally {
         try {
            if (objectInputStream != null) {
               objectInputStream.close();
            } else if (fileInputStream != null) {
               fileInputStream.close();
            }
         } catch (IOException ioe) {
            // ignore
         }

      }

      return result;
   }

   private void assignId(AVpnProfile profile) {
      String id;
      do {
         // The id is the decimal string of the absolute bit pattern of a random double, drawn
         // again until no loaded profile already uses it.
         id = String.valueOf(Math.abs(Double.doubleToLongBits(Math.random())));
      } while (this.profiles.containsKey(id));

      profile.title = id;
   }

   private static String fileNameOf(AVpnProfile profile) {
      return profile.title + ".vpn";
   }

   /**
    * Service intents must name a package (API 21 on): the package of the device's VPN service, or
    * null without one.
    */
   private Intent vpnServiceIntent() {
      Intent intent = new Intent("android.net.vpn.SERVICE");
      ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
      // The package of the best-matching service is set on the intent, which makes the bind
      // explicit.
      return service == null ? null : intent.setPackage(service.serviceInfo.packageName);
   }

   private boolean bindVpnService(ServiceConnection serviceConnection) {
      boolean result = false;
      Intent intent = vpnServiceIntent();
      // Both a missing service and a refused bind return false. With flags 0 the bind does not
      // create the service, which is why update starts it first.
      if (intent == null || !context.bindService(intent, serviceConnection, 0)) {
         Logger.error("bindVpnService failed");
      } else {
         Logger.info("bindVpnService successeeded");
         result = true;
      }

      return result;
   }
}
