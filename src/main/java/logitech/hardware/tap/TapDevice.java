/*
 * Holds the state of one TAP device (its ids, serial, display readiness and configuration, and
 * headset audio id) and carries it between processes as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the seven fields in the same order and with the same types, or every
 * later field reads back shifted. CREATOR is what the Android Parcel machinery calls to rebuild
 * instances, and the setters let a receiver change a copy without touching the sender's object.
 */
package logitech.hardware.tap;

import android.os.Parcel;
import android.os.Parcelable;

public class TapDevice implements Parcelable {

    private String mId;

    // Serial number of this TAP Device
    private String mSerial;
    private String mScreenShareId;

    private boolean mIsTapDisplayReady;

    private int mDisplayId;

    private int mDisplayConfiguration;

    // Audio device id of the headset attached to this TAP Device
    private String mHeadSetAudioDeviceId;

    /**
     * Stores each argument as given with no checks; a null string stays null and round-trips
     * through the parcel as null.
     */
    public TapDevice(String id, String serial, String screenShareId, boolean isTapDisplayReady, int displayId, int displayConfiguration, String headSetAudioDeviceId) {
        this.mId = id;
        this.mSerial = serial;
        this.mScreenShareId = screenShareId;
        this.mIsTapDisplayReady = isTapDisplayReady;
        this.mDisplayId = displayId;
        this.mDisplayConfiguration = displayConfiguration;
        this.mHeadSetAudioDeviceId = headSetAudioDeviceId;
    }

    public String getId() {
        return mId;
    }

    public String getSerial() {
        return mSerial;
    }

    public boolean isTapDisplayReady() {
        return mIsTapDisplayReady;
    }

    public String getScreenShareId() {
        return mScreenShareId;
    }

    public int getDisplayId() {
        return mDisplayId;
    }

    public int getDisplayConfiguration() {
        return mDisplayConfiguration;
    }

    public String getHeadSetAudioDeviceId() {
        return mHeadSetAudioDeviceId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setSerial(String serial) {
        this.mSerial = serial;
    }

    public void setScreenShareId(String screenShareId) {
        this.mScreenShareId = screenShareId;
    }

    public void setIsTapDisplayReady(boolean isTapDisplayReady) {
        this.mIsTapDisplayReady = isTapDisplayReady;
    }

    public void setDisplayId(int displayId) {
        this.mDisplayId = displayId;
    }

    public void setDisplayConfiguration(int displayConfiguration) {
        this.mDisplayConfiguration = displayConfiguration;
    }

    public void setHeadSetAudioDeviceId(String headSetAudioDeviceId) {
        this.mHeadSetAudioDeviceId = headSetAudioDeviceId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field on
     * one side without the other corrupts every field after it.
     */
    protected TapDevice(Parcel in) {
        mId = in.readString();
        mSerial = in.readString();
        mScreenShareId = in.readString();
        // The flag travels as one byte; any nonzero byte reads back as true, and writeToParcel
        // only ever writes 1 or 0.
        mIsTapDisplayReady = in.readByte() != 0;
        mDisplayId = in.readInt();
        mDisplayConfiguration = in.readInt();
        mHeadSetAudioDeviceId = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSerial);
        dest.writeString(mScreenShareId);
        dest.writeByte((byte) (mIsTapDisplayReady ? 1 : 0));
        dest.writeInt(mDisplayId);
        dest.writeInt(mDisplayConfiguration);
        dest.writeString(mHeadSetAudioDeviceId);
    }

    /**
     * Android finds this through the public static field named CREATOR, so the field name and
     * modifiers must not change.
     */
    public static final Creator<TapDevice> CREATOR = new Creator<TapDevice>() {
        @Override
        public TapDevice createFromParcel(Parcel in) {
            return new TapDevice(in);
        }

        @Override
        public TapDevice[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, which the Parcel code
            // fills in afterwards.
            return new TapDevice[size];
        }
    };
}
