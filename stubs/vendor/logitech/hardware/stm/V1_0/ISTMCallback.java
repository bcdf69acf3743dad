// Stand-in for the vendor stm@1.0 HAL callback interface ISTMCallback: image load progress
// (device, STM_STATUS, progress), USB host plug changes and the factory tool trigger. Stub is the
// in-process base that callers extend.
package vendor.logitech.hardware.stm.V1_0;

public interface ISTMCallback {

    void onUpdate(int device, int status, float progress);

    void onUsbPluggedChanged(boolean plugged);

    void onOqcOobToolTriggered(boolean triggered);

    abstract class Stub implements ISTMCallback {
    }
}
