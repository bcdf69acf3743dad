/*
 * Caches a value from a supplied provider and reloads it on read once it is older than a fixed
 * lifetime, measured on the elapsed-realtime clock. set, get and update all lock the instance, so
 * a reload never overlaps another write.
 */
package com.garnelix.service.cvengineservice.utils;

import android.os.SystemClock;

import androidx.annotation.NonNull;

public class CachedValue<T> {
    @NonNull
    private ValueProvider<T> mProvider;
    private volatile T mValue;
    /**
     * Starts at 0, so the first get reloads only if the device has been up longer than the
     * lifetime; otherwise it returns null.
     */
    private volatile long mUpdateTimestamp;
    private long mCacheMaxLifeTimeMills;

    public interface ValueProvider<T> {
        T provide();
    }

    public CachedValue(@NonNull ValueProvider<T> provider, long cacheMaxLifeTimeMills) {
        mProvider = provider;
        mCacheMaxLifeTimeMills = cacheMaxLifeTimeMills;
    }

    synchronized public T set(T newValue) {
        mValue = newValue;
        mUpdateTimestamp = SystemClock.elapsedRealtime();
        return mValue;
    }

    synchronized public T get() {
        if (isExpired()) {
            set(mProvider.provide());
        }

        return mValue;
    }

    synchronized public T update() {
        return set(mProvider.provide());
    }

    private boolean isExpired() {
        // Strictly greater: with a 1000 ms lifetime, a value set at 5000 ms is still served at
        // 6000 ms and reloaded at 6001 ms.
        return SystemClock.elapsedRealtime() - mUpdateTimestamp > mCacheMaxLifeTimeMills;
    }
}
