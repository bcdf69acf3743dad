/*
 * Holds one optional FrameGetter override in an atomic reference, so any thread can set it, clear
 * it by passing null, and read it without locking.
 */
package com.garnelix.service.cvengineservice.framegetter;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

public class FrameGetterFactory {
    private final AtomicReference<FrameGetter> mVfFrameGetterOverride = new AtomicReference<>();

    public void setVfFrameGetterOverride(@Nullable FrameGetter frameGetter) {
        mVfFrameGetterOverride.set(frameGetter);
    }

    @Nullable
    public FrameGetter getVfFrameGetterOverride() {
        return mVfFrameGetterOverride.get();
    }
}
