// Stand-in interface of the platform's Tap controller service ("tapmanagerservice"), another program
// on the device; only the members TapManager calls.
package logitech.hardware.tap;

import logitech.hardware.tap.TapDevice;

interface ITapManagerService {
    List<TapDevice> getTapDevices();
    TapDevice getTapDevice(String id);
    boolean isTapConnected();
    boolean isTapDisplayReady();
    boolean setTapDisplayOrientation(int displayOrientation);
    int getTapBrightness();
    boolean setTapBrightness(int brightness);
}
