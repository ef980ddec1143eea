// Stand-in for the Samsung safe helper's e-mail account description (see SafeService).
package com.renmeno.safeservice;

public class CTSafeEmailConfig {
	public long id;
	public int type;
	public String emailAddress, displayName, userName, domain, serverHost, password;
	public boolean useSsl;
}
