/*
 * Implements every IRemoteListener callback as an empty method on top of the Binder Stub, so a
 * listener can subclass it and override only the callbacks it handles.
 */
package com.garnelix.service.remoteservice;

import com.garnelix.service.models.remote.PresetType;
import com.garnelix.service.models.remote.RemoteMode;

public class RemoteListenerStub extends IRemoteListener.Stub {

    @Override
    public void onModeChanged(RemoteMode deviceMode) {
    }

    @Override
    public void onPresetSaved(PresetType presetType) {
    }

    @Override
    public void onHomeButtonPressed() {

    }
}
