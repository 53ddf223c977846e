/*
 * Factory a pool calls to build objects; make may throw.
 */
package com.daltadex.wseclient.util;

public interface PoolableObject<T> {
    T make() throws Exception;
    void destroy(T object);
}
