/*
 * Stand-in for the platform service that owns the collaboration (meeting) state, registered in
 * ServiceManager as "logitechplatformservice" by another program on the device. It keeps the state
 * it is given and announces each change with CollaborationStateManager's broadcasts:
 * COLLAB_STATE_CHANGED (int extra "state"), and CALL_STARTED / CALL_ENDED when the device enters
 * or leaves a call (audio or video call state).
 */
package logitech.hardware.app;

import android.content.Context;
import android.content.Intent;

public class LogitechPlatformService extends ILogitechPlatformService.Stub {

    private final Context mContext;
    private int mState = CollaborationStateManager.STATE_IDLE;

    public LogitechPlatformService(Context context) {
        mContext = context;
    }

    @Override
    public synchronized int getCollaborationState() {
        return mState;
    }

    /** Accepts STATE_IDLE..STATE_SCREEN_SHARE. */
    @Override
    public boolean setCollaborationState(int state) {
        if (state < CollaborationStateManager.STATE_IDLE
                || state > CollaborationStateManager.STATE_SCREEN_SHARE) {
            return false;
        }
        final boolean wasInCall;
        synchronized (this) {
            if (mState == state) {
                return true;
            }
            wasInCall = isCall(mState);
            mState = state;
        }
        mContext.sendBroadcast(new Intent(CollaborationStateManager.ACTION_COLLAB_STATE_CHANGED)
                .putExtra(CollaborationStateManager.EXTRA_COLLAB_STATE, state));
        if (!wasInCall && isCall(state)) {
            mContext.sendBroadcast(new Intent(CollaborationStateManager.ACTION_COLLAB_STATE_CALL_STARTED));
        } else if (wasInCall && !isCall(state)) {
            mContext.sendBroadcast(new Intent(CollaborationStateManager.ACTION_COLLAB_STATE_CALL_ENDED));
        }
        return true;
    }

    @Override
    public synchronized boolean isInCall() {
        return isCall(mState);
    }

    private static boolean isCall(int state) {
        return state == CollaborationStateManager.STATE_CALL
                || state == CollaborationStateManager.STATE_VIDEO_CALL;
    }
}
