/*
 * Maps keys to objects and holds at most 30 of them: table keeps the pairs and order keeps the
 * keys from least to most recently used. put and get move a key to the tail, and a new key first
 * evicts keys at the head from table until there is room. Both structures must change together,
 * since size reads the queue.
 */
package com.renmeno.sync;

import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ObjectQueue;

import java.util.Enumeration;

/**
 * Кэш ограниченного размера: при переполнении вытесняются давно не использованные ключи
 */
public final class LruCache {
	private int capacity = 30;
	private CellKeyMap table = new CellKeyMap(capacity);
	private ObjectQueue order = new ObjectQueue();
	
	public final void put(Object key, Object object) {
		// An existing key has its position refreshed and its object replaced.
		if(table.containsKey(key)) {
			get(key);
			table.put(key, object);
		} else {
			while(order.size() >= capacity) {
				Object oldest = order.poll();
				if(oldest != null) {
					table.remove(oldest);
				}
			}
			order.add(key);
			table.put(key, object);
		}
	}
	
	public final Object get(Object key) {
		Object value = null;
		if(table.containsKey(key)) {
			// Removing and then re-adding the key moves it to the most recently used end.
			order.remove(key);
			order.add(key);
			value = table.get(key);
		}
		return value;
	}

	public final void remove(Object key) {
		if(table.containsKey(key)) {
			order.remove(key);
			table.remove(key);
		}
	}

	public final void clear() {
		table.clear();
		order.clear();
	}
	
	public final int size() {
		return order.size();
	}
	
	public final Enumeration keys() {
		return table.keys();
	}
}
