/*
 * Receives motor state changes the manager forwards from its HAL callback stub.
 */
package com.garnelix.service.halmanager.ptzf;

public interface PTZFHalMotorListener {
    void onMotorStateChange(int motorType, boolean motorState);
}
