/*
 * Device information built with true passed to DeviceInfo, reporting the telephony network type as
 * a described string and wrapping any failure in ApiException.
 */
package com.renmeno.android.lib;

import android.content.Context;

import com.renmeno.android.lib.common.DeviceInfo;
import com.renmeno.error.ApiException;

public final class MobileNetworkInfo extends DeviceInfo {
	public MobileNetworkInfo(Context context) {
		super(context, true);
	}

	@Override
	public final String getNetworkType() throws ApiException {
		try {
			return describeNetworkType(telephonyManager.getNetworkType());
		} catch (Exception e) {
			throw new ApiException(e);
		}
	}
}
