package com.renmeno.contacts;

/**
 * Timestamp for conversation
 */
final class TimestampEntry {
	/** date of the latest message */
	public java.util.Date lastSeen;

	/** set when a message older than the latest one arrived */
	public boolean unread;

	/**
	 * Default constructor.
	 */
	TimestampEntry() {
		// A new entry starts with no out-of-order arrival flagged.
		this.unread = false;
	}
}
