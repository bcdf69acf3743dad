/*
 * Queues CEC power on/off commands for two HDMI output ports and sends them through the HAL on one
 * worker thread. init checks that the HAL supports ON and OFF on both ports, stores it and starts
 * run on the executor. After that, sendCecOn and sendCecOff map an output index to a port and
 * enqueue through sendCommand, which keeps at most one pending command per port. A configuration
 * property gates both, and delayed power-off goes through a Handler.
 */
package com.garnelix.service.hdmiservice.cec;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.AnyThread;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.halmanager.hdmi.HDMIHalManager;
import com.garnelix.service.halmanager.hdmi.HdmiCec;
import com.garnelix.service.halmanager.hdmi.HdmiPort;
import com.garnelix.service.hdmiservice.HDMIServiceManager;
import com.garnelix.service.models.hdmi.HDMIStatus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends ON/OFF CEC commands over HDMI wire
 */

/**
 * Class implements sending ON/OFF CEC command to display devices
 * The same ON/OFF CEC command can be send to a selected device, or
 * all connected devices.
 *
 * While CEC is disabled, the selected command is ignored
 */
public abstract class CECController implements  ICECController, Runnable{

    private static final String TAG = "Logi_HDMIS_" + CECController.class.getSimpleName();
    /**
     * Capacity 2 is enough because sendCommand removes any pending command for the same port
     * before offering, so with HDMI1 and HDMI2 at most two entries wait at once.
     */
    private static final int MAX_NUMBER_OF_CEC_HDMI_CONNECTIONS = 2;
    /**
     * Created without a Looper argument, so it binds to the looper of the constructing thread;
     * delayed power-off runs there.
     */
    private Handler mCecOffHandler = new Handler();
    private HDMIHalManager mHDMIHalManager;
    private final ServiceConfiguration mSrvCfg = HDMIServiceManager.getServiceConfiguration();
    private BlockingQueue<CecCommand> mCommandQueue = new ArrayBlockingQueue<>(MAX_NUMBER_OF_CEC_HDMI_CONNECTIONS);
    private Executor mExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("cec-controller").build());

    /**
     * The stopwatch starts at construction and stops after the HAL call, so the logged time covers
     * queue wait plus sending.
     */
    private static class CecCommand {
        final HdmiPort mPort;
        final HdmiCec mCec;
        final HDMIHalManager mHDMIHalManager;
        final Stopwatch mStopwatch;

        public CecCommand(final HdmiPort port, final HdmiCec cec, final HDMIHalManager hdmiHalManager) {
            mPort = port;
            mCec = cec;
            mHDMIHalManager = hdmiHalManager;
            mStopwatch = Stopwatch.createStarted();
        }

        public void send() {
            mHDMIHalManager.sendCEC(mPort, mCec);
            mStopwatch.stop();
        }

        public Stopwatch getStopwatch() {
            return mStopwatch;
        }

        /**
         * Equality compares only the port, not ON/OFF, so removing from the queue drops a pending
         * ON when an OFF for the same port arrives, and the reverse.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CecCommand that = (CecCommand) o;
            return mPort == that.mPort;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mPort);
        }

        @Override
        public String toString() {
            return "CecCommand{" +
                    "port=" + mPort +
                    ", cec=" + mCec +
                    '}';
        }
    }

    /**
     * Blocks on take, sends each command in queue order on the single executor thread and logs its
     * timing; an interrupt ends the loop and re-sets the interrupt flag.
     */
    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final CecCommand cecCommand = mCommandQueue.take();
                cecCommand.send();
                Log.d(TAG, "Executed CEC command in " + cecCommand.getStopwatch().elapsed(TimeUnit.MILLISECONDS) + "ms " + cecCommand + " remaining messages " + mCommandQueue.size());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public abstract List<HDMIStatus> getHdmiOutStatus();
    /**
     * Init the controller
     * @param hdmiHidlSrv HAL used to send the CEC commands
     */
    @Override
    public boolean init(HDMIHalManager hdmiHidlSrv) {
        // Dev kit and EVB builds report success at once, without storing a HAL or starting the
        // worker.
        if (ServiceConfiguration.isNxpDevKit() || ServiceConfiguration.isQcEVB()) {
            return true;
        }

        if (hdmiHidlSrv == null) {
            Log.e(TAG, "HDMI CEC ctrl init failed: hdmiHidlSrv=null");
            return false;
        }

        // All four port/command pairs must be available; if any is missing, init fails and nothing
        // is started.
        final boolean cecAvaliable = hdmiHidlSrv.isCecAvailable(HdmiPort.HDMI1, HdmiCec.ON)
                && hdmiHidlSrv.isCecAvailable(HdmiPort.HDMI1, HdmiCec.OFF)
                && hdmiHidlSrv.isCecAvailable(HdmiPort.HDMI2, HdmiCec.ON)
                && hdmiHidlSrv.isCecAvailable(HdmiPort.HDMI2, HdmiCec.OFF);

        if (!cecAvaliable) {
            Log.e(TAG, "HDMI CEC ctrl init failed: CEC unavailable");
            return false;
        }

        mHDMIHalManager = hdmiHidlSrv;
        mExecutor.execute(this);

        return true;
    }

    @Override
    @AnyThread
    public void sendCecOn(int index) {
        if (!isCECEnabled()) {
            Log.v(TAG, "CEC is disabled");
            return;
        }

        Log.d(TAG, "Send CEC ON index=" + index);
        // Index 0 maps to HDMI1 and 1 to HDMI2; any other index is logged and dropped.
        switch (index) {
            case 0:
                sendCommand(HdmiPort.HDMI1, HdmiCec.ON);
                break;
            case 1:
                sendCommand(HdmiPort.HDMI2, HdmiCec.ON);
                break;
            default:
                Log.e(TAG, "CEC_ON command ignored. Incorrect index of HDMI_OUT: " + index);
                break;
        }
    }

    @Override
    @AnyThread
    public void sendCecOnToAllConnectedDevices() {
        // Covers every status the subclass returns, with no connected check here; each call still
        // passes the enabled check and index mapping.
        getHdmiOutStatus().forEach(it -> sendCecOn(it.getIndex()));
    }

    @Override
    @AnyThread
    public void sendCecOff(int index) {
        if (!isCECEnabled()) {
            Log.v(TAG, "CEC is disabled");
            return;
        }

        Log.d(TAG, "Send CEC OFF index=" + index);
        switch (index) {
            case 0:
                sendCommand(HdmiPort.HDMI1, HdmiCec.OFF);
                break;
            case 1:
                sendCommand(HdmiPort.HDMI2, HdmiCec.OFF);
                break;
            default:
                Log.e(TAG, "CEC_OFF command ignored. Incorrect index of HDMI_OUT: " + index);
                break;
        }
    }

    @Override
    @AnyThread
    public void sendCecOffToAllConnectedDevices() {
        getHdmiOutStatus().forEach(it -> sendCecOff(it.getIndex()));
    }

    @Override
    @AnyThread
    public void sendCecOffToAllConnectedDevicesDelayed(int sec) {
        // For example, sec 30 becomes a 30000 ms delay. The enabled check happens when the delay
        // ends, not at posting.
        mCecOffHandler.postDelayed(() -> sendCecOffToAllConnectedDevices(), TimeUnit.SECONDS.toMillis(sec));
    }

    @Override
    public void removeAllMessages() {
        // A null token removes every pending callback on this handler, cancelling any delayed
        // power-off still waiting.
        mCecOffHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setCEC(boolean enabled){
        mSrvCfg.setPropertyBoolean("enable-cec", enabled);
    }

    @Override
    public boolean isCECEnabled(){
        return mSrvCfg.getPropertyBoolean("enable-cec", true);
    }

    @AnyThread
    public synchronized void sendCommand(HdmiPort port, HdmiCec cec) {
        final CecCommand cecCommand = new CecCommand(port, cec, mHDMIHalManager);
        // Replace any pending command for the same port with the newest one
        mCommandQueue.remove(cecCommand);
        mCommandQueue.offer(cecCommand);
    }
}
