package logitech.provider;

/**
 * getName returns "" and getMaximumOccupancy returns 0 here; neither ever returns null.
 */
public class RoomSettings {

    /**
     * Defines the room's name to display in screen share meetings.
     *
     * @param name - name of the room
     *
     */
    public void setName(String name) {
    }

    /**
     * Gets the room's name.
     *
     * @return the room's name
     */
    public String getName() {
        return "";
    }

    /**
     * Defines the maximum number of people in the room.
     *
     * @param numberOfPeople - number of persons who fit in room
     */
    public void setMaximumOccupancy(int numberOfPeople) {

    }

    /**
     * Gets the maximum occupancy of the room
     *
     * @return maximum room occupancy
     */
    public int getMaximumOccupancy() {
        return 0;
    }
}
