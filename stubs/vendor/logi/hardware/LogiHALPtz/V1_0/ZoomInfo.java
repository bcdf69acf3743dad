// Stand-in for the vendor.logi.hardware.LogiHALPtz@1.0 HIDL struct ZoomInfo (device HAL, not on this
// machine). The callers only pass it on and read no field, so it has none.
package vendor.logi.hardware.LogiHALPtz.V1_0;

public final class ZoomInfo {
}
