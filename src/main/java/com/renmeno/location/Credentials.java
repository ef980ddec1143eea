package com.renmeno.location;

/**
 * A mail account. type 2 is a Google account, 4 an Exchange account.
 */
public class Credentials {
	public String name, id, emailAddress, accountId, serverHost, userName, accountName, domain, password,
			displayName;
	public int type;
	public boolean useSsl;
}
