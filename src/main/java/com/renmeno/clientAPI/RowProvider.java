package com.renmeno.clientAPI;

import com.renmeno.location.ContactList;

/**
 * Supplies one row, as a ContactList, by index.
 */
public interface RowProvider {
	
	ContactList getRow(int n);
	
}
