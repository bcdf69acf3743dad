package com.garnelix.service.models.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.sharedmemory.SharedMemoryUtils;

import java.nio.ByteBuffer;

/**
 * This Class is used to share video frames over IPCs like AIDL.
 * The frame data is held in a {@link SharedMemory} object,
 * the other properties describe the frame.
 */
@SuppressWarnings("ClassCanBeRecord")
public class IpcFrame implements Parcelable {
    /** Logging tag of the current class */
    private static final String TAG = "Logi_CVEngine" + IpcFrame.class.getSimpleName();

    /** Holds the video frame data, the actual buffer is stored in shared memory */
    @NonNull private final SharedMemory mData;
    /** Describes the color format of the frame */
    @NonNull private final ColorFormat mColorFormat;
    /** Describes the height of the frame */
    private final int mHeight;
    /** Describes the width of the frame */
    private final int mWidth;
    /**
     * Describes the bytes in each line of the frame,
     * may be bigger than width if the frame has paddings.
     */
    private final int mBytesPerLine;

    /**
     * Constructor for the {@link Parcelable IPC Object}
     * @param parcel The Parcel to read {@link IpcFrame} from
     */
    public IpcFrame(@NonNull final Parcel parcel) {
        // Read order must mirror writeToParcel: data, color format, height, width, bytes per line.
        // Height precedes width and both are ints, so a mismatch swaps them silently.
        mData = parcel.readParcelable(IpcFrame.class.getClassLoader());
        mColorFormat = parcel.readParcelable(IpcFrame.class.getClassLoader());
        mHeight = parcel.readInt();
        mWidth = parcel.readInt();
        mBytesPerLine = parcel.readInt();
    }

    /**
     * Creates a {@link IpcFrame} IPC Object from the given raw data
     * @param data The raw data of the frame (for example YUV...)
     * @param colorFormat Color format of the frame
     * @param height Height of the frame
     * @param width Width of the frame
     * @param bytesPerLine The bytes per line of the frame
     * @throws ErrnoException If creating {@link SharedMemory} object fails
     */
    public IpcFrame(@NonNull final byte[] data,
                    @NonNull final ColorFormat colorFormat,
                    final int height,
                    final int width,
                    final int bytesPerLine) throws ErrnoException {
        // A new shared region is created from the array; if that fails the ErrnoException
        // propagates and no frame is built.
        mData = SharedMemoryUtils.createSharedMemory(data);
        mColorFormat = colorFormat;
        mHeight = height;
        mWidth = width;
        mBytesPerLine = bytesPerLine;
    }

    /**
     * Creates a {@link IpcFrame} IPC Object from {@link SharedMemory}
     * @param data Data of the frame in {@link SharedMemory}
     * @param colorFormat Color format of the frame
     * @param height Height of the frame
     * @param width Width of the frame
     * @param bytesPerLine The bytes per line of the frame
     */
    public IpcFrame(@NonNull final SharedMemory data,
                    @NonNull final ColorFormat colorFormat,
                    final int height,
                    final int width,
                    final int bytesPerLine) {
        // The given region is stored by reference, not copied; closing it elsewhere also affects
        // this frame.
        mData = data;
        mColorFormat = colorFormat;
        mHeight = height;
        mWidth = width;
        mBytesPerLine = bytesPerLine;
    }

    /**
     * Return the data stored in the {@link SharedMemory} as read-only {@code ByteBuffer}
     * This buffer should be release by calling to {@link IpcFrame#releaseData releaseData}.
     * @return A reference to read-only {@link ByteBuffer} representing the shared memory region or
     * {@code null} if mapping fails
     */
    @Nullable
    public ByteBuffer getData() {
        // Each call creates a new read-only mapping, and every non-null result needs its own
        // releaseData call. Null means mapping failed, so callers must check before reading.
        try {
            return mData.mapReadOnly();
        } catch (final ErrnoException e) {
            Log.e(TAG, "Got ErrnoException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Return the native id of the frame {@link ColorFormat}
     * @return The native id of the frame {@code ColorFormat}
     */
    public int getColorFormatId() {
        return mColorFormat.getNativeId();
    }

    /**
     * Returns the height of the frame
     * @return height of the frame
     */
    public int getHeight() {
        return mHeight;
    }
    
    /**
     * Returns the width of the frame
     * @return width of the frame
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Returns the bytes per line of the frame,
     * it may be bigger than width if the frame has round ups.
     * @return bytes per line of the frame
     */
    public int getBytesPerLine() {
        // Row y starts at byte y * bytesPerLine; width 1000 padded to 1024 puts row 3 at offset
        // 3072.
        return mBytesPerLine;
    }

    /**
     * Releases the buffer, should be called after creating the buffer
     * using {@link IpcFrame#getData getData}
     * @param byteBuffer The buffer to unmap
     */
    public void releaseData(@NonNull final ByteBuffer byteBuffer) {
        // The buffer must not be touched after it is unmapped.
        SharedMemory.unmap(byteBuffer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // SharedMemory is parceled as a handle to the same region, so the receiver reads the
        // sender's bytes rather than a copy.
        parcel.writeParcelable(mData, 0);
        parcel.writeParcelable(mColorFormat, 0);
        parcel.writeInt(mHeight);
        parcel.writeInt(mWidth);
        parcel.writeInt(mBytesPerLine);
    }

    public static final Creator<IpcFrame> CREATOR = new Creator<IpcFrame>() {
        @Override
        public IpcFrame createFromParcel(final Parcel parcel) {
            return new IpcFrame(parcel);
        }

        @Override
        public IpcFrame[] newArray(final int size) {
            return new IpcFrame[size];
        }
    };
}
