/*
 * Copies a byte array into a new shared memory region of the same size and returns the region,
 * which the caller must close.
 */
package com.garnelix.service.sharedmemory;

import android.os.SharedMemory;
import android.system.ErrnoException;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class SharedMemoryUtils {

    public static SharedMemory createSharedMemory(@NonNull final byte[] bytes) throws ErrnoException {
        // SharedMemory.create rejects a size of zero, so an empty array throws here.
        final SharedMemory frameMemory = SharedMemory.create("", bytes.length);
        final ByteBuffer buffer = frameMemory.mapReadWrite();
        buffer.put(bytes);
        SharedMemory.unmap(buffer);
        return frameMemory;
    }
}
