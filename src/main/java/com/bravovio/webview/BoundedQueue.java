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
     * Only offer() enforces capacity. add() and addAll() grow without limit.
     */
    private int capacity;
    private Queue<E> queue = new ArrayDeque<E>();

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E paramE) {
        return queue.add(paramE);
    }

    @Override
    public boolean addAll(Collection paramCollection) {
        return queue.addAll(paramCollection);
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean contains(Object paramObject) {
        return queue.contains(paramObject);
    }

    @Override
    public boolean containsAll(Collection paramCollection) {
        return queue.containsAll(paramCollection);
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
    public boolean offer(E paramE) {
        // At capacity the head is evicted first. For example, capacity 3 holding a, b, c, then
        // offer(d), leaves b, c, d. A capacity of 0 or less still keeps one element. ArrayDeque
        // rejects null.
        if (queue.size() >= capacity) {
            queue.poll();
        }
        return queue.offer(paramE);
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
    public boolean remove(Object paramObject) {
        return queue.remove(paramObject);
    }

    @Override
    public boolean removeAll(Collection paramCollection) {
        return queue.removeAll(paramCollection);
    }

    @Override
    public boolean retainAll(Collection paramCollection) {
        return queue.retainAll(paramCollection);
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
    public <T> T[] toArray(T[] paramArrayOfT) {
        return queue.toArray(paramArrayOfT);
    }

}
