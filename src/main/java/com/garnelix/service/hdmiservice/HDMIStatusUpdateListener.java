/*
 * Callback that receives a list of HDMI statuses when they are updated.
 */
package com.garnelix.service.hdmiservice;

import com.garnelix.service.models.hdmi.HDMIStatus;

import java.util.List;

interface HDMIStatusUpdateListener {
    void onStatusUpdated(List<HDMIStatus> hdmi_status);
}
