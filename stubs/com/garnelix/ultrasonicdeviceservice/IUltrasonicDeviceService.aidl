// Stand-in interface of the ultrasonic tone service ("ultrasonicdeviceservice"), another program on
// the device; only the members UltrasonicDeviceManager calls.
package com.garnelix.ultrasonicdeviceservice;

interface IUltrasonicDeviceService {
    boolean isDeviceReady();
    boolean startTone();
    boolean stopTone();
    boolean setToneVolume(int volume);
    boolean setToneDuration(int duration);
    boolean setFrequencyData(in int[] frequencies);
    boolean setFrequencyDataWithDimension(in int[] frequencies, boolean isSerial);
    boolean setFrequencyDataWithDimensionAndCount(in int[] frequencies, boolean isSerial, int playbackCount);
    boolean setChannelCount(int channelCount);
    int getState();
}
