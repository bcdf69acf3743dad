package com.garnelix.service.aicvservice;

import com.garnelix.service.aicvservice.IAICVServiceListener;
import com.garnelix.service.models.aicv.AICVExecutionMode;
import com.garnelix.service.models.aicv.AICVPersonCounterMode;
import com.garnelix.service.models.video.IpcFrame;

interface IAICVService {
    void registerListener(IAICVServiceListener listener);
    void unregisterListener(IAICVServiceListener listener);
    void setPersonCounterMode(in AICVPersonCounterMode mode);
    AICVPersonCounterMode getPersonCounterMode();
    int getPersonCountAverage();
    int getPersonCountInstant();
    void notifyMainstreamStart();
    void notifyMainstreamStop();
    void setExecutionMode(in AICVExecutionMode mode);
    AICVExecutionMode getExecutionMode();
    void pause(IBinder token);
    boolean resume(IBinder token);
    boolean resumeWithoutToken();
    boolean isPaused();
    void setVfFrameForTest(in IpcFrame frame);
    boolean recordVf(String filepath, float fps, float duration, int qualityPercentage);
}
