package us.zoom.zr.vendoros;

/**
 * Each state is its own bit, so a combined value like 1|8 = 9 decodes unambiguously.
 */
public interface ZoomRoomsState {
  /**
   * Zoom Rooms is in meeting.
   */
  int ZOOM_ROOMS_IN_MEETING = 1;
  /**
   * Zoom Rooms is in local whiteboard.
   */
  int ZOOM_ROOMS_IN_LOCAL_WHITEBOARD = 1 << 1;
  /**
   * Zoom Rooms is in local presentation. Local presentation is begin of
   * starting sharing screen or annotating on local screen.
   */
  int ZOOM_ROOMS_IN_LOCAL_PRESENTATION = 1 << 2;
  /**
   * Zoom Rooms is in phone call.
   */
  int ZOOM_ROOMS_IN_PHONE_CALL = 1 << 3;

}
