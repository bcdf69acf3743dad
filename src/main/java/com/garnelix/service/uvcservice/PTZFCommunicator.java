/*
 * Exposes pan, tilt, zoom and focus control through IPTZFCommunicator and turns each call into a
 * request to a PtzfServiceManager tagged with the UVC input. init binds the manager and should run
 * before any control call. Relative moves unpack direction bytes from an int, absolute pan/tilt
 * travels packed in a long, and a zero relative value stops motion. When the manager's service
 * dies, the event is relayed to at most one registered IHwBinder death recipient with its cookie.
 */
package com.garnelix.service.uvcservice;

import android.os.IBinder;
import android.os.IHwBinder;
import android.util.Log;

import com.ralbeto.uvc.ptzfcommunicator.IPTZFCommunicator;
import com.garnelix.service.models.ptzf.PtData;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.ptzf.PtzfInput;
import com.garnelix.service.models.ptzf.PtzfType;
import com.garnelix.service.ptzfservice.PtzfServiceManager;

import java.nio.ByteBuffer;

public class PTZFCommunicator implements IPTZFCommunicator {

    private static final String TAG = "Logi_UVC_PTZF_COMM_SRV";
    private PtzfServiceManager mPTZFMgr = new PtzfServiceManager();
    /**
     * On death this unbinds, then clears mHwDeathRecipient before notifying it, so the recipient
     * is notified once and the next linkToDeath links again.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "PTZF service Died");
            mPTZFMgr.unbind();
            IHwBinder.DeathRecipient recipient = mHwDeathRecipient;
            mHwDeathRecipient = null;
            if (recipient != null) {
                recipient.serviceDied(mHwDeathRecipientCookie);
            }
        }
    };
    private IHwBinder.DeathRecipient mHwDeathRecipient;
    /**
     * Cookie passed back to mHwDeathRecipient in serviceDied; reset to 0 on unlink.
     */
    private long mHwDeathRecipientCookie;

    public PTZFCommunicator() {
        Log.e(TAG, "SRV PTZFCommunicator created");
    }

