package logitech.hardware.display;

import android.view.Display;

public class DisplayManagerExtension {
    /**
     * Display category for meeting content display.
     */
    public static final String DISPLAY_CATEGORY_PRIMARY_MEETING_CONTENT = "logitech.hardware.display.category.PRIMARY_MEETING_CONTENT";

    /**
     * Display category for meeting chat sidebar display.
     */
    public static final String DISPLAY_CATEGORY_SECONDARY_MEETING_CONTENT = "logitech.hardware.display.category.SECONDARY_MEETING_CONTENT";

    /**
     * Display category for PTZ controller.
     */
    public static final String DISPLAY_CATEGORY_ROOM_CONTROL = "logitech.hardware.display.category.CONTROL";

    /**
     * Display category for Status display.
     */
    public static final String DISPLAY_CATEGORY_ROOM_STATUS = "logitech.hardware.display.category.STATUS";

    /**
     * Display flag for system mandatory display.
     */
    public static final int DISPLAY_FLAG_FOO = 1;

    public DisplayManagerExtension() {

    }

    /**
     * @see #DISPLAY_CATEGORY_PRIMARY_MEETING_CONTENT
     * @see #DISPLAY_CATEGORY_ROOM_STATUS
     *
     * @param category display category
     */
    public Display[] getDisplays(String category) {
        // Returns null, so callers must check before iterating.
        return null;
    }

    /**
     * gets extended display flags, see {@link #DISPLAY_FLAG_FOO}.
     */
    public int getDisplayFlags(int displayId) {
        // Returns 0, meaning no extended flag is set.
        return 0;
    }

    /**
     * return display unique "category"
     * @param displayId display id
     */
    public String getDisplayCategory(int displayId) {
        // Returns null for every display id.
        return null;
    }

}
