// Stand-in for android.net.sip (gone from the Android API the app is built against): registration
// reports of an opened profile.
package android.net.sip;

public interface SipRegistrationListener {
	void onRegistering(String localProfileUri);

	void onRegistrationDone(String localProfileUri, long expiryTime);

	void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
