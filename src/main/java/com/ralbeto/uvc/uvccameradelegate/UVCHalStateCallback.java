/*
 * Bridges HAL binder callbacks for camera state, stream format, resolution, frame rate and
 * processing-unit and camera-terminal control changes onto an Android Handler. Each callback logs
 * its arguments and, once setHandler has supplied a Handler, posts a message whose what code names
 * the event and whose arg1 and arg2 carry the raw integers unchanged. Without a handler the events
 * are logged and dropped. The state and format constants describe those raw values but are not
 * applied in this class.
 */
package com.ralbeto.uvc.uvccameradelegate;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import vendor.fih.hardware.logi_uvc.V1_0.IUVCHalCameraControlCallback;
import vendor.fih.hardware.logi_uvc.V1_0.IUVCHalPUControlCallback;
import vendor.fih.hardware.logi_uvc.V1_0.IUVCHalStateCallback;

public class UVCHalStateCallback extends IUVCHalStateCallback.Stub
        implements IUVCHalPUControlCallback, IUVCHalCameraControlCallback {
    static final String TAG = "UVCHalStateCallback";

    // Handler message types
    static final int UVC_STATE_UPDATE = 1;
    static final int UVC_FORMAT_CHANGED = 2;
    static final int UVC_RESOLUTION_CHANGED = 3;
    static final int UVC_FPS_CHANGED = 4;
    static final int UVC_PU_CONTROL_CHANGED = 5;
    static final int UVC_CT_CONTROL_CHANGED = 6;

    /**
     * Raw state codes that arrive unchanged in arg1 of a UVC_STATE_UPDATE message; their numbering
     * differs from the UVCCameraState order, for example 4 is stopped while 2 is stream started,
     * and 11 and 12 stand apart for connection changes.
     */
    static final int UVC_STATE_INITIALISED = 0;
    static final int UVC_STATE_STARTED = 1;
    static final int UVC_STATE_STREAM_STARTED = 2;
    static final int UVC_STATE_STREAM_STOPPED = 3;
    static final int UVC_STATE_STOPPED = 4;
    static final int UVC_STATE_CONNECTED = 11;
    static final int UVC_STATE_DISCONNECTED = 12;

    /**
     * Raw format codes carried in arg1 of a UVC_FORMAT_CHANGED message, listed in the same order
     * as the UVCCameraFormat constants.
     */
    static final int UVC_FORMAT_YUY2 = 0;
    static final int UVC_FORMAT_YUY420 = 1;
    static final int UVC_FORMAT_MJPEG = 2;

    /**
     * Target of every forwarded event; it stays null until setHandler receives a non-null
     * argument.
     */
    Handler mHandler;

    public void setHandler(Handler h) {
        Log.d(TAG, "setHandler");
        // A null argument leaves the current handler unchanged rather than clearing it.
        if (h == null) {
            Log.d(TAG, "setHandler h = null return");
        }
        else {
            if (mHandler != null) mHandler = null;
            mHandler = h;
        }
    }

    @Override
    public void onUVCStateUpdate(int i) throws RemoteException {
        Log.d(TAG, "onUVCStateUpdate i = " + i );
        if (mHandler != null) {
            // obtainMessage takes a pooled Message already aimed at this handler, so sendMessage
            // delivers it on the handler's thread.
            Message m = mHandler.obtainMessage(UVC_STATE_UPDATE);
            m.arg1 = i;
            mHandler.sendMessage(m);
        }
    }

    @Override
    public void onFormatChanged(int i) throws RemoteException {
        Log.d(TAG, "onFormatChanged i = " + i);
        if (mHandler != null) {
            Message m2 = mHandler.obtainMessage(UVC_FORMAT_CHANGED);
            m2.arg1 = i;
            mHandler.sendMessage(m2);
        }
    }

    @Override
    public void onResolutionChanged(int w, int h) throws RemoteException {
        Log.d(TAG, "onResolutionChanged w = " + w + " h = " + h);
        if (mHandler != null) {
            Message m3 = mHandler.obtainMessage(UVC_RESOLUTION_CHANGED);
            m3.arg1 = w;
            m3.arg2 = h;
            mHandler.sendMessage(m3);
        }
    }

    @Override
    public void onFPSChanged(int f) throws RemoteException {
        Log.d(TAG, "onFPSChanged fps = " + f);
        if (mHandler != null) {
            Message m4 = mHandler.obtainMessage(UVC_FPS_CHANGED);
            m4.arg1 = f;
            mHandler.sendMessage(m4);
        }
    }

    @Override
    public void onPUControlChanged(int key, int value) throws RemoteException {
        Log.d(TAG, "onPUControlChanged key= " + key + " value=" + value);
        if (mHandler != null) {
            Message m5 = mHandler.obtainMessage(UVC_PU_CONTROL_CHANGED);
            m5.arg1 = key;
            m5.arg2 = value;
            mHandler.sendMessage(m5);
        }
    }

    @Override
    public void onCameraControlChanged(int key, int value) throws RemoteException {
        Log.d(TAG, "onCameraControlChanged key= " + key + " value=" + value);
        if (mHandler != null) {
            Message m = mHandler.obtainMessage(UVC_CT_CONTROL_CHANGED);
            m.arg1 = key;
            m.arg2 = value;
            mHandler.sendMessage(m);
        }
    }
}
