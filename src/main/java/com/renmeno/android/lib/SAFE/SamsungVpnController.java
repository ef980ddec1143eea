/*
 * Adds and removes VPN profiles through the SAFE service. find creates a profile according to
 * profile.port and records the string the service returns in profile.title. restore deletes by
 * that title, so it needs a profile that went through find.
 */
package com.renmeno.android.lib.SAFE;

import android.os.RemoteException;

import com.renmeno.clientAPI.BackupManager;
import com.renmeno.clientAPI.Profile;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;

/**
 * This class is responsible to manage VPN profile on the phone.
 * 
 */
public final class SamsungVpnController implements BackupManager {

   private SafeServiceConnector connector;

   public SamsungVpnController(SafeServiceConnector mConnector) {
      connector = mConnector;
   }

   /*
    * Method to add the profile
    */
   @Override
   public Profile find(Profile profile) throws ApiException {
      try {
         String title;
         // Port 2 uses the full add call with only host, username and displayName set, and port 1
         // uses the basic call with host, username and secure; any other port is rejected.
         if (profile.port == 2) {
            title = connector.getService().addVpnProfile(profile.host, profile.username,
                  profile.displayName,
                  null,
                  null,
                  null,
                  true, null, null);
         } else if (profile.port == 1) {
            title = connector.getService().addBasicVpnProfile(
                  profile.host, profile.username, profile.secure, null, null);
         } else {
            throw new ApiException("VPN type not supported " + profile.port);
         }
         // A null result from the service means the add failed.
         if (title == null)
            throw new ApiException("safe add vpn failed");
         profile.title = title;

         return profile;
      } catch (RemoteException e) {
         e.printStackTrace();
         Logger.fatal("AVpnControllerSamsung.addProfile", e);
         throw new ApiException(e);
      }
   }

   /*
    * Method to delete the profile
    */
   @Override
   public void restore(Profile profile) throws ApiException {

      try {
         connector.getService().deleteVpnProfile(profile.title);
      } catch (RemoteException e) {
         e.printStackTrace();
         Logger.fatal("AVpnControllerSamsung.deleteProfile", e);
         throw new ApiException(e);
      }

   }

   @Override
   public void backup(Profile profile) {
   }

   @Override
   public void update(Profile newProfile, String name, String value) {
   }

   @Override
   public int count() {
      return 1;
   }
}
