// Stand-in for the vendor gpio@1.0 HAL callback interface IGPIOListener: a monitored GPIO port
// changed its level. Stub is the in-process base that callers extend.
package vendor.logitech.hardware.gpio.V1_0;

public interface IGPIOListener {

    void onValueChanged(String port, int value);

    abstract class Stub implements IGPIOListener {
    }
}
