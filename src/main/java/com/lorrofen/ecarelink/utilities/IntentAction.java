/*
 * Intent action strings used to send and receive broadcasts. Values under the app's own prefix are
 * free to change only if every sender and receiver changes with them. Platform and GCM values must
 * match exactly or the intents will never arrive.
 */
package com.lorrofen.ecarelink.utilities;

/**
 * Actions prefixed with com.lorrofen.ecarelink belong to this app. The android.* and
 * com.google.android.c2dm.* strings are defined by the platform and GCM and must stay exactly as
 * written.
 */
public class IntentAction {
	/**
	 * Action names for timer expiries. Their names parallel the TIMEOUT_ durations in Constants.
	 */
	public static final String TIMER_HEALTH_CHECK_TIMEOUT = "com.lorrofen.ecarelink.timer.action.HEALTH_CHECK_TIMEOUT";
	public static final String TIMER_REMOTE_CHECK_TIMEOUT = "com.lorrofen.ecarelink.timer.action.REMOTE_CHECK_TIMEOUT";
	public static final String TIMER_GCMID_CHECK_TIMEOUT = "com.lorrofen.ecarelink.timer.action.GCM_ID_CHECK_TIMEOUT";
	public static final String TIMER_WATCH_DOG_TIMEOUT = "com.lorrofen.ecarelink.timer.action.WATCH_DOG_TIMEOUT";
	public static final String TIMER_CONTENT_UPDATE_TIMEOUT = "com.lorrofen.ecarelink.timer.action.CONTENT_UPDATE_TIMEOUT";

	public static final String BATTERY_LOW = "com.lorrofen.ecarelink.battery.action.BATTERY_LOW";
	public static final String BATTERY_RECHARGED = "com.lorrofen.ecarelink.battery.action.BATTERY_RECHARGED";

	/**
	 * The platform sends SMS_DELIVER only to the default SMS app, while SMS_RECEIVED goes to every
	 * receiver holding the SMS receive permission.
	 */
	public static final String SMS_DELIVER = "android.provider.Telephony.SMS_DELIVER";
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * GCM uses RECEIVE for incoming messages and REGISTRATION for registration results.
	 */
	public static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_GCM_REGSTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * Receiving BOOT_COMPLETED requires the RECEIVE_BOOT_COMPLETED permission.
	 */
	public static final String DEVICE_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_NOTIFY = "com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY";
	public static final String START_CORE_SERVICE = "com.lorrofen.ecarelink.START_CORE_SERVICE";
	/**
	 * Despite the constant's spelling, the value is the platform's airplane-mode action.
	 */
	public static final String AIPPLANE_MODE_CHANGED = "android.intent.action.AIRPLANE_MODE";
	
	// Diagnosis
	public static final String ACTION_DIAGNOSIS_PN_RECEIVE_MSG = "com.lorrofen.ecarelink.DIAGNOSIS_PN_RECEIVED_MESSAGE";

	/**
	 * ACL_CONNECTED and PAIRING_REQUEST are device-level actions, while STATE_CHANGED below
	 * reports adapter on and off transitions.
	 */
	public static final String BLUETOOTH_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
	public static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	public static final String BLUETOOTH_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	
}
