package us.zoom.zr.vendoros;

/**
 * ZR system device mode status.
 */
public class ZRSystemDeviceModeStatus {
  //Device mode idle.
  public final static int USB_DEVICE_MODE_IDLE = 0;
  //Device mode usb plugin.
  public final static int USB_DEVICE_MODE_PLUGIN = 1;
  //Device mode active
  public final static int USB_DEVICE_MODE_ACTIVE = 2;
}
