package com.garnelix.service.fwupdate;

import com.garnelix.service.fwupdate.IFWUpdateListener;
import com.garnelix.service.models.update.FWUpdateGlobalState;
import com.garnelix.service.models.update.FWUpdateReturnCode;
import com.garnelix.service.models.update.FWUpdateSubsystem;
import com.garnelix.service.models.update.ScheduledUpdateConfiguration;

interface IFWUpdateService {
    void registerListener(IFWUpdateListener listener);
    void unregisterListener(IFWUpdateListener listener);
    String getVersion(boolean next);
    String getCollabOSVersion(boolean next);
    String getVersionName(boolean next);
    String getVersionDescription(boolean next);
    String getVersionNotesURL(boolean next);
    FWUpdateGlobalState getCurrentUpdateState();
    FWUpdateReturnCode checkForNewVersion();
    String getSubsystemCurrentVersion(in FWUpdateSubsystem subsystem);
    String getSubsystemHwVersion(in FWUpdateSubsystem subsystem);
    FWUpdateReturnCode updateTo(String version, boolean force, boolean ignoreMeeting, boolean ignoreUserActivity);
    FWUpdateReturnCode updateWithZip(String filePath, boolean force, boolean ignoreMeeting, boolean ignoreUserActivity);
    FWUpdateReturnCode updateNow(boolean ignoreMeeting, boolean ignoreUserActivity);
    FWUpdateReturnCode updateNowOrPostpone(boolean ignoreMeeting, boolean ignoreUserActivity, String updateToVersion, boolean forced, int retryWaitMinutes);
    FWUpdateReturnCode setSchedule(in ScheduledUpdateConfiguration conf);
    ScheduledUpdateConfiguration getSchedule();
    FWUpdateReturnCode setPeriodicCheckPeriod(int mins);
    int getPeriodicCheckPeriod();
    FWUpdateReturnCode startPeriodicVersionCheck();
    FWUpdateReturnCode startPeriodicDisasterCheck();
    FWUpdateReturnCode startPeriodicRoutineCheck();
    void setOtaServerUrl(String url);
    String getOtaServerUrl();
    void setOtaChannel(String channel);
    String getOtaChannel();
    void cleanArtifacts();
    void setDesiredVersion(String version);
    FWUpdateReturnCode checkSystem(boolean recover, boolean allowDownloading);
    FWUpdateReturnCode disasterCheckSystem(boolean forced);
    FWUpdateReturnCode updateWithFile(in FWUpdateSubsystem subsystem, String filePath);
}
