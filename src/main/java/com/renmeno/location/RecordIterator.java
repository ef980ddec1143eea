package com.renmeno.location;

/**
 * Cursor over a ContactList. next() returns null at the end; getValue() and current() return the
 * element last returned (or stood on), and remove() removes it from the list.
 */
public class RecordIterator {
	private final ContactList list;
	private ContactList.Node current;
	private ContactList.Node following;

	RecordIterator(ContactList list, ContactList.Node start) {
		this.list = list;
		current = start;
		following = start == null ? list.first : start.next;
	}

	public boolean hasNext() {
		return following != null;
	}

	public Object next() {
		if (following == null)
			return null;
		current = following;
		following = following.next;
		return current.value;
	}

	public Object getValue() {
		return current == null ? null : current.value;
	}

	public Object current() {
		return getValue();
	}

	public void remove() {
		if (current != null)
			list.unlink(current);
	}
}
