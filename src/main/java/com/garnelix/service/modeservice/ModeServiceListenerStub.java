/*
 * Empty IModeListener binder whose callbacks do nothing, so subclasses override only the events
 * they need.
 */
package com.garnelix.service.modeservice;

import com.garnelix.service.models.mode.DeviceMode;

/** Mode Listener Stub. */
public class ModeServiceListenerStub extends IModeListener.Stub {

  @Override
  public void onModeChanged(DeviceMode deviceMode) {}

  @Override
  public void onUsbConnection(boolean isConnected) {}

  @Override
  public void onUsbStableConnection(boolean isConnected) {}
}
