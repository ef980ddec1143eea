package com.renmeno.location;

/**
 * Every operation delegates to the head, tail or size of a ContactList.
 */
public class ObjectQueue {
    private ContactList queue;

    public ObjectQueue() {
        queue = new ContactList();
    }

    public void add(Object o) {
        queue.add(o);
    }

    public Object peek() {
        return queue.head().value();
    }

    public Object poll() {
        RecordIterator head = queue.head();
        head.remove();
        return head.value();
    }

    public Object pop() {
        return poll();
    }

    /**
     * At most one element is removed, since the loop stops after the first removal. o must not be
     * null.
     */
    public void remove(Object o) {
        RecordIterator head = queue.head();
        while (head.hasNext()) {
            if (o.equals(head.value())) {
                head = (head.next() == null) ? queue.tail() : head;
                head.remove();
                break;
            }
        }
    }

    public void clear() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }
}
