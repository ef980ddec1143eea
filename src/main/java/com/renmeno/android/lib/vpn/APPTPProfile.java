/*
 * Represents a PPTP VPN profile whose only field beyond the base is the secure flag; the flag is
 * copied from a Profile and parceled as an int after the fields of AVpnProfile.
 */
package com.renmeno.android.lib.vpn;

import android.os.Parcel;

import com.renmeno.clientAPI.Profile;

public class APPTPProfile extends AVpnProfile {
    public APPTPProfile() {
    }

    public APPTPProfile(Profile profile) {
        super(profile);
        this.secure = profile.secure;
    }

    @Override
    public final String getType() {
        return "PPTP";
    }

    @Override
    public final String getTypeLabel() {
        return "PPTP";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as 1 or 0; readFromParcel takes any positive value as true.
        dest.writeInt(this.secure ? 1 : 0);
    }

    @Override
    protected final void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        this.secure = parcel.readInt() > 0;
    }
}
