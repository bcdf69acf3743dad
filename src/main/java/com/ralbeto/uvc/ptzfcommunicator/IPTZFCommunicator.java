/*
 * Declares the pan, tilt, zoom and focus commands of a camera together with init and binder
 * death-notification hooks; the commands return int, except GetCosmeticCenter, which returns a
 * long.
 */
package com.ralbeto.uvc.ptzfcommunicator;

import android.os.IHwBinder;

public interface IPTZFCommunicator {

    boolean init();
    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie);
    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient);

    int setPan(int pan);
    int setTilt(int tilt);
    int setZoom(int zoom);
    int GetPTFWVersion();
    int SetPanDeg(int degree);
    int SetTiltDeg(int degree);
    int SetPanTiltAbsCur(long pantilt);
    int SetPTModeControl(int mode);
    int GoCosmeticCenter();
    long GetCosmeticCenter();
    int GetPanAbsCur();
    int GetTiltAbsCur();
    int GetZoomCur();

    int setZoomR(int zoom);
    int setFocus(int focus);
    int setPanTilt_Relative(int pantilt);
}
