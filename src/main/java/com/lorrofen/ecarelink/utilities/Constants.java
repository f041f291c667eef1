/*
 * App-wide constants. They include durations built from ONE_SECOND, tag strings for over-the-air
 * commands, diagnosis keys, log-rotation limits, the log upload endpoint, and shared date formats.
 * Durations are derived from one another, so changing ONE_SECOND rescales every timeout below it.
 * AutoUploadManager reads the LOG_ values and PARAM, and AudioUtils divides by
 * PERCENTAGE_ONEHUNDRED.
 */
package com.lorrofen.ecarelink.utilities;

import java.text.SimpleDateFormat;

public class Constants {

	public static final String NOTIFICATION_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_REG_ID_CHECK = "gcm_reg_id_check";
	
	/**
	 * With ONE_SECOND = 1000, ONE_MIN is 60,000, ONE_HOUR is 3,600,000 and ONE_DAY is 86,400,000.
	 */
	public static final long ONE_SECOND = 1000L;
	public static final long ONE_MIN = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MIN;
	public static final long ONE_DAY = 24 * ONE_HOUR;
	public static final String PARAM = "param";
	/**
	 * This is a double so that percentage division stays fractional: 50 / 100.0 is 0.5, while
	 * integer 50 / 100 would be 0.
	 */
	public static final double PERCENTAGE_ONEHUNDRED = 100.0;
	
	/**
	 * Each BEGIN/END pair is the opening and closing tag of one element, with a value expected
	 * between them.
	 */
	public static final String CALL_CENTER_BEGIN = "<CCN>";
	public static final String CALL_CENTER_END = "</CCN>";
	
	public static final String SERVICE_ADDRESS_BEGIN = "<MSA>";
	public static final String SERVICE_ADDRESS_END = "</MSA>";
	
	/**
	 * OTA_ACTION strings match the tag names and OTA_VALUE strings the inner values used in the
	 * full tag strings below. For example, "PLAY" with "START" forms PLAY_START.
	 */
	public static final String OTA_ACTION_GET = "GET"; 
	public static final String OTA_ACTION_SET = "SET"; 
	public static final String OTA_VALUE_GET_STATUS = "STATUS"; 
	
	public static final String OTA_ACTION_BUZZER = "PLAY";
	public static final String OTA_VALUE_BUZZER_START = "START";
	public static final String OTA_VALUE_BUZZER_STOP = "STOP";
	
	public static final String OTA_ACTION_SPEAKER_ON = "SPEAKER_ON";
	public static final String OTA_ACTION_SPEAKER_OFF = "SPEAKER_OFF";
	
	public static final String OTA_ACTION_VOL_HIGH = "VOLUME_HIGH";
	public static final String OTA_ACTION_VOL_MID = "VOLUME_MID";
	public static final String OTA_ACTION_VOL_LOW = "VOLUME_LOW";
	
	public static final String OTA_ACTION_PHOTO = "PHOTO";
	public static final String OTA_VALUE_PHOTO_SECOND = "SECOND";
	public static final String OTA_VALUE_PHOTO_MAIN = "MAIN";

	public static final String OTA_ACTION_HANGUP = "HANGUP";

	public static final String OTA_ACTION_CCN = "CCN";
	public static final String OTA_ACTION_MSA = "MSA";
	public static final String OTA_ACTION_SERVICE = "SERVICE";
	public static final String OTA_VALUE_SERVICE_DISABLE = "DISABLE";
	public static final String OTA_VALUE_SERVICE_ENABLE = "ENABLE";
	/**
	 * These strings are complete elements with their value included. SPEAK_ON uses the tag SPEAKER
	 * with ON, unlike the single word OTA_ACTION_SPEAKER_ON.
	 */
	public static final String PLAY_START = "<PLAY>START</PLAY>";
	public static final String PLAY_STOP = "<PLAY>STOP</PLAY>";
	public static final String SPEAK_ON = "<SPEAKER>ON</SPEAKER>";
	public static final String SPEAK_OFF = "<SPEAKER>OFF</SPEAKER>";
	public static final String GET_SIGNAL = "<GET>STATUS</GET>";
	public static final String GET_GPS = "<GET>GPS</GET>";
	/**
	 * Only VOLUME is split into begin and end, so its level can be placed between the two tags.
	 */
	public static final String VOLUME_BEGIN = "<VOLUME>";
	public static final String VOLUME_END = "</VOLUME>";
	
	public static final String PHOTO_MAIN = "<PHOTO>MAIN</PHOTO>";
	public static final String PHOTO_SECOND = "<PHOTO>SECOND</PHOTO>";
	public static final String SERVICE_ENABLE = "<SERVICE>ENABLE</SERVICE>";
	public static final String SERVICE_DISABLE = "<SERVICE>DISABLE</SERVICE>";

	public static final String DEFAULT_AVAILABLE_OS_VERSION = "4.0.4";
	
