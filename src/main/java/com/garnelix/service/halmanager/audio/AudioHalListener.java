/*
 * Receives HID command notifications that the audio HAL forwards.
 */
package com.garnelix.service.halmanager.audio;

import vendor.fih.hardware.logitech_hid.V1_0.CommandData;

public interface AudioHalListener {
    void notifyHIDCommand(int status, CommandData response);
}
