/*
 * Shared vocabulary for commands and their data: string keys name values such as photo capture
 * details, position fixes, signal, battery and volume levels, and call-center or service-address
 * changes, while the Commands enum names each kind of command. The file holds no logic, so
 * matching depends on the exact string values. Changing a key's text breaks any code that looks
 * values up by it.
 */
package com.lorrofen.ecarelink.utilities;

public class Command {
	// photo
	public static final String COMMAND_PHOTO_CAPTURE_NAME = "photo_capture_name";
	public static final String COMMAND_PHOTO_CAPTURE_PATH = "photo_capture_path";

	// GPS
	public static final String COMMAND_POSITION_RESPONSE_LBS = "response_lbs";
	/**
	 * One response key per location source: LBS, GPS and the Google provider.
	 */
	public static final String COMMAND_POSITION_RESPONSE_GPS = "response_gps";
	public static final String COMMAND_POSITION_RESPONSE_GOOGLE = "response_google";
	/**
	 * "GPSState" and "Provider" use mixed case, unlike the other keys. Strings match exactly, so
	 * copy them as written.
	 */
	public static final String COMMAND_POSITION_DEVICE_STATE = "GPSState";

	public static final String COMMAND_POSITION_ACCURATE = "accuracy";
	public static final String COMMAND_POSITION_LATITUDE = "latitude";
	public static final String COMMAND_POSITION_LONGITUDE = "longitude";
	public static final String COMMAND_POSITION_PROVIDER = "Provider";
	public static final String COMMAND_POSITION_TIME = "time";
	
	// signal strength
	public static final String COMMAND_SIGNAL_STRENGTH = "signal_strength";
	public static final String COMMAND_BATTERY_LEVEL = "battery_level";
	public static final String COMMAND_VOLUME_LEVEL = "volume_level";
	public static final String COMMAND_BLUETOOTH_ADDRESS = "bt_address";

	// change CCN
	public static final String COMMAND_CHANGE_CCN_NUMBER = "change_ccn";
	public static final String COMMAND_CHANGE_MSA = "change_service_address";
	public static final String COMMAND_REQUESTED_MESSAGE_CONTENT = "command_record";
	public static final String COMMANDS_INDEX = "commands_index";
	
	public static final String COMMAND_MODE_CHANGE = "mode_change";
	public static final String COMMAND_HEALTH_CHECK_INTERVAL = "health_check_interval";
	public static final String COMMAND_RESOURCE_LATEST_TIME = "resource_time";
	
	public static final String COMMAND_VAL_CAMERA_TYPE = "camera_type";
	
	
	/**
	 * UNKNOWN and IDLE lead the list. Some names, such as SPEAKER_ON, VOLUME_HIGH and LOG_REQUEST,
	 * are spelled the same as OTA_ACTION strings in Constants.
	 */
	public enum Commands {
		UNKNOWN, 
		IDLE, 
		HEALTH_CHECK, 
		RESOURCE, 
		START_EMERGENCY_FLOW, 
		CANCEL_EMERGENCY_FLOW, 
		RUN_EMERGENCY_FLOW, 
		STOP_EMERGENCY_FLOW, 
		HANG_UP_EMERGENCY_CALL, 
		PANIC, 
		TALKING, 
		GET_GPS, 
		GET_SIGNAL, 
		HEALTH_CHECK_TIME_CHANGE, 
		PLAY_BUZZER, 
		STOP_BUZZER, 
		SPEAKER_ON, 
		SPEAKER_OFF, 
		VOLUME_HIGH, 
		VOLUME_MID, 
		VOLUME_LOW, 
		PHOTO_CAPTURE,
		MODE_CHANGE, 
		CHANGE_CALL_CENTER_NUMBER, 
		CHANGE_SERVICE_ADDRESS, 
		SERVICE_ENABLE, 
		SERVICE_DISABLE, 
		REGISTRATION, 
		REG_STATUS, 
		PHOTO_UPLOAD,
		PHOTO_UPLOAD_HTTPS,
		REMOTE_CHANGE, 
		REMOTE_BATTERY, 
		COMMAND_ACK, 
		GCM_REGISTRATION, 
		SIM_CHANGED, 
		LOG, 
		REQUEST_DEVICE_INFO, 
		GET_MODE, 
		OTA_ACK, 
		CHECK_BTN,
		BT_TURN_ON,
		LOG_REQUEST
	}
}
