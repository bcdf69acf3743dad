package us.zoom.zr.vendoros.audio;

import java.util.ArrayList;

/**
 * IUltrasonicDeviceManager is used to control ultrasonic audio transferring for pairing physical barcode.
 */
public interface IUltrasonicDeviceManager {
  /**
   * Ultrasonic device is ready or not for pairing
   *
   * @return state of ready or not
   */
  boolean isReady();

  /**
   * Start or stop generating ultrasonic audio signals for Ultrasonic device pairing
   *
   * @param active start or stop
   * @return is successful or not
   */
  boolean start(boolean active);

  /**
   * Set noise or constant volume level for Ultrasonic device
   *
   * @param volume int value. unit dbfs(decibels relative to full scale)
   * @return is successful or not
   */
  boolean setVolume(int volume);

  /**
   * Set tone duration for Ultrasonic device
   *
   * @param duration int value
   * @return is successful or not
   */
  boolean setToneDuration(int duration);

  /**
   * Set frequency data value for Ultrasonic device
   *
   * @param values data list
   * @return is successful or not
   */
  boolean setFrequencyData(ArrayList<Integer> values);
}
