/*
 * Contract for borrowing an object and handing it back for reuse.
 */
package com.daltadex.wseclient.util;

public interface ObjectPool<T> {
    T getObj();
    void returnObj(T obj);
}
