/*
 * Receives processing-unit control change callbacks from the UVC HAL and re-posts each one as a
 * Message on an Android Handler. This moves the work off the binder thread onto that Handler's
 * looper.
 */
package com.ralbeto.uvc.uvccameradelegate;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import vendor.fih.hardware.logi_uvc.V1_0.IUVCHalPUControlCallback;

public class UVCPUControlCallback extends IUVCHalPUControlCallback.Stub {
    static final String TAG = "UVCHalStateCallback";
    /**
     * Message "what" codes for the receiving Handler. This class sends only
     * UVC_PU_CONTROL_CHANGED.
     */
    static final int UVC_STATE_UPDATE = 1;
    static final int UVC_FORMAT_CHANGED = 2;
    static final int UVC_RESOLUTION_CHANGED = 3;
    static final int UVC_FPS_CHANGED = 4;
    static final int UVC_PU_CONTROL_CHANGED = 5;
    static final int UVC_CT_CONTROL_CHANGED = 6;

    /**
     * Null until setHandler is called; callbacks arriving before then are logged and dropped.
     */
    Handler mHandler;

    public void setHandler(Handler h){
        Log.d(TAG,"setHandler");
        // A null argument is ignored, so any previously set handler stays in place.
        if(h == null){
            Log.d(TAG, "setHandler h = null return");
            return;
        }
        if (mHandler != null) mHandler = null;
        mHandler = h;
    }

    @Override
    public void onPUControlChanged(int mode, int value) throws RemoteException {
        Message msg;
        Log.d(TAG, "onPUControlChanged key= " + mode + " value=" + value);

        if(mHandler != null) {
            // For example, mode 3 and value 50 produce a message with what = 5, arg1 = 3 and arg2
            // = 50.
            msg = mHandler.obtainMessage(UVC_PU_CONTROL_CHANGED);
            msg.arg1 = mode;
            msg.arg2 = value;
            mHandler.sendMessage(msg);
        }
    }
}
