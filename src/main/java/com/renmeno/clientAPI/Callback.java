package com.renmeno.clientAPI;

/**
 * Single no-argument callback registered through ItemList.addCallback.
 */
public interface Callback {
	
	public void onChange();

}
