/*
 * Provides the base class for VPN controllers on top of BackupManager. activateProfile and
 * deactivateProfile forward to update and backup, and update takes the password before the
 * username.
 */
package com.renmeno.android.lib.vpn;

import com.renmeno.clientAPI.BackupManager;
import com.renmeno.clientAPI.Profile;
import com.renmeno.error.ApiException;

import java.util.Vector;

public abstract class VpnController implements BackupManager {

   public abstract void setListener(VpnControllerListener listener);

   public abstract Vector getProfiles();

   /** The VPN list's names for update and backup. */
   public void activateProfile(Profile profile, String username, String password) throws ApiException {
      update(profile, password, username);
   }

   public void deactivateProfile(Profile profile) throws ApiException {
      backup(profile);
   }
}
