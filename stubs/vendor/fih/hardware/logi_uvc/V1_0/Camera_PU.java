// Stand-in for the vendor.fih.hardware.logi_uvc@1.0 HIDL struct Camera_PU (UVC gadget HAL, not on this
// machine): the processing-unit control values the camera side reports to the USB host.
package vendor.fih.hardware.logi_uvc.V1_0;

public final class Camera_PU {
    public int UVC_PU_BACKLIGHT_COMPENSATION;
    public int UVC_PU_BRIGHTNESS;
    public int UVC_PU_CONTRAST;
    public int UVC_PU_GAIN;
    public int UVC_PU_PWF;
    public int UVC_PU_SATURATION;
    public int UVC_PU_SHARPNESS;
    public int UVC_PU_WBT;
    public int UVC_PU_WBT_AUTO;
}
