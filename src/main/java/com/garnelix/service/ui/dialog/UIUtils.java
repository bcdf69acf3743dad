package com.garnelix.service.ui.dialog;

import android.content.Context;
import android.os.SystemProperties;

import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.ui.R;
import com.garnelix.service.utils.RoomType;

public final class UIUtils {
    private UIUtils() {
    }

    /**
     * Check if develop options are enabled. It can be enabled by enabling the developer mode or
     * setting property com.garnelix.debug-ui to true.
     *
     * @param context Context used to read the developer mode setting.
     * @return true - if develop options are enabled, otherwise - false.
     */
    public static boolean isDevelopOptionsEnabled(Context context) {
        // The system property is checked first, so the developer mode setting is only read when
        // the property is false or unset.
        return SystemProperties.getBoolean("com.garnelix.debug-ui", false) ||
                ServiceConfiguration.isDeveloperMode(context);
    }

    /**
     * UNKNOWN and any room type without its own case get the default title. A null roomType throws
     * NullPointerException at the switch.
     */
    public static int getRoomTypeTitleId(RoomType roomType) {
        switch (roomType) {
            case ZOOM:
                return R.string.transfer_to_host_mode_dialog_title_zoom;
            case MS_TEAMS:
                return R.string.transfer_to_host_mode_dialog_title_teams;
            case LOCAL_SHARE:
                return R.string.transfer_to_host_mode_dialog_title_local;
            case UNKNOWN:
                return R.string.transfer_to_host_mode_dialog_title_default;
            default:
                return R.string.transfer_to_host_mode_dialog_title_default;
        }
    }
}
