/*
 * Hands out reusable objects from a lock-free queue and builds new ones through the supplied
 * factory only when the queue is empty. init fills the queue with minCount objects, getObj takes
 * from it or creates one, and returnObj puts objects back. A shared atomic counter caps successful
 * creations at maxCount.
 */
package com.daltadex.wseclient.util;

import com.daltadex.wseclient.WseLog;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread safe object pool
 */
public class ConcurrentObjectPool<T> implements ObjectPool<T> {
    private static final String TAG = "ConcurrentObjectPool";

    private PoolableObject<T> mPoolableObject;
    private ConcurrentLinkedQueue<T> mQueue;
    /**
     * Counts objects made plus attempts in progress; returning an object to the queue does not
     * lower it.
     */
    AtomicInteger mAtomicCount;
    private ObjectPoolConfigure mConfigure;

    public ConcurrentObjectPool(PoolableObject<T> poolableObject) {
        this.mConfigure = new ObjectPoolConfigure();
        this.mPoolableObject = poolableObject;
        init();
    }

    public ConcurrentObjectPool(PoolableObject<T> poolableObject, ObjectPoolConfigure configure) {
        this.mConfigure = configure;
        this.mPoolableObject = poolableObject;
        init();
    }

    public void init() {
        mQueue = new ConcurrentLinkedQueue<T>();
        mAtomicCount = new AtomicInteger();
        // With the defaults (min 2, max 20) two objects are built up front; if minCount exceeds
        // maxCount, creation stops at maxCount.
        int size = mConfigure.minCount();

        for (int i = 0; i < size; i++) {
            T object = createObj();
            // createObj returns null on failure; the queue rejects nulls
            if (object != null) {
                mQueue.add(object);
            }
        }
    }

    @Override
    public T getObj() {
        T object = mQueue.poll();
        if (null == object) {
            // Gives null once maxCount objects exist and all are out, or when the factory throws.
            return createObj();
        }

        return object;
    }

    @Override
    public void returnObj(T obj) {
        if (null == obj) {
            return;
        }

        mQueue.add(obj);
    }

    protected T createObj() {
        // The slot is taken and checked in one atomic step, so racing callers cannot pass the
        // limit; a refused or failed attempt gives its slot back.
        if ( mAtomicCount.incrementAndGet() > mConfigure.maxCount()) {
            mAtomicCount.decrementAndGet();
            WseLog.w(TAG, "Pool size reach max: " + mConfigure.maxCount());
            return null;
        }

        try {
            return mPoolableObject.make();
        } catch (Exception e) {
            mAtomicCount.decrementAndGet();
            WseLog.e(TAG, e.toString());
            return null;
        }
    }
}
