// Stand-in for the custom secure ROM's system service "renmeno" (android.net.CommunitakeManager),
// which only exists on that ROM. It keeps the policy state it is given and reports it back; a test
// registers one with setSystemService("renmeno", ...).
package android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunitakeManager {
	private final int apiVersion;
	public final Map<String, Object> settings = new HashMap<String, Object>();
	public final Map<String, List> permissionPolicies = new HashMap<String, List>();
	public List defaultPermissionPolicy;
	private String globalPassword;
	private int appInstallState;
	private int usbState;

	public CommunitakeManager(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public int getApiVersion() {
		return apiVersion;
	}

	private void set(String name, Object value) {
		settings.put(name, value);
	}

	public void setConferenceAudibleReminderInterval(int ms) { set("conferenceReminderInterval", ms); }
	public void setConferenceAudibleReminderPolicy(boolean on) { set("conferenceReminder", on); }
	public void setMicAudibleReminder(boolean on) { set("micReminder", on); }
	public void initializeBeepingThread() { set("beeping", true); }
	public void setMicWhitelist(List<String> packages) { set("micWhitelist", new ArrayList<String>(packages)); }
	public void setMicStatus(boolean on) { set("mic", on); }
	public void setMicRequiresUserApproval(boolean on) { set("micApproval", on); }
	public void setMicSingleUser(boolean on) { set("micSingleUser", on); }
	public void userApprovedMic(boolean approved) { set("micApproved", approved); }
	public void setWifiEnabled(boolean on) { set("wifi", on); }
	public void setBluetoothEnabled(boolean on) { set("bluetooth", on); }
	public void setSmsEnabled(boolean on) { set("sms", on); }
	public void setSmsTypePolicy(int type, int policy) { set("smsType" + type, policy); }
	public void setMobileEnabled(boolean on) { set("mobile", on); }
	public void setVoiceEnabled(boolean on) { set("voice", on); }
	public void setConferenceCallsPolicy(int policy) { set("conferenceCalls", policy); }
	public void setUsbConnectionTypeStatus(int type, boolean on) { set("usbType" + type, on); }
	public void userApprovedUsbConnection(boolean approved) { set("usbApproved", approved); }

	public void setGlobalPassword(String password) { globalPassword = password; }
	public String getGlobalPassword() { return globalPassword; }
	public void setAppInstallState(int state) { appInstallState = state; }
	public int getApplicationInstallState() { return appInstallState; }
	public void setUsbState(int state) { usbState = state; }
	public int getUsbState() { return usbState; }

	public boolean dynPermSetPolicy(String pkg, List permissions) {
		permissionPolicies.put(pkg, permissions);
		return true;
	}

	public boolean dynPermSetDefaultPolicy(List permissions) {
		defaultPermissionPolicy = permissions;
		return true;
	}

	public boolean dynPermRemovePolicy(String pkg) {
		return permissionPolicies.remove(pkg) != null;
	}
}
