package com.renmeno.contacts;

/**
 * Synchronized queue for messages to be sent out.
 */
final class SyncQueue extends com.renmeno.location.ObjectQueue {
	/**
	 * Every access is synchronized because sendMessage callers add while the transport thread
	 * peeks, pops and clears.
	 */
	SyncQueue() {
	}

	/** @param newElement, new element to add. */
	@Override
	public final synchronized void add(Object newElement) {
		super.add(newElement);
	}

	/** @return first element of queue w/o removing it. */
	@Override
	public final synchronized Object peek() {
		return super.peek();
	}

	/** @return first element of queue thread safe. */
	@Override
	public final synchronized Object poll() {
		return super.poll();
	}

	/** @return removes and returns first element in queue. */
	@Override
	public final synchronized Object pop() {
		return super.pop();
	}

	/** @param object cannot be removed from a queue arbitrarily. */
	@Override
	public final synchronized void remove(Object object) {
		super.remove(Integer.valueOf(0));
	}

	/** removes all elements in the queue. */
	@Override
	public final synchronized void clear() {
		super.clear();
	}

	/** @return size of queue. */
	@Override
	public final synchronized int size() {
		return super.size();
	}
}
