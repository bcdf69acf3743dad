/*
 * Stand-in for the room in front of the camera, as the vision engine's stand-in (libaicv,
 * stubs/native/aicv.c) sees it: tests set how many people are in view, and the engine counts them
 * while it runs.
 */
package com.garnelix.stubs.aicv;

public final class AicvScene {
    static {
        System.loadLibrary("aicv");
    }

    private AicvScene() {
    }

    public static native void setPeopleInView(int people);
}
