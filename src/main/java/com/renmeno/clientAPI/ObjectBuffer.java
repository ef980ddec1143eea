package com.renmeno.clientAPI;

import com.renmeno.location.ContactList;
import com.renmeno.location.RecordIterator;

public final class ObjectBuffer {
	
	private ContactList items;
	
	public ObjectBuffer() {
		items = new ContactList();
	}
	
	public final void add(Object o) {
		items.add(o);
	}
	
	/**
	 * Returns null rather than an empty array when nothing was added, so callers must check for
	 * null.
	 */
	public final Object[] toArray() {
		Object[] result;
		
		if (items.size() > 0) {
			result = new Object[items.size()];
			RecordIterator iterator = items.iterator();
			int n = 0;
			while (iterator.hasNext()) {
				result[n] = iterator.next();
				n++;
			}
		}
		else
			result = null;
		
		return result;
	}

}