	/**
	 * Diagnosis
	 */
	public static final String DIAGNOSIS_PASS_CODE = "YOUR_DIAGNOSIS_PASS_CODE";
	public static final String DIAGNOSIS_SERVER_API = "https://service.example/uMNS/API/eCareLinkAndroid/pushNotificationDiagnosis.php";
	public static final String DIAGNOSIS_OS_VER_NAME = "DIAGNOSIS_OS_VER_NAME";
	public static final String DIAGNOSIS_OS_VER_CODE = "DIAGNOSIS_OS_VER_CODE";
	public static final String DIAGNOSIS_PN_RESPONSE = "PN_Diagnosis_response";
	public static final String DIAGNOSIS_LOCATION_AVAILABLE = "DIAGNOSIS_LOCATION_AVAILABLE";
	public static final String DIAGNOSIS_LOCATION_GPS_SIGNAL = "DIAGNOSIS_LOCATION_GPS_SIGNAL";
	public static final String DIAGNOSIS_LOCATION_MOBILE_NET = "DIAGNOSIS_LOCATION_MOBILE_NET";
	public static final String DIAGNOSIS_PN_GPS_AVAILABEL = "DIAGNOSIS_PN_GPS_AVAILABEL";
	public static final String DIAGNOSIS_PN_GPS_VER = "DIAGNOSIS_PN_GPS_VER";
	public static final String DIAGNOSIS_PN_SUBSCRIBE = "DIAGNOSIS_PN_SUBSCRIBE";
	public static final String DIAGNOSIS_PN_UNSUBSCRIBE_ERROE = "DIAGNOSIS_PN_UNSUBSCRIBE_ERROE";
	public static final String DIAGNOSIS_PN_UNSUBSCRIBE = "DIAGNOSIS_PN_UNSUBSCRIBE";
	public static final String DIAGNOSIS_PN_RECEIVED = "DIAGNOSIS_PN_RECEIVED";
	public static final String DIAGNOSIS_PN_CONNECTION_ERROR = "DIAGNOSIS_PN_CONNECTION_ERROR";
	public static final String DIAGNOSIS_PN_CONNECTION = "DIAGNOSIS_PN_CONNECTION";
	public static final String DIAGNOSIS_PND_ERROR = "PND_ERROR";
	public static final String DIAGNOSIS_PND_PROCESS = "PND_PROCESS";
	/**
	 * 21 is the standard FTP control port.
	 */
	public static final int FTP_PORT = 21;
	public static final String GCM_NOT_AVAILABLE_ERROR = "GCM_NOT_AVAILABLE_ERROR";
	public static final String GCM_NOT_AVAILABLE_ERROR_CODE = "GCM_NOT_AVAILABLE_ERROR_CODE";
	
	/**
	 * 2097152 is 2 × 1024 × 1024. AutoUploadManager.start passes LOG_FILE_LIMIT,
	 * LOG_FILE_SIZE_LIMIT, LOG_SWITCH_TIMEOUT and LOG_FILE_SIZE_CHECK to MLogParams in that order.
	 */
	public static final int LOG_FILE_SIZE_LIMIT = 2097152;
	public static final int LOG_FILE_LIMIT = 7;
	public static final long LOG_SWITCH_TIMEOUT = ONE_DAY;
	/**
	 * 15 × 60,000 = 900,000.
	 */
	public static final long LOG_FILE_SIZE_CHECK = 15 * ONE_MIN;
	/**
	 * ECLogUploader is given this as its upload target.
	 */
	public static final String LOG_PATH = "https://service.example/uMNS/API/eCareLinkAndroid/LogSubmit.php";
	/**
	 * Same text as the Commands.LOG_REQUEST name.
	 */
	public static final String OTA_ACTION_LOG_REQUEST = "LOG_REQUEST";
	
	public static final String WLA_BEGIN = "<WLA>";
	public static final String WLA_END = "</WLA>";

	public static final String WLR_BEGIN = "<WLR>";
	public static final String WLR_END = "</WLR>";
	
	public static final String EMC_BEGIN = "<EMC>";
	public static final String EMC_END = "</EMC>";
	
	public static final String MLC_BEGIN = "<MLC>";
	public static final String MLC_END = "</MLC>";
	
	public static final String CHANGE_VERSION_BEGIN = "<VERSION>";
	public static final String CHANGE_VERSION_END = "</VERSION>";
	
	/**
	 * Smart Phone Configuration
	 */
	public static final long TIMEOUT_REMOTE_CHECK = 5 * ONE_MIN;
	public static final long TIMEOUT_GCMID_CHECK = ONE_HOUR;
	public static final String BLUETOOTH_DEVICE_NAME = "ECLBTN";
	
	public static final String ALBUM_NAME = "eCareLink";
	public static final String ACK_SMS = "ACK";
	public static final String SMS_READABLE_CONTENT = "This is an automated message by eCare-Link App. Please do not reply.%0a";
	
	/**
	 * One hour (3,600,000) for content updates, and 5 × 60,000 = 300,000 for the watch-dog check.
	 */
	public static final long TIMEOUT_CONTENT_UPDATE = ONE_HOUR;
	public static final long TIMEOUT_WATCH_DOG_CHECK = 5 * ONE_MIN;  
	
	public static final String PHOTO_NAME_PREFIX = "ecphoto_";
	public static final String JPG_SUFFIX = ".jpg";
	
	/**
	 * -1 marks an absent value.
	 */
	public static final int NO_VALUE = -1;
	
	/**
	 * HH gives hours 0–23. These formatters are shared, and SimpleDateFormat keeps mutable state,
	 * so use from more than one thread needs outside synchronization. Both use the default locale
	 * and time zone.
	 */
	public static final SimpleDateFormat SDTF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
		
	/**
	 * The trailing comma after MODE_ADVANCE is legal Java and adds no constant.
	 */
	public enum DiagnosisMode {
		MODE_NORMAL, MODE_ADVANCE,
	}
}
