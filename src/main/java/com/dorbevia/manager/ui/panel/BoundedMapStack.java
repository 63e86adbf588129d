/*
 * Keeps up to ten recent Marker values in last-in-first-out order in a fixed array. Once full,
 * each push discards the oldest entry instead of growing.
 */
package com.dorbevia.manager.ui.panel;

import com.dorbevia.manager.model.Marker;

/**
 * Stack of at most 10 maps. Slots 0 to size - 1 are filled, and the newest item is at
 * items[size - 1].
 */
public class BoundedMapStack {
    private int capacity = 10; // Maximum capacity of the stack
    private Marker[] items = new Marker[capacity];
    private int size = 0;

    public void clear() {
        size = 0;
        // A fresh array drops every held reference, not just the count.
        items = new Marker[capacity];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns null when the stack is empty.
     */
    public Marker pop() {
        if (isEmpty()) {
            return null;
        }
        Marker item = items[size - 1];
        // Clearing the slot releases the popped reference so the array does not keep it alive.
        items[size - 1] = null;
        size--;

        return item;
    }

    public void push(Marker item) {
        // When the stack is full, an 11th push shifts everything left and drops the oldest item,
        // so size stays at 10.
        if (size >= capacity) {
            // Remove the oldest item
            for (int i = 0; i < capacity - 1; i++) {
                items[i] = items[i + 1];
            }
            // The newest item always goes to the last slot, which pop reads next.
            items[capacity - 1] = item;
        } else {
            items[size] = item;
            size++;
        }
    }
}
