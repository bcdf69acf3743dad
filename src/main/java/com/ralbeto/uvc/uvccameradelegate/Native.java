/*
 * Loads the uvcjni library the first time the class is used and exposes its memory-mapped file
 * calls for writing whole or Y, U and V frame buffers.
 */
package com.ralbeto.uvc.uvccameradelegate;

import java.nio.ByteBuffer;

class Native
{
    static {
        System.loadLibrary("uvcjni");
    }

    static native int  MapFileOpen(int mapFileSize);
    static native int  MapFileBufferWrite(ByteBuffer data);
    static native int  MapFileBufferWriteYuv(ByteBuffer Y, ByteBuffer U, ByteBuffer V);
    static native int  MapFileBufferWriteYuvRowStride(int rowStride);
    static native int  MapFileClose(int fd);
}
