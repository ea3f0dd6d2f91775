/*
 * Wraps an ArrayDeque as a FIFO queue in which only offer keeps the size within capacity, by
 * dropping the oldest element before inserting. Every other Queue method passes straight through
 * to the deque, so add and addAll append without that check. Removal, inspection and iteration
 * follow ArrayDeque rules; for example, null elements are rejected with a NullPointerException.
 */
package com.bravovio.webview;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

/**
 * Small limited sized queue
 */
public class BoundedQueue<E> implements Queue<E> {

    /**
     * Applies only in offer. A capacity of zero or less still lets offer hold one element, since
     * the poll happens before each insert.
     */
    private int capacity;
    private Queue<E> queue = new ArrayDeque<E>();

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E element) {
        // Does not evict, so after add the size can be larger than capacity.
        return queue.add(element);
    }

    @Override
    public boolean addAll(Collection collection) {
        return queue.addAll(collection);
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean contains(Object object) {
        return queue.contains(object);
    }

    @Override
    public boolean containsAll(Collection collection) {
        return queue.containsAll(collection);
    }

    @Override
    public E element() {
        return queue.element();
    }

    @Override
    public boolean isEmpty() {
        return queue.size() == 0;
    }

    @Override
    public Iterator iterator() {
        return queue.iterator();
    }

    @Override
    public boolean offer(E element) {
        // Capacity 3 holding [a, b, c]: offer(d) polls a, leaving [b, c, d]. If add had already
        // pushed the size past capacity, offer removes only one element per call.
        if (queue.size() >= capacity) {
            queue.poll();
        }
        // Returns the deque's result, which is true for any non-null element. The eviction means a
        // full queue never refuses an offer.
        return queue.offer(element);
    }

    @Override
    public E peek() {
        return queue.peek();
    }

    @Override
    public E poll() {
        return queue.poll();
    }

    @Override
    public E remove() {
        return queue.remove();
    }

    @Override
    public boolean remove(Object object) {
        return queue.remove(object);
    }

    @Override
    public boolean removeAll(Collection collection) {
        return queue.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        return queue.retainAll(collection);
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public Object[] toArray() {
        return queue.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return queue.toArray(array);
    }

}
