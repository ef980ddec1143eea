/*
 * A queue of objects kept in a ContactList: peek reads the value of the first record, and poll and
 * pop remove that record and return its value.
 */
package com.renmeno.location;

public class ObjectQueue {
    private ContactList queue;

    public ObjectQueue() {
        queue = new ContactList();
    }

    public void add(Object o) {
        queue.add(o);
    }

    public Object peek() {
        return queue.getFirst().getValue();
    }

    /**
     * The value is read from the record after the record has been removed from the list.
     */
    public Object poll() {
        RecordIterator head = queue.getFirst();
        head.remove();
        return head.getValue();
    }

    public Object pop() {
        return poll();
    }

    /**
     * Removes only the first element equal to o, compared with o.equals, so o must not be null.
     */
    public void remove(Object o) {
        RecordIterator it = queue.iterator();
        while (it.hasNext()) {
            if (o.equals(it.next())) {
                it.remove();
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
