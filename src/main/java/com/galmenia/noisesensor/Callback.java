/*
 * Single-method listener that receives one value of type T.
 */
package com.galmenia.noisesensor;

public interface Callback<T> {
    void accept(T value);
}
