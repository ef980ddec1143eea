// Stand-in for android.net.sip (gone from the Android API the app is built against): a SIP
// account, sip:user@domain.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
	private final String userName;
	private final String domain;
	private String password;

	private SipProfile(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getUriString() {
		return "sip:" + userName + "@" + domain;
	}

	public String getUserName() {
		return userName;
	}

	public static class Builder {
		private final SipProfile profile;

		public Builder(String username, String serverDomain) throws ParseException {
			if (username == null || serverDomain == null) {
				throw new ParseException("sip:" + username + "@" + serverDomain, 0);
			}
			profile = new SipProfile(username, serverDomain);
		}

		public Builder setPassword(String password) {
			profile.password = password;
			return this;
		}

		public SipProfile build() {
			return profile;
		}
	}
}
