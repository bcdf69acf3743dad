/*
 * Keeps the device state's micpod list in step with the audio service. start posts a first
 * collectInfo to the handler and registers a listener whose micpod-connection callback posts
 * collectInfo again, so topology reads and state updates run on the handler. collectInfo asks the
 * service for the whole topology, has AudioTopologyParser pick out the micpods and passes the full
 * list to the device info manager. stop unregisters the listener before the base class stops.
 */
package com.garnelix.service.config.manager.micpod;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garnelix.service.audioservice.IAudioService;
import com.garnelix.service.audioservice.IAudioServiceListener;
import com.garnelix.service.config.IDeviceListener;
import com.garnelix.service.config.manager.BaseInternalSourcedManager;
import com.garnelix.service.config.manager.device.IDeviceInfoManager;
import com.garnelix.service.models.audio.AudioBoardStatus;
import com.garnelix.service.models.audio.CallState;
import com.garnelix.service.models.audio.OptionalResult;
import com.garnelix.service.models.audio.Topology;

import java.util.ArrayList;
import java.util.List;

/**
 * The responsibility of this class is get and handle micpod connections.
 * This class should observe audio service events and update at connection
 * changes list of {@link MicpodPeripheral}
 */
public class InternalMicPodManager extends BaseInternalSourcedManager<IAudioService> {

    @NonNull
    private final AudioTopologyParser topologyParser;

    /**
     * This field is static, so each new instance overwrites the tag used in every instance's log
     * calls.
     */
    private static String TAG;

    public InternalMicPodManager(
            @NonNull Handler handler,
            @NonNull IDeviceInfoManager deviceInfoManager,
            @NonNull IDeviceListener deviceListener,
            @NonNull AudioTopologyParser topologyParser
    ) {
        super(handler, deviceInfoManager, deviceListener);
        this.topologyParser = topologyParser;
        TAG = getTag();
    }

    @Override
    public void start(@NonNull IAudioService source) {
        super.start(source);
        // collectInfo is posted rather than called, so it runs later on the handler and checks
        // mSource at that point. The listener is registered right after, so a connection change
        // may queue a second collection.
        mHandler.post(this::collectInfo);
        try {
            Log.i(TAG, "Registering audio service listener");
            source.registerListener(audioServiceListener);
        } catch (RemoteException re) {
            Log.e(TAG, "Can't register audio listener", re);
        }
    }

    @Override
    public void stop() {
        // Unregistering needs the source, so it runs before super.stop() clears it. Without one,
        // only an error is logged.
        if (mSource != null) {
            try {
                Log.i(TAG, "Unregistering audio service listener");
                mSource.unregisterListener(audioServiceListener);
            } catch (RemoteException re) {
                Log.e(TAG, "Can't register audio listener", re);
            }
        } else {
            Log.e(TAG, "Can't register audio listener, service is null");
        }
        super.stop();
    }

    private void collectInfo() {
        Log.i(TAG, "Collecting MicpodInfo");
        if (mSource == null) {
            Log.e(TAG, "AudioService is null can't collect Micpod info");
            return;
        }

        try {
            OptionalResult topologyResult = mSource.getTopology();
            // On a failed status or null data the method returns without updating, so the
            // previously stored micpod list stays in the device state.
            if (!topologyResult.getStatus()) {
                Log.e(TAG, "Result status is false, can't get micpod info");
                return;
            }
            ArrayList<Topology> topologyData = topologyResult.getTopologyData();
            if (topologyData == null) {
                Log.e(TAG, "Topology data is null, can't get micpod info");
                return;
            }
            // The full current list is passed on even when it is empty, for example when no
            // topology entry has a micpod id.
            List<MicpodPeripheral> micpodPeripherals = topologyParser.getMicpods(topologyData);

            Log.i(TAG, "Connected micpods: " + micpodPeripherals);

            updateDeviceAndNotify(mDeviceInfoManager
                    .newStateBuilder()
                    .setMicpods(micpodPeripherals)
            );

        } catch (RemoteException re) {
            Log.e(TAG, "RemoteException while getting audio topology", re);
        }
    }

    @NonNull
    private final IAudioServiceListener audioServiceListener = new IAudioServiceListener.Stub() {

        @Override
        public void onMuteChanged(boolean b) {
        }

        @Override
        public void onCallStateChanged(CallState callState) {
        }

        @Override
        public void onMicpodConnectionChanged(boolean connected) {
            // The connected flag is ignored. Any change triggers a fresh read of the whole
            // topology, posted so that it runs on the handler like the first collection.
            mHandler.post(InternalMicPodManager.this::collectInfo);
        }

        @Override
        public void onAudioBoardStatusChanged(AudioBoardStatus audioBoardStatus) {
        }
    };

}
