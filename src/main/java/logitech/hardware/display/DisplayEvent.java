/*
 * Integer codes for display status changes, each distinct and numbered from 0 to 4.
 */
package logitech.hardware.display;

/**
 *  Events provide Display status changes
 */
public class DisplayEvent {
    public static final int DISPLAY_ATTACHED = 0;
    public static final int DISPLAY_REMOVED = 1;
    /**
     * Listed out of numeric order: codes 2 and 3 follow below.
     */
    public static final int DISPLAY_CONNECTING = 4;
    public static final int DISPLAY_TURNED_OFF = 2;
    public static final int DISPLAY_INPUT_CHANGED = 3;
}
