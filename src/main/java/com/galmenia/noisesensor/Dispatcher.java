/*
 * Forwards each accepted value to every registered callback, in registration order.
 */
package com.galmenia.noisesensor;

import java.util.LinkedList;
import java.util.List;

public class Dispatcher<T> implements Callback<T> {
    private List<Callback<T>> callbacks = new LinkedList<>();

    public void accept(T value) {
        for(Callback<T> c: callbacks) {
            c.accept(value);
        }
    }

    /**
     * Duplicates are kept, so a callback registered twice runs twice per value.
     */
    public void registerCallback(Callback<T> callback) {
        callbacks.add(callback);
    }
}
