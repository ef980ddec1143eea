/*
 * Serializes every access to one object queue by holding this wrapper's monitor, so worker threads
 * can enqueue messages while another thread checks and dequeues.
 */
package com.renmeno.sync;

import com.renmeno.location.ObjectQueue;

final class MessageQueue {
    private ObjectQueue queue = new ObjectQueue();

    public synchronized void enqueue(ManagedMessage message) {
        queue.add(message);
    }

    public synchronized boolean isEmpty() {
        return queue.size() == 0;
    }

    public synchronized ManagedMessage dequeue() {
        return (ManagedMessage)queue.poll();
    }

}
