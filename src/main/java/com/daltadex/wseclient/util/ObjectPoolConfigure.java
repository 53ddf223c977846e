/*
 * Holds the limits a pool reads: minCount objects built up front and maxCount as the ceiling on
 * objects made, defaulting to 2 and 20.
 */
package com.daltadex.wseclient.util;

public class ObjectPoolConfigure {
    public static final int MAX_COUNT_DEFAULT = 20;
    public static final int MIN_COUNT_DEFAULT = 2;

    private int mMaxCount = MAX_COUNT_DEFAULT;
    private int mMinCount = MIN_COUNT_DEFAULT;

    public ObjectPoolConfigure() {
    }

    /**
     * Values are stored as given, with no check that minCount stays at or below maxCount.
     */
    public ObjectPoolConfigure(int maxCount, int minCount) {
        setMaxCount(maxCount);
        setMinCount(minCount);
    }

    public void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }

    public int maxCount() {
        return mMaxCount;
    }

    public void setMinCount(int minCount) {
        mMinCount = minCount;
    }

    public int minCount() {
        return mMinCount;
    }
}
