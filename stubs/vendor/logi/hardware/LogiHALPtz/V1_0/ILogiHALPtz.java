// Stand-in for the vendor.logi.hardware.LogiHALPtz@1.0 HIDL interface ILogiHALPtz (pan/tilt/zoom/focus
// motor HAL of the device, not on this machine), with only the members the callers use.
// getService hands back the one in-process stand-in device, LogiHALPtzDevice.
package vendor.logi.hardware.LogiHALPtz.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface ILogiHALPtz {

    /**
     * The retry flag is ignored here and the one in-process device always comes back, whereas the
     * HIDL-generated getService passes retry on to HwBinder.getService, which can wait for the
     * service to register and throws NoSuchElementException when the service cannot be found.
     */
    static ILogiHALPtz getService(boolean retry) throws RemoteException {
        return LogiHALPtzDevice.getInstance();
    }

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;

    int SetPanAbsCur(int pan) throws RemoteException;
    long GetPanAbsCur() throws RemoteException;
    PtzRange GetPanAbsRange() throws RemoteException;
    int SetTiltAbsCur(int tilt) throws RemoteException;
    long GetTiltAbsCur() throws RemoteException;
    PtzRange GetTiltAbsRange() throws RemoteException;
    int SetPanRelCur(int direction) throws RemoteException;
    int SetTiltRelCur(int direction) throws RemoteException;
    int SetZoomCur(int zoom) throws RemoteException;
    int GetZoomCur() throws RemoteException;
    PtzRange GetZoomRange() throws RemoteException;
    int SetFocusCur(int focus) throws RemoteException;
    int GetFocusCur() throws RemoteException;
    PtzRange GetFocusRange() throws RemoteException;
    int SetZoomRelCur(int step) throws RemoteException;
    int SetZoomStep(int step) throws RemoteException;
    int GetZoomStepCur() throws RemoteException;
    int SetFocusStep(int step) throws RemoteException;
    int GetFocusStepCur() throws RemoteException;
    int GetPIStatus() throws RemoteException;
    int SetZFCmd(int addr_type, int data_type, int reg_addr, int data) throws RemoteException;
    int SetPanDeg(int degree) throws RemoteException;
    int SetTiltDeg(int degree) throws RemoteException;
    int SetCenter() throws RemoteException;
    int GetPanTiltSensor() throws RemoteException;
    int SetPTCmd(int addr_type, int data_type, int reg_addr, int data) throws RemoteException;
    int SetPanTilt_Relative(int directions) throws RemoteException;
    int SetPanTiltAbsCur(long panTilt) throws RemoteException;
    int SetPanSpeed(int speed) throws RemoteException;
    int SetTiltSpeed(int speed) throws RemoteException;
    int GetPTFWVersion() throws RemoteException;
    int GetPTHwVersion() throws RemoteException;
    int SetZoomRelCtrl(int direction) throws RemoteException;
    int GetZFFWVersion() throws RemoteException;
    int GetZFHwVersion() throws RemoteException;
    String getFwVersionPT() throws RemoteException;
    String getFwVersionZF() throws RemoteException;
    int getMotorStatus(int type) throws RemoteException;
    int startMotorsMonitoring(ILogiHALPtzListener listener) throws RemoteException;
    void stopMotorsMonitoring(int listenerId) throws RemoteException;
    int GoCosmeticCenter() throws RemoteException;

    @FunctionalInterface
    interface GetCosmeticCenterCallback {
        void onValues(boolean result, int pan, int tilt);
    }

    void GetCosmeticCenter(GetCosmeticCenterCallback cb) throws RemoteException;

    @FunctionalInterface
    interface dumpPtDiagnosticInfoCallback {
        void onValues(boolean result, StmDiagnostic info);
    }

    void dumpPtDiagnosticInfo(dumpPtDiagnosticInfoCallback cb) throws RemoteException;

    @FunctionalInterface
    interface dumpZfDiagnosticInfoCallback {
        void onValues(boolean result, StmDiagnostic info);
    }

    void dumpZfDiagnosticInfo(dumpZfDiagnosticInfoCallback cb) throws RemoteException;

    ZoomInfo getZoomInfo(String cam_id) throws RemoteException;
    boolean setAppliedDigitalZoom(String cam_id, int current_zoom, int zoom_state) throws RemoteException;
    boolean setDigitalZoomCur(String cam_id, int target_step, int smooth_step) throws RemoteException;
    int getDigitalZoomCur(String cam_id) throws RemoteException;
    int getDigitalZoomState(String cam_id) throws RemoteException;
    boolean stopDigitalZoom(String cam_id) throws RemoteException;
}
