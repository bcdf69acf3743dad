package logitech.hardware.app;

import android.os.RemoteException;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * CollaborationStateManager class act as the Helper api
 * to set and get the Collaboration States.
 */
public class CollaborationStateManager {

    private static final String TAG = "CollaborationStateManager";
    private static final String LOGITECH_PLATFORM_SERVICE = "logitechplatformservice";

    /**
     * Constant for broadcast intent for collaboration device state changed.
     */
    public static final String ACTION_COLLAB_STATE_CHANGED =
            "logitech.intent.action.COLLAB_STATE_CHANGED";

    /**
     * Constant for broadcast intent for collaboration device call started.
     */
    public static final String ACTION_COLLAB_STATE_CALL_STARTED =
            "logitech.intent.action.COLLAB_STATE_CALL_STARTED";

    /**
     * Constant for broadcast intent for collaboration device call ended.
     */
    public static final String ACTION_COLLAB_STATE_CALL_ENDED =
            "logitech.intent.action.COLLAB_STATE_CALL_ENDED";

    /**
     * Used as a name for int extra containing {@link CollabState} value on
     * {@link #ACTION_COLLAB_STATE_CHANGED} broadcast.
     */
    public static final String EXTRA_COLLAB_STATE = "state";

    /**
     * State for idle.
     */
    public static final int STATE_IDLE = 0;

    /**
     * State for call.
     */
    public static final int STATE_CALL = 1;

    /**
     * State for audio call.
     * Note: This is a Synonym for STATE_CALL
     */
    public static final int STATE_AUDIO_CALL = STATE_CALL;

    /**
     * State for video call.
     */
    public static final int STATE_VIDEO_CALL = 2;

    /**
     * State for whiteboarding.
     */
    public static final int STATE_WHITEBOARD = 3;

    /**
     * State for screen sharing.
     */
    public static final int STATE_SCREEN_SHARE = 4;

    /** @hide */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CollabState {}

    /** Creates a new manager. */
    public CollaborationStateManager() {
    }

    /**
     * Returns Collaboration state of the device.
     *
     * @return Collaboration state of the device
     */
    @CollabState
    public int getState() {
        // Starts at 0, which is STATE_IDLE, so a missing service or a failed call reads as idle. A
        // returned 1 can mean STATE_CALL or STATE_AUDIO_CALL, since they share a value.
        @CollabState
        int collabState = 0;
        // The service is looked up again on every call rather than cached, so a restarted service
        // is picked up without extra handling.
        final ILogitechPlatformService mLogitechPlatformService = getLogitechPlatformService();
        if (mLogitechPlatformService != null) {
            try {
                collabState = mLogitechPlatformService.getCollaborationState();
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
                // Returns the unchanged default, so any remote failure reports STATE_IDLE.
                return collabState;
            }
        }
        return collabState;
    }

    /**
     * Sets device collaboration state.
     *
     * @param mode {@link CollabState}
     */
    public void setState(@CollabState int mode) {
        Log.v(TAG,"setState called");
        ILogitechPlatformService mLogitechPlatformService = getLogitechPlatformService();
        if (mLogitechPlatformService != null) {
            try {
                // The result is only logged, so callers of setState cannot tell whether the change
                // was accepted.
                final boolean res = mLogitechPlatformService.setCollaborationState(mode);
                Log.v(TAG,"Result for setState is = " + res);
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
            }
        }
    }

    /**
     * @return true if the platform service reports that the device is in a call.
     */
    public boolean isInCall() {
        // Stays false when the service is not registered or the remote call fails.
        boolean res = false;
        final ILogitechPlatformService mLogitechPlatformService = getLogitechPlatformService();
        if (mLogitechPlatformService != null) {
            try {
                res = mLogitechPlatformService.isInCall();
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Error occured while connecting to remote API");
                return false;
            }
        }
        return res;
    }

    /**
     * Gets a remote service stub
     *
     * @return {@link ILogitechPlatformService}
     */
    private ILogitechPlatformService getLogitechPlatformService() {
        // Yields null when no service is registered under this name, and every caller checks for
        // that.
        return ILogitechPlatformService.Stub.asInterface(
                android.os.ServiceManager.getService(LOGITECH_PLATFORM_SERVICE));
    }
}
