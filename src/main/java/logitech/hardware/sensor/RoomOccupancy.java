/*
 * Models a room occupancy reading: a measurement holding per-person entries and a stored head
 * count, plus status bit flags and action names for occupancy changes.
 */
package logitech.hardware.sensor;

import android.graphics.Rect;

import java.util.List;

public class RoomOccupancy {
    /**
     * Each status value is its own bit (1, 16 and 256), so several can be OR'ed into one int; for
     * example VALID with LOW_LIGHT gives 17, and each is tested with a bitwise AND.
     */
    public static final int STATUS_VALID = 1;
    public static final int STATUS_LOW_LIGHT = 1 << 4;
    public static final int STATUS_CONFUSED = 1 << 8;

    /**
     * Inner classes are not static, so creating one needs an enclosing RoomOccupancy instance.
     */
    public class PersonMeasurement {
        int flags;
        Rect boundingBox;
        float confidence;
    }

    public class Measurement {
        public List<PersonMeasurement> people;

        /**
         * Returns the stored count field; nothing here derives it from the people list, so the two
         * can differ.
         */
        int getNumberOfPeople() {
            return numPeople;
        }

        private int numPeople;
    }

    public Measurement getOccupancyDetails() { return null; }

    public int getOccupancy() { return 0; }

    public int getMaximumRoomOccupancy() { return 0; }

    public static final String ACTION_ROOM_OCCUPANCY_CHANGED = null;
    public static final String ACTION_ROOM_NOW_OCCUPIED = null;
    public static final String ACTION_ROOM_NOW_EMPTY = null;
}
