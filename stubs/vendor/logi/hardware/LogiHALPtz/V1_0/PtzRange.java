// Stand-in for the vendor.logi.hardware.LogiHALPtz@1.0 HIDL struct PtzRange (device HAL, not on this
// machine): a motor range as the HAL delivers it, byte-swapped (see LogiHALPtzDevice).
package vendor.logi.hardware.LogiHALPtz.V1_0;

public final class PtzRange {
    public int min;
    public int max;
    public int resolution;

    @Override
    public String toString() {
        return "{.min = " + min + ", .max = " + max + ", .resolution = " + resolution + "}";
    }
}
