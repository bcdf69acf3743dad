/*
 * Contract for supplying the latest video frame, or null when none is available.
 */
package com.garnelix.service.cvengineservice.framegetter;

import androidx.annotation.Nullable;

import com.garnelix.service.models.video.IpcFrame;

public interface FrameGetter {
    @Nullable
    IpcFrame getFrame();
}
