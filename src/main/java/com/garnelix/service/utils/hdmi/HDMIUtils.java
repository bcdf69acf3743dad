/*
 * Static helpers over a list of HDMI statuses: one counts the connected entries, the other picks
 * out the entries whose index is 0 and 1.
 */
package com.garnelix.service.utils.hdmi;

import com.garnelix.service.models.hdmi.HDMIStatus;

import java.util.List;

public final class HDMIUtils {

    private HDMIUtils() {

    }

    public static int getHdmiPluggedNumber(List<HDMIStatus> statusList) {
        // A null or empty list gives 0 instead of an exception.
        if (statusList == null || statusList.isEmpty()) return 0;
        return (int) statusList.stream().filter(HDMIStatus::isConnected).count();
    }

    public static HDMIStatus[] findHdmi1AndHdmi2Status(List<HDMIStatus> statusList) {
        HDMIStatus hdmiOut1Status = null;
        HDMIStatus hdmiOut2Status = null;

        // Unlike the count, this loop needs a non-null list; if an index appears more than once,
        // the later entry wins.
        for (HDMIStatus status : statusList) {
            if (status.getIndex() == 0) {
                hdmiOut1Status = status;
            } else if (status.getIndex() == 1) {
                hdmiOut2Status = status;
            }
        }
        // Slot 0 holds the index-0 status and slot 1 holds the index-1 status; either slot is null
        // when the list has no such entry.
        return new HDMIStatus[]{hdmiOut1Status, hdmiOut2Status};
    }
}
