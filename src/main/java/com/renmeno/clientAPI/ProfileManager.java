package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;

/**
 * Loads and saves profile values by name. select, query, getSettings, loadValues and
 * saveValues may throw ApiException.
 */
public interface ProfileManager {

	public void load(String n, int idx, ContactList contents, RowProvider numio) throws ApiException;

	public void loadValues(String n, ObjectBuffer objectBuffer) throws ApiException;

	public void saveValues(String n, ValueWriter container) throws ApiException;

	public Cursor2 query(String n) throws ApiException;

	public Connection getSettings(String n) throws ApiException;
	
	public String quote(String value);
	
	public String getAlias(String profile);

	public ValueWriter getStore();

	public void select(String n) throws ApiException;

}
