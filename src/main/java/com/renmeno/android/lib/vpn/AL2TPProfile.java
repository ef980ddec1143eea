/*
 * Represents an L2TP/IPSec PSK VPN profile. It copies certPath and displayName from a generic
 * Profile and adds its own fields to the parcel after those of AVpnProfile.
 */
package com.renmeno.android.lib.vpn;

import android.os.Parcel;

import com.renmeno.clientAPI.Profile;

public class AL2TPProfile extends AVpnProfile {
   public boolean hasPresharedKey = false;

   public AL2TPProfile() {
      this.certPath = "";
      this.displayName = "";
   }

   public AL2TPProfile(Profile profile) {
      super(profile);
      this.certPath = profile.certPath;
      // hasPresharedKey becomes true only for a non-empty certPath, so both null and an empty
      // string leave it false.
      if (this.certPath != null && this.certPath.length() > 0) {
         this.hasPresharedKey = true;
      }

      this.displayName = profile.displayName;
   }

   @Override
   public final String getType() {
      return "L2TP_IPSEC_PSK";
   }

   @Override
   public final String getTypeLabel() {
      return "L2TP/IPSec PSK";
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      // These three fields follow the base fields and must be read back in the same order;
      // readFromParcel treats any positive int as true.
      dest.writeInt(this.hasPresharedKey ? 1 : 0);
      dest.writeString(this.certPath);
      dest.writeString(this.displayName);
   }

   @Override
   protected final void readFromParcel(Parcel parcel) {
      super.readFromParcel(parcel);
      this.hasPresharedKey = parcel.readInt() > 0;
      this.certPath = parcel.readString();
      this.displayName = parcel.readString();
   }
}
