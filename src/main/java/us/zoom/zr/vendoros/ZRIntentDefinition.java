package us.zoom.zr.vendoros;

/**
 * Broadcast action definitions for Zoom Rooms SDK.
 * ZR share them to ZR Client.
 */
public interface ZRIntentDefinition {
  //Action for the system sleep status.
  String EVENT_SYSTEM_SLEEP_STATUS_CHANGED = "us.zoom.zr.vendoros.event.SLEEP_STATUS_CHANGED";
  //Action for the system room occupancy status.
  String EVENT_SYSTEM_ROOM_OCCUPANCY_STATUS_CHANGED = "us.zoom.zr.vendoros.event.ROOM_OCCUPANCY_STATUS_CHANGED";
  //Action for system sensor value changed.
  String EVENT_SYSTEM_SENSOR_VALUE_CHANGED = "us.zoom.zr.vendoros.event.SYSTEM_SENSOR_VALUE_CHANGED";
  //Action for query state of ZoomRooms state
  String EVENT_SYSTEM_QUERY_ZOOM_ROOMS_STATE = "us.zoom.zr.vendoros.event.QUERY_ZOOM_ROOMS_STATE";
  //Action for the activation code ready event
  String EVENT_SYSTEM_ACTIVATION_CODE_READY = "us.zoom.zr.vendoros.event.ACTIVATION_CODE_READY";
  //Action for the camera shutter status event
  String EVENT_CAMERA_SHUTTER_STATUS = "us.zoom.zr.vendoros.event.CAMERA_SHUTTER_STATUS";
  //Action for the microphone mute status event
  String EVENT_MICROPHONE_MUTE_STATUS = "us.zoom.zr.vendoros.event.MICROPHONE_MUTE_STATUS";
  //Action for the audio pairing ultrasonic device status
  String EVENT_ULTRASONIC_DEVICE_STATUS = "us.zoom.zr.vendoros.event.ULTRASONIC_DEVICE_STATUS";
  //Action for the device mode status
  String EVENT_SYSTEM_DEVICE_MODE_STATUS = "us.zoom.zr.vendoros.event.DEVICE_MODE_STATUS";
  //Action for the error in device mode
  String EVENT_SYSTEM_ERROR_IN_DEVICE_MODE = "us.zoom.zr.vendoros.event.ERROR_IN_DEVICE_MODE";
  //Action for the Zoom Rooms State changed event that is from Zoom Rooms
  String EVENT_ZOOM_ROOMS_STATE_CHANGED = "us.zoom.zr.event.ZOOM_ROOMS_STATE_CHANGED";
  //Action for Zoom Rooms annotating state changed event
  String EVENT_ZOOM_ROOMS_ANNOTATING_STATE_CHANGED = "us.zoom.zr.event.ZOOM_ROOMS_ANNOTATING_STATE_CHANGED";
  //Action for Zoom Rooms login state changed event
  String EVENT_ZOOM_ROOMS_LOGIN_STATE_CHANGED = "us.zoom.zr.event.ZOOM_ROOMS_LOGIN_STATE_CHANGED";
  //Action for Zoom Rooms video state event. ZR notify video source(camera or external) to ZR client.
  String EVENT_ZOOM_ROOMS_VIDEO_STATE = "us.zoom.zr.event.ZOOM_ROOMS_VIDEO_STATE";
  //Action for the code ready event for pairing
  String EVENT_SYSTEM_PAIRING_CODE_READY = "us.zoom.zr.vendoros.event.PAIRING_CODE_READY";
}
