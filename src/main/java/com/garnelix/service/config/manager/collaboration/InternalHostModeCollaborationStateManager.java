/*
 * Turns a collaboration state code into the device component status. On start it reads the current
 * state once from CollaborationStateManager and then registers a receiver for state-change
 * broadcasts. Both paths pass the code to mStateListener. The listener posts its work through
 * postToHandlerCurrent, builds a state from the device info manager, maps the code to a
 * Component.Status and calls updateDeviceAndNotify. stop unregisters the receiver before calling
 * super.stop().
 */
package com.garnelix.service.config.manager.collaboration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.DeviceInfoManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.syncdatamodel.model.device.Component;

import logitech.hardware.app.CollaborationStateManager;

class InternalHostModeCollaborationStateManager extends BaseInternalSourcedManager<Context> {

	@NonNull
	private final InternalCollaborationStateBroadcastReceiver mCollaborationBroadcastReceiver = new InternalCollaborationStateBroadcastReceiver();
	@NonNull
	private final CollaborationStateManager mCollaborationStateManager = new CollaborationStateManager();

	public InternalHostModeCollaborationStateManager(@NonNull final Handler workerThreadHandler,
													 @NonNull final IDeviceInfoManager deviceInfoManager,
													 @NonNull final IDeviceListener deviceListener) {
		super(workerThreadHandler, deviceInfoManager, deviceListener);
	}

	@Override
	public void start(@NonNull final Context source) {
		super.start(source);
		Log.d(getTag(), "start");
		// Reads the state right away, so the status is set even if no broadcast ever arrives.
		updateCallState();
		source.registerReceiver(mCollaborationBroadcastReceiver, getIntentFilter());
	}

	@Override
	public void stop() {
		// mSource is read before super.stop() runs at the end of this method.
		final Context source = mSource;
		Log.d(getTag(), "stop");
		if (source != null) {
			try {
				source.unregisterReceiver(mCollaborationBroadcastReceiver);
			} catch (final IllegalStateException ise) {
				// The failure is only logged, so super.stop() below still runs.
				Log.w(getTag(), "Failed to unregister listener.", ise);
			}
		}

		super.stop();
	}

	@NonNull
	private IntentFilter getIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("logitech.intent.action.COLLAB_STATE_CHANGED");
		return intentFilter;
	}

	@NonNull
	private final InternalCollaborationStateListener mStateListener = (final int state) -> postToHandlerCurrent(() -> {
		Log.d(getTag(), "CollaborationStateListener received state " + state);
		final DeviceInfoManager.StateBuilder stateBuilder = mDeviceInfoManager.newStateBuilder();
		// Unknown states leave the component status unchanged
		switch (state) {
			case 0:
				stateBuilder.setComponentStatus(Component.Status.IDLE_AVAILABLE);
				break;
			case 1:
				stateBuilder.setComponentStatus(Component.Status.AUDIO_ONLY);
				break;
			case 2:
				stateBuilder.setComponentStatus(Component.Status.IN_USE);
				break;
			case 3:
				stateBuilder.setComponentStatus(Component.Status.WHITEBOARD);
				break;
			case 4:
				stateBuilder.setComponentStatus(Component.Status.SCREEN_SHARE);
				break;
			default:
				break;
		}


		// This runs for every code, including unknown ones, so a notification is still sent with
		// the status left as the builder had it.
		updateDeviceAndNotify(stateBuilder);
	});

	public void updateCallState() {
		postToHandlerCurrent(() -> {
			final int state = mCollaborationStateManager.getState();
			Log.d(getTag(), "updateCallState with a state " + state);
			mStateListener.onStateChanged(state);
		});
	}

	/**
	 * A non-static inner class, so onReceive can reach the outer mStateListener.
	 */
	private class InternalCollaborationStateBroadcastReceiver extends BroadcastReceiver {
		public static final String TAG = "Logi_CfgCSDR";

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.v(TAG, "onReceive: " + action);

			if ("logitech.intent.action.COLLAB_STATE_CHANGED".equals(action)) {
				// If the broadcast has no "state" extra, the code defaults to 0, which the
				// listener maps to IDLE_AVAILABLE.
				final int state = intent.getIntExtra("state", 0);
				Log.v(TAG, "meetingState=" + state);
				mStateListener.onStateChanged(state);
			}
		}
	}
}
