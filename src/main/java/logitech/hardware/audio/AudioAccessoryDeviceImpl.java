package logitech.hardware.audio;

import logitech.hardware.AccessoryDevice;

/**
 * The class which models an audio related Accessory attached to an Video Conferencing
 * System (VCS).
 */

class AudioAccessoryDeviceImpl implements AccessoryDevice {

    /**
     * The class is package-private, so these methods are reached only through its public
     * subclasses.
     */
    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getHealth() {
        return 0;
    }
}