    @Override
    public boolean init() {
        return mPTZFMgr.bind();
    }

    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        // Only the first registration links to the manager's service; while a recipient is held, a
        // new call replaces recipient and cookie without linking again, so only the latest one is
        // notified.
        if (mHwDeathRecipient == null) {
            if (mPTZFMgr.linkToDeath(mDeathRecipient, 0)) {
                mHwDeathRecipient = recipient;
                mHwDeathRecipientCookie = cookie;
                return true;
            } else {
                return false;
            }
        }
        mHwDeathRecipient = recipient;
        mHwDeathRecipientCookie = cookie;
        return true;
    }

    @Override
    public boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        // Unlinks only for the recipient currently held, compared by reference; any other
        // recipient, or none registered, returns false and leaves the link in place.
        if (mHwDeathRecipient != null && recipient == mHwDeathRecipient) {
            mHwDeathRecipient = null;
            mHwDeathRecipientCookie = 0L;
            return mPTZFMgr.unlinkToDeath(mDeathRecipient, 0);
        }
        return false;
    }


    @Override
    public int GetPTFWVersion() {
        return 0;
    }

    @Override
    public int setPan(int position) {
        mPTZFMgr.setAbsolute(PtzfInput.UVC, PtzfType.Pan, position);
        // Returns the requested position as passed, not a position read back from the manager.
        return position;
    }

    @Override
    public int setTilt(int position) {
        mPTZFMgr.setAbsolute(PtzfInput.UVC, PtzfType.Tilt, position);
        return position;
    }

    @Override
    public int setZoom(int position) {
        mPTZFMgr.setAbsolute(PtzfInput.UVC, PtzfType.Zoom, position);
        return position;
    }

    @Override
    public int setFocus(int position) {
        mPTZFMgr.setAbsolute(PtzfInput.UVC, PtzfType.Focus, position);
        return position;
    }

    @Override
    public int setPanTilt_Relative(int value) {
        // Zero stops pan and tilt movement: the service stops both for a pan stop.
        if (value == 0) {
            mPTZFMgr.stopMoveOfType(PtzfType.Pan);
        } else {
            // The buffer is big-endian, so after putInt bytes 0..3 hold the value from most to
            // least significant; getShort(2)&0xFF yields bits 0-7 as pan direction and
            // getShort(0)&0xFF bits 16-23 as tilt. Example: 0x00FF0001 gives panDir 1 and tiltDir
            // 255.
            ByteBuffer byteBuffer = ByteBuffer.allocate(8 * 4);
            byteBuffer.putInt(value);

            int panDir = byteBuffer.getShort(2) & 0xFF;
            int tiltDir = byteBuffer.getShort(0) & 0xFF;
            PtzData.Builder ptzData = new PtzData.Builder();
            // Direction byte 1 moves by +1, any other non-zero byte by -1, and 0 leaves that axis
            // unset; in the example pan becomes +1 and tilt -1.
            if (panDir != 0) {
                ptzData.setPan((panDir == 1) ? 1 : -1);
            }
            if (tiltDir != 0) {
                ptzData.setTilt((tiltDir == 1) ? 1 : -1);
            }
            mPTZFMgr.moveRelativePtz(PtzfInput.UVC, ptzData.build());
        }

        return value;
    }

    @Override
    public int SetPanDeg(int angle) {
        return 0;
    }

    @Override
    public int SetTiltDeg(int angle) {
        return 0;
    }

    @Override
    public int SetPanTiltAbsCur(long panTiltAbsolutePosition) {
        PtData.Builder data = new PtData.Builder();
        // The upper 32 bits carry pan and the lower 32 bits tilt, each as a signed int;
        // 0x00000005FFFFFFFE gives pan 5 and tilt -2.
        data.setPan((int) (panTiltAbsolutePosition >> 32));
        data.setTilt((int) panTiltAbsolutePosition);
        mPTZFMgr.setAbsolutePt(PtzfInput.UVC, data.build());
        return 0;
    }

    @Override
    public int SetPTModeControl(int set) {
        return 0;
    }

    @Override
    public int GoCosmeticCenter() {
        // Maps the manager's success to 1 and failure to -1.
        return (mPTZFMgr.goCosmeticCenter()) ? 1 : -1;
    }

    @Override
    public long GetCosmeticCenter() {
        PtData data = mPTZFMgr.getCosmeticCenter();
        if (data == null) {
            // No reported center yields 0, the same value as a center at pan 0, tilt 0.
            return 0;
        }
        // Pan in the upper 32 bits, tilt in the lower 32 bits
        long result = data.getPan();
        // Masking tilt stops sign extension from overwriting the pan bits: pan 5 and tilt -2 give
        // 0x00000005FFFFFFFE, which SetPanTiltAbsCur unpacks back to the same pair.
        result = result << 32 | (data.getTilt() & 0xFFFFFFFFL);
        return result;
    }

    @Override
    public int GetPanAbsCur() {
        return mPTZFMgr.getAbsolute(PtzfType.Pan);
    }

    @Override
    public int GetTiltAbsCur() {
        return mPTZFMgr.getAbsolute(PtzfType.Tilt);
    }

    @Override
    public int GetZoomCur() {
        return mPTZFMgr.getAbsolute(PtzfType.Zoom);
    }

    @Override
    public int setZoomR(int value) {
        // Zero stops zoom motion only.
        if (value == 0) {
            mPTZFMgr.stopMoveOfType(PtzfType.Zoom);
        } else {
            PtzData.Builder ptzData = new PtzData.Builder();
            // Only the low byte picks the direction: 0x01 zooms by +1, while 0xFF, and also 0x100
            // with low byte 0, zoom by -1.
            ptzData.setZoom(((value & 0xFF) == 1) ? 1 : -1);
            mPTZFMgr.moveRelativePtz(PtzfInput.UVC, ptzData.build());
        }

        return value;
    }
}
