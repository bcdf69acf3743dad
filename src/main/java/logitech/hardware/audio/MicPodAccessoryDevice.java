package logitech.hardware.audio;

/**
 * Describes the functions of Mic Pods, which are wireless mics.
 */

public class MicPodAccessoryDevice extends AudioAccessoryDeviceImpl {

    /**
     * Serial number is unique across all Accessory Devices.
     *
     * @return The serial number of the Mic Pod
     */
    public String getSerialNumber() {
        return null;
    }

    /**
     * Gets Firmware version of this Mic Pod.
     *
     * @return Firmware version of the Mic Pod
     */
    public String getFirmwareVersion() {
        return null;
    }

    /**
     * Mic Pods are wireless and can connect/disconnect dynamically.
     *
     * @return True if connected
     */
    public boolean connected() {
        return false;
    }
}
