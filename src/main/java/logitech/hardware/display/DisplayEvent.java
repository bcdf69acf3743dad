package logitech.hardware.display;

/**
 *  Events provide Display status changes
 */
public class DisplayEvent {
    public static final int DISPLAY_ATTACHED = 0;
    /**
     * DISPLAY_REMOVED and DISPLAY_CONNECTING share the value 1, so they can't be told apart by
     * value.
     */
    public static final int DISPLAY_REMOVED = 1;
    public static final int DISPLAY_CONNECTING = 1;
    public static final int DISPLAY_TURNED_OFF = 2;
    public static final int DISPLAY_INPUT_CHANGED = 3;
}
