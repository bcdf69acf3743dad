package com.ralbeto.uvc.uvccameradelegate;

/**
 * Width and height, in pixels, of the stream the delegate delivers.
 */
public class UVCCameraResolution {
    private final int mWidth;
    private final int mHeight;

    public UVCCameraResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
