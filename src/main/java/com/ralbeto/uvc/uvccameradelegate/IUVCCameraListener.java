/*
 * Receives camera state, stream format, resolution and frame-rate changes, each through its own
 * callback.
 */
package com.ralbeto.uvc.uvccameradelegate;

public interface IUVCCameraListener
{
    void onUVCCameraStateUpdate(UVCCameraState state);
    void onUVCCameraFormatChanged(UVCCameraFormat format);
    void onUVCCameraResolutionChanged(int w, int h);
    void onUVCCameraFPSChanged(int fps);
}
