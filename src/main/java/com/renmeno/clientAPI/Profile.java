package com.renmeno.clientAPI;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so changing the fields breaks reading objects
 * serialized earlier.
 */
public class Profile implements Serializable {

	public String title;
	public String host;
	public int port;
	public String username;
	public String password;
	public String certPath;
	public String displayName;
	public boolean secure;	
	public boolean active = false;
}
