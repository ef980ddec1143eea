package com.renmeno.android.lib.vpn;

import com.renmeno.clientAPI.BackupManager;

import java.util.Vector;

public abstract class VpnController implements BackupManager {

   public abstract void setListener(VpnControllerListener listener);

   public abstract Vector getProfiles();
}
