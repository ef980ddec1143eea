// Stand-in for android.net.sip (gone from the Android API the app is built against): error codes.
package android.net.sip;

public class SipErrorCode {
	public static final int PEER_NOT_REACHABLE = -7;
}
