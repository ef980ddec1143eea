package com.renmeno.clientAPI;

import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;

/**
 * Receives changes to the current cell, its properties and its neighbor sets.
 */
public interface CellInfoListener {

	void onCellChanged(CellInfo info);
	
	void onPropertiesChanged(ContactList properties, CellKeyMap neighbors);
	
	void onNeighborsChanged(CellInfoSet set, CellKeyMap neighbors);

}
