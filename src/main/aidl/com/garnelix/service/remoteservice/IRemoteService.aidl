package com.garnelix.service.remoteservice;

import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.remote.RemoteMode;
import com.garnelix.service.remoteservice.IRemoteListener;

interface IRemoteService {
    RemoteMode bindMode(in RemoteMode remoteMode, IBinder modeBinder);
    void unbindMode(IBinder modeBinder);
    RemoteMode getRemoteMode();
    PtzData getHomePosition();
    void setHomePosition(in PtzData ptzData);
    PtzData getPresetPosition();
    void setPresetPosition(in PtzData ptzData);
    void registerListener(IRemoteListener listener);
    void unregisterListener(IRemoteListener listener);
}
