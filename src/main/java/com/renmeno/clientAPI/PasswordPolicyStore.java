package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;

/**
 * Loads, saves and resets the PasswordPolicy and exposes its main settings.
 */
public interface PasswordPolicyStore {

	public int getMinLength();
	
	public boolean isComplex();
	
	public boolean isEncrypted();
	
	public PasswordPolicy getPolicy() throws ApiException;
	
	void load() throws ApiException;

	public void save(PasswordPolicy policy) throws ApiException;
	
	public void reset() throws ApiException;
	
	boolean matches(String hash) throws ApiException;

	
}
