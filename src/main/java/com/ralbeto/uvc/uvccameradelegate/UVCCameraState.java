package com.ralbeto.uvc.uvccameradelegate;

/**
 * Lifecycle and streaming states a camera can report to its listeners.
 */
public enum UVCCameraState {
    Initialized,
    Started,
    Stopped,
    StreamStarted,
    StreamStopped,
}
