// Stand-in for the binder stub of the remote-control helper app: the helper's service returns a
// subclass from onBind; asInterface gives CTService the interface of a binder in this process.
package com.renmeno.android;

import android.os.Binder;
import android.os.IBinder;

public abstract class CTServiceStub extends Binder implements ICTService {

	public CTServiceStub() {
		attachInterface(this, ICTService.class.getName());
	}

	public static ICTService asInterface(IBinder binder) {
		return binder == null ? null : (ICTService) binder.queryLocalInterface(ICTService.class.getName());
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}
