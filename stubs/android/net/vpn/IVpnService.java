// Stand-in for the binder interface of the device's legacy VPN service (intent action
// "android.net.vpn.SERVICE", gone from current Android): the calls FileVpnController makes on it.
// The service reports progress by the broadcast "vpn.connectivity" ("connection_state" or "err").
package android.net.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVpnService extends IInterface {

	boolean connect(Parcelable profile, String username, String password) throws RemoteException;

	void disconnect() throws RemoteException;

	/** The service side extends this; asInterface gives the interface of a binder in this process. */
	abstract class Stub extends Binder implements IVpnService {

		public Stub() {
			attachInterface(this, IVpnService.class.getName());
		}

		public static IVpnService asInterface(IBinder binder) {
			return binder == null ? null : (IVpnService) binder.queryLocalInterface(IVpnService.class.getName());
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
