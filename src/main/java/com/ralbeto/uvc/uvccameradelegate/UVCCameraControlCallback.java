/*
 * Receives camera-control change notifications from the HAL binder and posts each to a Handler as
 * a message with the key in arg1 and the value in arg2. Its message codes have the same values as
 * those in UVCHalStateCallback.
 */
package com.ralbeto.uvc.uvccameradelegate;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import vendor.fih.hardware.logi_uvc.V1_0.IUVCHalCameraControlCallback;

public class UVCCameraControlCallback extends IUVCHalCameraControlCallback.Stub {
    static final String TAG = "UVCHalStateCallback";

    // Handler message types
    static final int UVC_STATE_UPDATE = 1;
    static final int UVC_FORMAT_CHANGED = 2;
    static final int UVC_RESOLUTION_CHANGED = 3;
    static final int UVC_FPS_CHANGED = 4;
    static final int UVC_PU_CONTROL_CHANGED = 5;
    static final int UVC_CT_CONTROL_CHANGED = 6;
    Handler mHandler;

    public void setHandler(Handler h) {
        Log.d(TAG, "setHandler");
        // A null argument is ignored, so any earlier handler stays in place.
        if (h == null) {
            Log.d(TAG, "setHandler h = null return");
        }
        else {
            if (mHandler != null) mHandler = null;
            mHandler = h;
        }
    }

    @Override
    public void onCameraControlChanged(int key, int value) throws RemoteException {
        Log.d(TAG, "onCameraControlChanged key= " + key + " value=" + value);
        // Events that arrive before setHandler are only logged and then dropped.
        if (mHandler != null) {
            Message m1 = mHandler.obtainMessage(UVC_CT_CONTROL_CHANGED);
            m1.arg1 = key;
            m1.arg2 = value;
            mHandler.sendMessage(m1);
        }
    }
}
