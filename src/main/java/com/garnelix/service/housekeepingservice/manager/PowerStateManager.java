/*
 * Tracks the device power state from screen and shutdown broadcasts, mirrors it to the main board
 * through the STM HAL, and reports changes to a listener. init marks the state On. start connects
 * the HAL, pushes that state to the board and registers the receiver, and stop reverses both.
 * Every handled broadcast maps to a PowerState that is sent to the board. The listener hears only
 * transitions away from the remembered state.
 */
package com.garnelix.service.housekeepingservice.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garnelix.service.halmanager.stm.STMHalManager;
import com.garnelix.service.models.housekeeping.PowerState;
import com.garnelix.service.utils.log.Logger;
import com.garnelix.service.utils.log.LoggerManager;

public class PowerStateManager {
    private static final String TAG = "Logi_HKS_" + PowerStateManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerManager.getDefault().getLogger(TAG);

    public interface IPowerStateListener {
        public void onPowerStateChanged(PowerState state);
    }

    private Context mContext;
    private IPowerStateListener mListener;
    private PowerBroadcastReceiver mPowerReceiver;
    private PowerState mState;
    private STMHalManager mSTMHalMgr;

    /**
     * Off until init. init resets it to On, which start then sends to the board.
     */
    public PowerStateManager() {
        mSTMHalMgr = new STMHalManager();
        mState = PowerState.Off;
    }

    public synchronized boolean init(Context context, IPowerStateListener listener) {
        mContext = context;
        mListener = listener;
        mState = PowerState.On;

        return true;
    }

    /**
     * mPowerReceiver doubles as the started flag, so a second start returns true without
     * reconnecting or registering again.
     */
    public synchronized boolean start() {
        if (mContext == null) {
            return false;
        }

        if (mPowerReceiver != null) {
            return true;
        }

        if (!mSTMHalMgr.connect()) {
            Log.e(TAG, "Failed to connect STM HIDL service");
            return false;
        }
        notifyPowerStateToSubsystem(mState);

        mPowerReceiver = new PowerBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mPowerReceiver, filter);

        return true;
    }

    /**
     * Does nothing unless start registered a receiver, so the HAL is disconnected only when start
     * connected it.
     */
    public synchronized void stop() {
        if (mPowerReceiver == null) {
            return;
        }

        mContext.unregisterReceiver(mPowerReceiver);
        mSTMHalMgr.disconnect();
        mPowerReceiver = null;
    }

    /**
     * Last state taken from a broadcast, or On after init.
     */
    public synchronized  PowerState getPowerState() {
        return mState;
    }

    private class PowerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOGGER.traceMethodCall("action", action);

            if (action == null) {
                return;
            }

            PowerState nextState;
            switch (action) {
                // Shutdown, screen on and screen off are each pushed to the board here.
                case Intent.ACTION_SHUTDOWN:
                    nextState = PowerState.Off;
                    notifyPowerStateToSubsystem(nextState);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    nextState = PowerState.On;
                    notifyPowerStateToSubsystem(nextState);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    nextState = PowerState.Standby;
                    notifyPowerStateToSubsystem(nextState);
                    break;
                default:
                    return;
            }

            // Two SCREEN_OFF broadcasts in a row give one Standby notification to the listener,
            // though both reach notifyPowerStateToSubsystem.
            if (nextState != mState) {
                // Update current state
                Log.d(TAG, "Power state change to " + nextState.name());
                mState = nextState;

                // Notify to listener
                if (mListener != null) {
                    mListener.onPowerStateChanged(mState);
                }
            }
        }
    }

    /**
     * Maps Standby to 2, On to 0 and Off to 1. It writes only when the board's current value
     * differs, so a repeated state makes no HAL write.
     */
    private synchronized void notifyPowerStateToSubsystem(PowerState nextState) {
        if (mSTMHalMgr == null) {
            return;
        }

        int state;
        switch (nextState) {
            case Standby:
                state = 2;
                break;
            case On:
                state = 0;
                break;
            case Off:
                state = 1;
                break;
            default:
                return;
        }

        if (state != mSTMHalMgr.getMainBoardPowerState(0)) {
            mSTMHalMgr.setMainBoardPowerState(0, state);
        }
    }
}
