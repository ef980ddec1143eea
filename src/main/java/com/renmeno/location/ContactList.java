package com.renmeno.location;

/**
 * A doubly linked list of any objects, null included. Its iterators walk it from the head and can
 * remove the element they last returned.
 */
public class ContactList {
	Node first, last;
	int size;

	static final class Node {
		Object value;
		Node prev, next;

		Node(Object value) {
			this.value = value;
		}
	}

	public ContactList() {
	}

	public ContactList(ContactList copy) {
		for (Node n = copy.first; n != null; n = n.next)
			add(n.value);
	}

	public void add(Object o) {
		Node n = new Node(o);
		n.prev = last;
		if (last == null)
			first = n;
		else
			last.next = n;
		last = n;
		size++;
	}

	public int size() {
		return size;
	}

	public void clear() {
		first = last = null;
		size = 0;
	}

	public RecordIterator iterator() {
		return new RecordIterator(this, null);
	}

	public RecordIterator elements() {
		return iterator();
	}

	public RecordIterator resetIterator() {
		return iterator();
	}

	/**
	 * An iterator standing on the first element: getValue() returns it (null when the list is
	 * empty) and remove() removes it.
	 */
	public RecordIterator getFirst() {
		return new RecordIterator(this, first);
	}

	/** Does nothing if n was already removed. */
	void unlink(Node n) {
		if (n.prev == null && first != n)
			return;
		if (n.prev == null)
			first = n.next;
		else
			n.prev.next = n.next;
		if (n.next == null)
			last = n.prev;
		else
			n.next.prev = n.prev;
		n.prev = n.next = null;
		size--;
	}
}
