/*
 * Immutable height and width pair, always built height first, with a zero constant returned by the
 * default provider and a full HD constant of 1920 by 1080.
 */
package com.garnelix.service.aicvservice;

import androidx.annotation.NonNull;

import com.garnelix.service.models.uvc.UVCResolution;

public class Resolution {

    private static final int FULL_HD_WIDTH = 1920;
    private static final int FULL_HD_HEIGHT = 1080;

    public static final Resolution ZERO_RESOLUTION = new Resolution(0, 0);
    public static final Resolution FULL_HD_RESOLUTION = new Resolution(FULL_HD_HEIGHT, FULL_HD_WIDTH);

    private final int mHeight;
    private final int mWidth;

    /**
     * Height comes first; a caller that passes width first swaps the two values.
     */
    public Resolution(int height, int width) {
        mHeight = height;
        mWidth = width;
    }

    public static Resolution from(@NonNull UVCResolution uvcResolution) {
        return new Resolution(uvcResolution.getHeight(), uvcResolution.getWidth());
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }
}
