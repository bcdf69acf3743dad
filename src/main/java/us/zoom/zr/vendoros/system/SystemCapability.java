/*
 * Defines twelve single-bit int flags, bits 0 through 11, so any set of them fits in one int,
 * combined with OR and tested with AND.
 */
package us.zoom.zr.vendoros.system;

public interface SystemCapability {

    /**
     * Each flag is 1 shifted left by its bit index, for example 1 << 11 = 2048.
     */
    int ZRAPI_SYSTEM_CAP_ACCESS_ZOOM_CLOUD_4_COMMAND   = 0x1 << 0;
    int ZRAPI_SYSTEM_CAP_SLEEP                         = 0x1 << 1;
    int ZRAPI_SYSTEM_CAP_SCREEN_CONTROL                = 0x1 << 2;
    int ZRAPI_SYSTEM_CAP_RESTART_OS                    = 0x1 << 3;
    int ZRAPI_SYSTEM_CAP_GET_ACTIVATION_CODE           = 0x1 << 4;
    int ZRAPI_SYSTEM_CAP_SHUTDOWN_OS                   = 0x1 << 5;
    int ZRAPI_SYSTEM_CAP_DELIVER_PAIRING_CODE          = 0x1 << 6;
    int ZRAPI_SYSTEM_CAP_SYSTEM_SETTINGS               = 0x1 << 7;
    int ZRAPI_SYSTEM_CAP_GET_PAIRING_CODE              = 0x1 << 8;
    int ZRAPI_SYSTEM_CAP_CHANGE_SCREEN_BRIGHTNESS      = 0x1 << 9;
    int ZRAPI_SYSTEM_CAP_GET_WORK_MODE                 = 0x1 << 10;
    int ZRAPI_SYSTEM_CAP_SYSTEM_LOGS                   = 0x1 << 11;

}
