/*
 * Base class for VPN profiles built from a generic Profile; it adds a second username and password
 * and defines the shared parcel layout. writeToParcel begins with the type string and an int 0,
 * but readFromParcel starts at host. Those first two values are left to whatever reads the parcel
 * before it, such as the CREATOR.
 */
package com.renmeno.android.lib.vpn;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmeno.clientAPI.Profile;

import java.io.Serializable;

public abstract class AVpnProfile extends Profile implements Parcelable, Serializable {
   public String username2 = null;
   public String password2 = null;

   public static final Parcelable.Creator CREATOR = new VpnProfileCreator();

   public AVpnProfile() {
   }

   /**
    * port is copied unchanged; FileVpnController uses it to choose the subclass, 1 for PPTP and 2
    * for L2TP.
    */
   public AVpnProfile(Profile profile) {
      this.port = profile.port;
      this.host = profile.host;
      this.username = profile.username;
      this.password = profile.password;
   }

   public abstract String getType();

   public abstract String getTypeLabel();

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The type comes first so that a reader can tell the subclass before the common fields. In
      // both methods password2 comes before password.
      dest.writeString(this.getType());
      dest.writeInt(0);
      dest.writeString(this.host);
      dest.writeString(this.title);
      dest.writeString(this.username);
      dest.writeString(this.username2);
      dest.writeString(this.password2);
      dest.writeString(this.password);
   }

   protected void readFromParcel(Parcel parcel) {
      this.host = parcel.readString();
      this.title = parcel.readString();
      this.username = parcel.readString();
      this.username2 = parcel.readString();
      this.password2 = parcel.readString();
      this.password = parcel.readString();
   }
}
