/*
 * Holds weak references to items, so being in the bag does not keep an item alive; every method is
 * synchronized on the bag. Items are matched by identity, and add allows duplicates. Remove,
 * contains and size each drop references whose target has been collected while they walk the list.
 */
package com.ss.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings("WeakerAccess")
public class WeakBag<T> {
    private LinkedList<WeakReference<T>> list = new LinkedList<>();

    public synchronized boolean add(T t) {
        return list.add(new WeakReference<>(t));
    }

    public synchronized boolean remove(T t) {
        boolean result = false;

        Iterator<WeakReference<T>> i = list.iterator();
        while (i.hasNext()) {
            WeakReference<T> ref = i.next();
            // A null item never matches, because a reference to null counts as cleared and is
            // dropped; every matching copy is removed.
            if (ref != null && ref.get() != null) {
                if (ref.get() == t) {
                    i.remove();
                    result = true;
                }
            } else
                i.remove();
        }
        return result;

    }

    @SuppressWarnings("unused")
    public synchronized boolean contains(T t) {
        Iterator<WeakReference<T>> i = list.iterator();
        while (i.hasNext()) {
            WeakReference<T> ref = i.next();
            if (ref != null && ref.get() != null) {
                if (ref.get() == t)
                    return true;
            } else
                i.remove();
        }
        return false;
    }

    public synchronized int size() {
        Iterator<WeakReference<T>> i = list.iterator();
        while (i.hasNext()) {
            WeakReference<T> ref = i.next();
            if (ref == null || ref.get() == null)
                i.remove();
        }
        // Counts only after pruning, so the result is the number of live entries at this moment.
        return list.size();
    }
}
