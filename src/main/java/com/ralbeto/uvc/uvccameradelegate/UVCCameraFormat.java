package com.ralbeto.uvc.uvccameradelegate;

/**
 * Stream pixel formats a camera can report to its listeners.
 */
public enum UVCCameraFormat {
    YUY2,
    YUY420,
    MJPEG,
}
