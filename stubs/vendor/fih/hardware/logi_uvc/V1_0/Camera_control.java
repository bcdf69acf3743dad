// Stand-in for the vendor.fih.hardware.logi_uvc@1.0 HIDL struct Camera_control (UVC gadget HAL, not on
// this machine): the camera-terminal control values the camera side reports to the USB host.
package vendor.fih.hardware.logi_uvc.V1_0;

public final class Camera_control {
    public int UVC_CT_AE_MODE;
    public int UVC_CT_AE_PRIORITY;
    public int UVC_CT_EXP_TIME_ABS;
    public int UVC_CT_FOCUS_ABS;
    public int UVC_CT_FOCUS_AUTO;
    public int UVC_CT_ZOOM_ABS;
    public int UVC_CT_PANTILT_RELATIVE;
}
