package logitech.hardware.audio;

/**
 * Describes the info of the speakers.
 */

public class SpeakerDevice {
}
