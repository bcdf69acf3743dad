package us.zoom.zr.vendoros;

/**
 * Zoom Rooms state query type.
 */
public interface ZoomRoomsStateQueryType {

  /**
   * Query Zoom Rooms state
   */
  int QUERY_TYPE_ZOOM_ROOMS_STATE = 1;

  /**
   * Query annotating state
   */
  int QUERY_TYPE_ANNOTATING_STATE = 2;

  /**
   * Query video state
   */
  int QUERY_TYPE_VIDEO_STATE = 3;

}
