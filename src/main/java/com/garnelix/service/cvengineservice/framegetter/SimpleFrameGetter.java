/*
 * Keeps the most recently set frame and hands it out on request. getFrame returns null until
 * setFrame is first called, and each setFrame replaces the previous frame.
 */
package com.garnelix.service.cvengineservice.framegetter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.video.IpcFrame;

import java.util.concurrent.atomic.AtomicReference;

public class SimpleFrameGetter implements FrameGetter {
    private final AtomicReference<IpcFrame> mFrame = new AtomicReference<>();

    public void setFrame(@NonNull IpcFrame frame) {
        mFrame.set(frame);
    }

    @Override
    @Nullable
    public IpcFrame getFrame() {
        return mFrame.get();
    }
}
