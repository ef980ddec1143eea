package com.renmeno.clientAPI;

/**
 * Plain record for one setting, passed to SettingsStore.
 */
public final class SettingsEntry {

	public int id;
	public String value;
	public String name;
	public boolean enabled;
	public boolean hidden;
	public int priority;

}
