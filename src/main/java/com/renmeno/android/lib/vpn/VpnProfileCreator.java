package com.renmeno.android.lib.vpn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a profile from the parcel AVpnProfile.writeToParcel writes: type, 0, then the fields.
 */
final class VpnProfileCreator implements Parcelable.Creator {

   @Override
   public final Object createFromParcel(Parcel parcel) {
      AVpnProfile profile = "PPTP".equals(parcel.readString()) ? new APPTPProfile() : new AL2TPProfile();
      parcel.readInt();
      profile.readFromParcel(parcel);
      return profile;
   }

   @Override
   public final Object[] newArray(int size) {
      return new AVpnProfile[size];
   }
}
