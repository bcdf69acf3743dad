/*
 * Decides when AICV is paused or resumed, and passes each decision to the delegate. Binder clients
 * pause by handing in a token; each token is linked to death so that a client that dies resumes as
 * if it had asked to. Resume through requestResume happens only once no tokens remain and the mode
 * is RESTRICTED_AUTO or ROOM_WATCH. A PTZ move pauses in the automatic modes. The home button
 * clears all tokens and resumes whatever the mode. Every public method is synchronized because
 * death callbacks arrive on binder threads and share the token map.
 */
package com.garnelix.service.aicvservice;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelix.service.models.aicv.AICVExecutionMode;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This class makes decision when AICV should be paused and resumed
 */
public class AicvPauseControllerImpl implements AicvPauseController {

    private final static String TAG = "Logi_AICV_" + AicvPauseControllerImpl.class.getSimpleName();

    @NonNull
    private final AicvPauseControllerDelegate mDelegate;

    /**
     * Keeps each recipient so the exact object passed to linkToDeath can later be unlinked.
     */
    private final Map<IBinder, IBinder.DeathRecipient> mPauseTokens = new HashMap<>();

    public AicvPauseControllerImpl(@NonNull final AicvPauseControllerDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    synchronized public void onMainstreamStarted() {
        // Reports the unpaused state without calling doResume, then drops every outstanding pause
        // request.
        mDelegate.onPauseStateUpdated(false);
        removePauseTokens();
    }

    @Override
    synchronized public void onHomeButtonPressed() {
        removePauseTokens();
        // Unlike requestResume, this resumes even in DISABLED or MANUAL mode.
        resume();
    }

    @Override
    synchronized public void onPtzPositionChanged() {
        AICVExecutionMode executionMode = mDelegate.getCurrentExecutionMode();
        if (AICVExecutionMode.DISABLED.equals(executionMode) || AICVExecutionMode.MANUAL.equals(executionMode)) {
            return;
        }
        pause();
    }

    @Override
    synchronized public void requestPause(@NonNull IBinder token) {
        IBinder.DeathRecipient deathRecipient = linkToDeath(token);
        if (deathRecipient == null) {
            return;
        }
        mPauseTokens.put(token, deathRecipient);
        // The token is stored before pausing so that a later requestResume or a client death can
        // find it.
        pause();
    }

    @Override
    synchronized public boolean requestResume(@Nullable IBinder token) {
        if (token != null) {
            // An unknown token gives null here, which makes unlinkToDeath return at once.
            IBinder.DeathRecipient deathRecipient = mPauseTokens.remove(token);
            unlinkToDeath(token, deathRecipient);
        }

        // If another client still holds a pause, AICV stays paused. For example, with two tokens
        // stored, resuming one returns false.
        if (mPauseTokens.size() != 0) {
            return false;
        }

        AICVExecutionMode executionMode = mDelegate.getCurrentExecutionMode();
        if (!AICVExecutionMode.RESTRICTED_AUTO.equals(executionMode) && !AICVExecutionMode.ROOM_WATCH.equals(executionMode)) {
            return false;
        }

        resume();
        return true;
    }

    private IBinder.DeathRecipient linkToDeath(@NonNull IBinder token) {
        // Runs on a binder thread when the client dies and takes this object's lock through
        // requestResume.
        IBinder.DeathRecipient deathRecipient = () -> requestResume(token);
        try {
            // A failed link is logged and returns null, so the token is not stored.
            token.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "linkToDeath(): got RemoteException", e);
            return null;
        }
        return deathRecipient;
    }

    private void unlinkToDeath(@NonNull IBinder token, @Nullable IBinder.DeathRecipient deathRecipient) {
        if (deathRecipient == null) {
            return;
        }
        try {
            token.unlinkToDeath(deathRecipient, 0);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "unlinkToDeath() got NoSuchElementException", e);
        }
    }

    private void pause() {
        mDelegate.doPause();
    }

    private void resume() {
        mDelegate.doResume();
    }

    private void removePauseTokens() {
        // Unlinking before clearing keeps a later client death from calling requestResume for a
        // token that is already gone.
        mPauseTokens.forEach(this::unlinkToDeath);
        mPauseTokens.clear();
    }
}
