// Stand-in for android.net.sip (gone from the Android API the app is built against): a SIP failure.
package android.net.sip;

public class SipException extends Exception {
	public SipException(String message) {
		super(message);
	}
}
