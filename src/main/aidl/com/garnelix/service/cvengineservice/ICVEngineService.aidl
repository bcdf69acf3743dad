package com.garnelix.service.cvengineservice;

import com.garnelix.service.cvengineservice.ICVEngineServiceListener;
import com.garnelix.service.models.aicv.CVStartResult;
import com.garnelix.service.models.ptzf.PtzData;
import com.garnelix.service.models.video.IpcFrame;

interface ICVEngineService {
    CVStartResult start(boolean shouldUseCachedControls, int executionMode, int personCounterMode);
    void stop();
    void registerListener(ICVEngineServiceListener listener);
    void unregisterListener(ICVEngineServiceListener listener);
    void setPersonCounterMode(int mode);
    int getPersonCounterMode();
    int getPersonCountAverage();
    int getPersonCountInstant();
    void notifyMainstreamStart();
    void notifyMainstreamStop();
    void notifyActivationRequested();
    void notifyPause();
    void setExecutionMode(int executionMode);
    int getExecutionMode();
    void setCurrentMainstreamResolution(int height, int width);
    void setHomePosition(in PtzData ptzData);
    int getPid();
    boolean setVfFrameForTest(in IpcFrame frame);
    boolean recordVf(String filepath, float fps, float duration, int qualityPercentage);
}
