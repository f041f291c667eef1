/*
 * Builds the outgoing device reports for each command, either as comma-separated text closed by a
 * checksum and '#', or as a JSON object. Both public methods read the command from the bundle's
 * "commands_index" ordinal, clear the shared mContent buffer, and combine bundle values with
 * device facts: phone number, IMEI, paired Bluetooth address, app version and system time.
 * getContent sends its text through addCheckSumAndClosing, while getJSONContent fills one JSON
 * template per command and parses the result. Because every call rewrites mContent, two calls on
 * the same instance must not run at the same time.
 */
package com.lorrofen.ecarelink.messager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.lorrofen.ecarelink.battery.BatteryManager;
import com.lorrofen.ecarelink.utilities.Command.Commands;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class MessageGeneratorHttp implements MessageGenerator {
	private static final String TAG = "MessageGeneratorHttp";
	
	/**
	 * Handed unchanged to Ultilities.addCheckSumAndClosing, which builds the closing of every text
	 * message from getContent; it has two string slots and ends in '#'.
	 */
	private String CLOSING_FORMAT = "%s%s#";
	/**
	 * Nineteen slots, in the same order as the JSON health check but without power_saving_mode;
	 * the trailing comma lets the closing be appended directly. The three float slots depend on
	 * the locale, which is why the caller passes Locale.US.
	 */
	private String SMS_HEALTH_CHECK_FORMAT = "#ALIVE,%s,%s,%s,%d,%s,%.6f,%.6f,%.2f,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,";
	/**
	 * Same slot order as the GPS variant, but every coordinate slot is %s, because the no-fix
	 * branch fills them with the text "UNAVAILABLE".
	 */
	private String SMS_HEALTH_CHECK_NO_GPS_FORMAT = "#ALIVE,%s,%s,%s,%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,";
	
	private String SMS_PANIC_FORMAT = "#PANIC,%s,%s,%s,%s,%d,%d,";
			
	//{"data":{"type":"", "mrt":"", "imei":"", "btsn":"", "batt_level":"", "network":"", "lat":"", "long":"", "accurate":"", "gps_dt":"", "app_ver":"", "provider":"", "deviceGPSStatus":"", "datetime":"",  "os_version":"", "response_google":"", "response_gps":"", "response_lbs":"", "sim_operator":"", "network_operator":"",  "power_saving_mode":""}}	
	private String HEALTH_CHECK_FORMAT = "{\"data\":{\"type\":\"ALIVE\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"batt_level\":\"%d\", \"network\":\"%s\", \"lat\":\"%.6f\", \"long\":\"%.6f\", \"accurate\":\"%.2f\", \"gps_dt\":\"%s\", \"app_ver\":\"%s\", \"provider\":\"%s\", \"deviceGPSStatus\":\"%s\", \"datetime\":\"%s\", \"os_version\":\"%s\", \"response_google\":\"%s\", \"response_gps\":\"%s\", \"response_lbs\":\"%s\", \"sim_operator\":\"%s\", \"network_operator\":\"%s\", \"power_saving_mode\":\"%s\"}}}";
	/**
	 * Matches HEALTH_CHECK_FORMAT key for key, except that lat, long and accurate are %s so they
	 * can hold "UNAVAILABLE" instead of numbers.
	 */
	private String HEALTH_CHECK_NO_GPS_FORMAT = "{\"data\":{\"type\":\"ALIVE\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"batt_level\":\"%d\", \"network\":\"%s\", \"lat\":\"%s\", \"long\":\"%s\", \"accurate\":\"%s\", \"gps_dt\":\"%s\", \"app_ver\":\"%s\", \"provider\":\"%s\", \"deviceGPSStatus\":\"%s\", \"datetime\":\"%s\", \"os_version\":\"%s\", \"response_google\":\"%s\", \"response_gps\":\"%s\", \"response_lbs\":\"%s\", \"sim_operator\":\"%s\", \"network_operator\":\"%s\", \"power_saving_mode\":\"%s\"}}}";

	//{"data":{"type":"", "mrt":"", "imei":"", "btsn":"", "batt_level":"", "network":"", "datetime":""}}
	private String PANIC_SIGNAL_FORMAT  = "{\"data\":{\"type\":\"PANIC\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"batt_level\":\"%d\", \"network\":\"%s\", \"datetime\":\"%s\"}}";
	
	// {"data":{"type":"TALKING", "mrt":"", "imei":"", "btsn":"", "batt_level":"", "datetime":""}}
	private String EMERGENCY_TALKING_FORMAT = "{\"data\":{\"type\":\"TALKING\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"batt_level\":\"%d\", \"datetime\":\"%s\"}}";
	
	// {"data":{"type":"RESOURCE", "mrt":"", "imei":"", "btsn":"", "resource_dt":"", "datetime":""}}
	private String RESOURCE_UPDATE_FORMAT = "{\"data\":{\"type\":\"RESOURCE\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"resource_dt\":\"%s\", \"datetime\":\"%s\"}}";
	
	//{"data":{"type":"PHOTO", "mrt":"", "imei":"", "btsn":"", "path":"", "datetime":""}}
	private String REPORT_PHOTO_FORMAT = "{\"data\":{\"type\":\"PHOTO\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"path\":\"%s\", \"datetime\":\"%s\"}}";
			
	//{"data":{"type":"PHOTO_HTTPS", "mrt":"", "imei":"", "btsn":"", "datetime":""}}
	private String REPORT_PHOTO_HTTPS_FORMAT = "{\"data\":{\"type\":\"PHOTO_HTTPS\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"datetime\":\"%s\"}}";
	
	// {"data":{"type":"REGISTER", "mrt":"", "imei":"", "btsn":"", "name":"", "email":"", "manufacturer":"", "model":"", "app_ver":"", "gps_response":"", "datetime":"", "sim_operator":"", "network_operator":""}}
	private String USER_REGISTRATION_FORMAT = "{\"data\":{\"type\":\"REGISTER\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"name\":\"%s\", \"email\":\"%s\", \"manufacturer\":\"%s\", \"model\":\"%s\", \"app_ver\":\"%s\", \"gps_response\":\"%s\", \"datetime\":\"%s\", \"sim_operator\":\"%s\", \"network_operator\":\"%s\"}}";
	
	//{"data":{"type":"REG_STATUS", "mrt":"", "imei":"", "btsn":"", "reg_ref_id":"", "datetime":""}}
	private String REGISTRATION_STATUS_FORMAT = "{\"data\":{\"type\":\"REG_STATUS\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"reg_ref_id\":\"%s\", \"datetime\":\"%s\"}}";
	
	//{"data":{"type":"REMOTE_CHANGE", "mrt":"", "imei":"", "btsn":"", "datetime":""}}
	private String REMOTE_CHANGE_FORMAT = "{\"data\":{\"type\":\"REMOTE_CHANGE\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"datetime\":\"%s\"}}";

	//{"data":{"type":"REMOTE_BATT", "mrt":"", "imei":"", "btsn":"", "remote_batt":"", "datetime":""}}
	private String REMOTE_BATT_FORMAT = "{\"data\":{\"type\":\"REMOTE_BATT\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"remote_batt\":\"%s\", \"datetime\":\"%s\"}}";
	
	// {"data":{"type":"ACK", "mrt":"", "imei":"", "btsn":"", "action":"", "value":"", "datetime":""}}
	private String REPORT_ACK_FORMAT = "{\"data\":{\"type\":\"ACK\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"action\":\"%s\", \"value\":\"%s\", \"datetime\":\"%s\"}}";
	
	// {"data":{"type":"GCM_REGISTER", "mrt":"", "imei":"", "btsn":"", "register_id":"", "datetime":""}}
	private String GCM_REGISTER_FORMAT = "{\"data\":{\"type\":\"GCM_REGISTER\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"register_id\":\"%s\", \"datetime\":\"%s\"}}";
	
	//{"data":{"type":"LOG", "mrt":"", "imei":"", "btsn":"", "datetime":""}}
	private String LOG_OPENING_FORMAT = "{\"data\":{\"type\":\"LOG\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"datetime\":\"%s\"}}";
	
	// {"data":{"type":"REQUEST_DEVICE_INFO","imei":"%s"}}
	private String REQUEST_DEVICE_INFO_FORMAT = "{\"data\":{\"type\":\"REQUEST_DEVICE_INFO\",\"imei\":\"%s\"}}";
	
	//{"data":{"type":"MODE", "mrt":"", "imei":"", "btsn":"", "app_ver":"", "datetime":""}}
	private String REQUEST_REGISTRATION_STATUS_FORMAT = "{\"data\":{\"type\":\"MODE\", \"mrt\":\"%s\", \"imei\":\"%s\", \"btsn\":\"%s\", \"app_ver\":\"%s\", \"datetime\":\"%s\"}}";
	
	//{"data":{"type":"OTA_ACK","imei":"","mrt":"","btsn":"","datetime":"","ota":"","ota_datetime":"","status":""}}
	private String OTA_ACK_FORMAT = "{\"data\":{\"type\":\"OTA_ACK\",\"imei\":\"%s\",\"mrt\":\"%s\",\"btsn\":\"%s\",\"datetime\":\"%s\",\"ota\":\"%s\",\"ota_datetime\":\"%s\",\"status\":\"%s\"}}";
	
	/**
	 * Carries no mrt or imei; its btsn slot comes from the bundle, not from the currently paired
	 * address.
	 */
	private String CHECK_BUTTON_FORMAT = "{\"data\":{\"type\":\"CHECK_REMOTE_VALIDATE\", \"btsn\":\"%s\", \"datetime\":\"%s\"}}";
	
	/**
	 * Fields follow this order: mrt, imei, btsn, datetime, requestDt, logDate, msg, checksum; the
	 * LOG_REQUEST case passes its arguments in the same sequence.
	 */
	private String LOG_RESPONSE_FORMAT = "{\"data\":{\"type\":\"LOG_RESPONSE\",\"mrt\":\"%s\",\"imei\":\"%s\", \"btsn\":\"%s\", \"datetime\":\"%s\",\"requestDt\":\"%s\",\"logDate\":\"%s\",\"msg\":\"%s\",\"checksum\":\"%s\"}}";
	
	/**
	 * The message being built; each call empties it first, so an instance can be used again.
	 */
	private StringBuffer mContent = new StringBuffer();
	
	public MessageGeneratorHttp() {
		super();
	}
	
	/**
	 * Only GET_SIGNAL and LOG write a body here. Any other command gets just a checksum and '#'
	 * over an empty body.
	 */
	@Override
	public String getContent(Bundle bundle, Context context) {
		String app_ver = "";
		// With no "commands_index" key the command is IDLE. The int is an enum ordinal, so the
		// sender and the Commands enum must agree on order, and an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		int commandIndex = bundle.getInt("commands_index", Commands.IDLE.ordinal());
		Commands command = Commands.values()[commandIndex];
		// Clears text left over from the previous call before anything is appended.
		mContent.setLength(0);
		
		String btsn = Profile.currentPairedBTAddr();
		Log.i(TAG, "getSMSContent() btsn: " + btsn);
		
		int battery_level = BatteryManager.getBatteryLevel(context);

		// If the package lookup throws NameNotFoundException, app_ver stays "" and the message
		// still goes out with an empty version.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_ver = pInfo.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Only LOG and GET_SIGNAL append text; every other command falls out of the switch with
		// mContent still empty.
		switch (command) {
		case LOG:{
			mContent.append(String.format(LOG_OPENING_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn, 
					Ultilities.getSystemTime()));
			break;
		}
		case GET_SIGNAL: {
			
			// The bundle's battery value replaces the measured one; when the key is missing it
			// becomes -1 and is printed as -1.
			battery_level = bundle.getInt("battery_level", -1);
			int network_strength = bundle.getInt("signal_strength", -1);				
			
			/*
			 * GPS component info
			 * */			
			double lat = bundle.getDouble("latitude", -1);
			// -1 is the missing-value marker that the fix check further down compares against.
			double lon = bundle.getDouble("longitude", -1);
			double accurate;
			String gpsTime;					
			accurate = bundle.getDouble("accuracy", -1);
			gpsTime  = bundle.getString("time", null);
			
			String provider = bundle.getString("Provider", null);
			String gpsState = bundle.getString("GPSState", null);
			
			String response_google = bundle.getString("response_google");
			String response_gps = bundle.getString("response_gps");
			String response_lbs = bundle.getString("response_lbs");
			  			
			// A missing provider or GPS state prints as "UNAVAILABLE" rather than "null".
			provider = (provider == null?"UNAVAILABLE":provider);
			gpsState = (gpsState == null?"UNAVAILABLE":gpsState);
			// A full fix needs a time plus both coordinates. The comparison is against the -1
			// default, so a coordinate of exactly -1.0 also takes the no-GPS branch.
			if ( gpsTime != null && lat != -1 && lon != -1) {								
				// Locale.US makes the decimal separator a point: latitude 1.3521 prints as
				// "1.352100" and accuracy 12.5 as "12.50". A comma separator would split a value
				// across fields of this comma-separated message.
				mContent.append(String.format(Locale.US, SMS_HEALTH_CHECK_FORMAT, 
						Ultilities.getPhoneNumber(context),
						Ultilities.getDeviceIMEI(context),
						btsn, 
						battery_level, 
						network_strength, 
						lat, 
						lon, 
						accurate, 
						gpsTime, 
						app_ver, 
						provider, 
						gpsState,
						Ultilities.getSystemTime(),
						Build.VERSION.RELEASE,
						response_google,
						response_gps,
						response_lbs,
						Ultilities.getSIMOperatorCode(context),
						Ultilities.getNetworkOperatorCode(context)));
			} else {					
				// Without a fix the coordinates, accuracy, GPS time and provider are all sent as
				// "UNAVAILABLE"; this replaces a provider even when the bundle supplied one. Only
				// gpsState keeps its bundle value.
				gpsTime = "UNAVAILABLE";
				// No Locale is given here; the default locale only affects the %d slots, because
				// every other value is already a string.
				mContent.append(String.format(SMS_HEALTH_CHECK_NO_GPS_FORMAT, 
						Ultilities.getPhoneNumber(context),
						Ultilities.getDeviceIMEI(context),
						btsn, 
						battery_level, 
						network_strength, 
						"UNAVAILABLE",
						"UNAVAILABLE",
						"UNAVAILABLE",
						gpsTime, 
						app_ver, 
						"UNAVAILABLE", 
						gpsState,
						Ultilities.getSystemTime(),
						Build.VERSION.RELEASE,
						response_google,
						response_gps,
						response_lbs,
						Ultilities.getSIMOperatorCode(context),
						Ultilities.getNetworkOperatorCode(context)));					
				}

		}
		}
		
		/*
		 * Add the checksum + #
		 * */
		mContent = addCheckSumAndClosing(mContent);
		// mContent now refers to the buffer returned by addCheckSumAndClosing, not the one that
		// was filled above.
		return mContent.toString();

	}
	
		
	/**
	 * Fills the template for the command, then parses the text. A parse failure returns null, so
	 * callers must handle null. Values other than the registration's name and email go in unescaped,
	 * so a quote or backslash in another bundle string can make the parse fail. A null string prints
	 * as "null".
	 */
	@Override
	public JSONObject getJSONContent(Bundle bundle, Context context) {
		// The command is decoded exactly as in getContent, so the same ordinal rules apply.
		int commandIndex = bundle.getInt("commands_index", Commands.IDLE.ordinal());
		Commands command = Commands.values()[commandIndex];
		mContent.setLength(0);
		
		String btsn = Profile.currentPairedBTAddr();
		Log.i(TAG, "getJSONContent() btsn: " + btsn);
		
		// Every case that prints battery_level first overwrites it with the bundle's
		// "battery_level" value.
		int battery_level = BatteryManager.getBatteryLevel(context);

		
		String app_ver = "";
		// Stays "N/A" on API levels below 23 (M) and for every command other than GET_SIGNAL and
		// HEALTH_CHECK.
		String power_saving_mode = "N/A";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_ver = pInfo.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		switch (command) {
		// GET_SIGNAL and HEALTH_CHECK run identical code and produce the same ALIVE JSON, so a
		// change to one should be made to the other.
		case GET_SIGNAL: {
			/*
			 * Signal component info
			 * */
			battery_level = bundle.getInt("battery_level", -1);
			int network_strength = bundle.getInt("signal_strength", -1);				
			
			/*
			 * GPS component info
			 * */			
			double lat = bundle.getDouble("latitude", -1);
			double lon = bundle.getDouble("longitude", -1);
			double accurate;
			String gpsTime;					
			accurate = bundle.getDouble("accuracy", -1);
			gpsTime  = bundle.getString("time", null);
			
			String provider = bundle.getString("Provider", null);
			String gpsState = bundle.getString("GPSState", null);
			
			String response_google = bundle.getString("response_google");
			String response_gps = bundle.getString("response_gps");
			String response_lbs = bundle.getString("response_lbs");
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // isIgnoringBatteryOptimizations exists only from API 23 (M). Being exempt from
	        // optimization is reported as power saving "OFF", and not being exempt as "ON".
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        	if (pm.isIgnoringBatteryOptimizations(context.getPackageName())){
	        		power_saving_mode = "OFF";
	        	}else{
	        		power_saving_mode = "ON";
	        	}
	        }
	        	
			provider = (provider == null?"UNAVAILABLE":provider);
			gpsState = (gpsState == null?"UNAVAILABLE":gpsState);
			// Same fix rule as in getContent: a time string plus latitude and longitude that are
			// not -1.
			if ( gpsTime != null && lat != -1 && lon != -1) {								
				// Twenty slots and twenty arguments, with power_saving_mode last. Locale.US keeps
				// "1.352100" from becoming "1,352100"; the numbers are quoted strings in the JSON
				// either way.
				mContent.append(String.format(Locale.US, HEALTH_CHECK_FORMAT, 
						Ultilities.getPhoneNumber(context),
						Ultilities.getDeviceIMEI(context),
						btsn, 
						battery_level, 
						network_strength, 
						lat, 
						lon, 
						accurate, 
						gpsTime, 
						app_ver, 
						provider, 
						gpsState,
						Ultilities.getSystemTime(),
						Build.VERSION.RELEASE,
						response_google,
						response_gps,
						response_lbs,
						Ultilities.getSIMOperatorCode(context),
						Ultilities.getNetworkOperatorCode(context),
						power_saving_mode));
			} else {					
				gpsTime = "UNAVAILABLE";
				mContent.append(String.format(HEALTH_CHECK_NO_GPS_FORMAT, 
						Ultilities.getPhoneNumber(context),
						Ultilities.getDeviceIMEI(context),
						btsn, 
						battery_level, 
						network_strength, 
						"UNAVAILABLE",
						"UNAVAILABLE",
						"UNAVAILABLE",
						gpsTime, 
						app_ver, 
						"UNAVAILABLE", 
						gpsState,
						Ultilities.getSystemTime(),
						Build.VERSION.RELEASE,
						response_google,
						response_gps,
						response_lbs,
						Ultilities.getSIMOperatorCode(context),
						Ultilities.getNetworkOperatorCode(context),
						power_saving_mode));					
				}
			break;
		}
		// A duplicate of the GET_SIGNAL branch above; only the command that selects it differs.
		case HEALTH_CHECK: {
			/*
			 * Signal component info
			 * */
			battery_level = bundle.getInt("battery_level", -1);
			int network_strength = bundle.getInt("signal_strength", -1);				
			
			/*
			 * GPS component info
			 * */			
			double lat = bundle.getDouble("latitude", -1);
			double lon = bundle.getDouble("longitude", -1);
			double accurate;
			String gpsTime;					
			accurate = bundle.getDouble("accuracy", -1);
			gpsTime  = bundle.getString("time", null);
			
			String provider = bundle.getString("Provider", null);
			String gpsState = bundle.getString("GPSState", null);
			
			String response_google = bundle.getString("response_google");
			String response_gps = bundle.getString("response_gps");
			String response_lbs = bundle.getString("response_lbs");
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        	if (pm.isIgnoringBatteryOptimizations(context.getPackageName())){
	        		power_saving_mode = "OFF";
	        	}else{
	        		power_saving_mode = "ON";
	        	}
	        }
	        		
			provider = (provider == null?"UNAVAILABLE":provider);
			gpsState = (gpsState == null?"UNAVAILABLE":gpsState);
			if ( gpsTime != null && lat != -1 && lon != -1) {								
				mContent.append(String.format(Locale.US, HEALTH_CHECK_FORMAT, 
						Ultilities.getPhoneNumber(context),
						Ultilities.getDeviceIMEI(context),
						btsn, 
						battery_level, 
						network_strength, 
						lat, 
						lon, 
						accurate, 
						gpsTime, 
						app_ver, 
						provider, 
						gpsState,
						Ultilities.getSystemTime(),
						Build.VERSION.RELEASE,
						response_google,
						response_gps,
						response_lbs,
						Ultilities.getSIMOperatorCode(context),
						Ultilities.getNetworkOperatorCode(context),
						power_saving_mode));
			} else {					
				gpsTime = "UNAVAILABLE";
				mContent.append(String.format(HEALTH_CHECK_NO_GPS_FORMAT, 
						Ultilities.getPhoneNumber(context),
						Ultilities.getDeviceIMEI(context),
						btsn, 
						battery_level, 
						network_strength, 
						"UNAVAILABLE",
						"UNAVAILABLE",
						"UNAVAILABLE",
						gpsTime, 
						app_ver, 
						"UNAVAILABLE", 
						gpsState,
						Ultilities.getSystemTime(),
						Build.VERSION.RELEASE,
						response_google,
						response_gps,
						response_lbs,
						Ultilities.getSIMOperatorCode(context),
						Ultilities.getNetworkOperatorCode(context),
						power_saving_mode));					
				}
			break;
		}
		case PANIC:{
			battery_level = bundle.getInt("battery_level", -1);
			int network_strength = bundle.getInt("signal_strength", -1);
			// network_strength is an int filled into a %s slot, so it prints as plain digits, for
			// example "-1" when the bundle lacks it.
			mContent.append(String.format(PANIC_SIGNAL_FORMAT, 
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					battery_level,
					network_strength,
					Ultilities.getSystemTime()));
			break;
		}
		case TALKING: {
			battery_level = bundle.getInt("battery_level", -1);
			mContent.append(String.format(EMERGENCY_TALKING_FORMAT, 
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					battery_level,
					Ultilities.getSystemTime()));
			break;
		}
		
		case RESOURCE:{
			
			// A missing resource time is sent as an empty string rather than "null".
			String resource_dt = bundle.getString("resource_time", "");
			mContent.append(String.format(RESOURCE_UPDATE_FORMAT, 
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn, 
					resource_dt, 
					Ultilities.getSystemTime()));
			break;
		}
		case PHOTO_UPLOAD:{
			String path = bundle.getString("photo_capture_path", "");
			mContent.append(String.format(REPORT_PHOTO_FORMAT, 
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					path,
					Ultilities.getSystemTime()));
			break;
		}
		
		case PHOTO_UPLOAD_HTTPS:{
			mContent.append(String.format(REPORT_PHOTO_HTTPS_FORMAT, 
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					Ultilities.getSystemTime()));
			break;
		}
		// Unlike the other cases, mrt comes from the bundle instead of Ultilities.getPhoneNumber.
		// Only name and email pass through escape.
		case REGISTRATION:{
			String name = bundle.getString("name");
			String mrt = bundle.getString("mrt");
			String email = bundle.getString("email");
			String gps_response= bundle.getString("gps_response");
			mContent.append(String.format(USER_REGISTRATION_FORMAT,
					mrt,
					Ultilities.getDeviceIMEI(context),
					btsn,
					escape(name),
					escape(email),
					Build.MANUFACTURER,
					Build.MODEL,
					app_ver,
					gps_response,
					Ultilities.getSystemTime(),
					Ultilities.getSIMOperatorCode(context),
					Ultilities.getNetworkOperatorCode(context)));
			break;
		}
		case REG_STATUS:{
			// The registration reference is read from the Profile instance before
			// Profile.lostInstance runs below.
			String reg_id = Profile.getInstance(context).getRegistrationRef();
			mContent.append(String.format(REGISTRATION_STATUS_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn, 
					reg_id, 
					Ultilities.getSystemTime()));
			// Runs only after reg_id has been formatted into mContent, so the value has already
			// been captured.
			Profile.lostInstance();
			break;
		}
		case REMOTE_CHANGE:{
			mContent.append(String.format(REMOTE_CHANGE_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn, 
					Ultilities.getSystemTime()));
			break;
		}
		case REMOTE_BATTERY:{
			// String.valueOf turns the stored level into text because the template slot is %s.
			String remote_battery = String.valueOf(Profile.getInstance(context).getRemoteBatteryLevel());
			mContent.append(String.format(REMOTE_BATT_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn, 
					remote_battery,
					Ultilities.getSystemTime()));
			Profile.lostInstance();
			break;
		}
		case COMMAND_ACK:{
			String action = bundle.getString("action", "");
			String value = bundle.getString("value", "");
			mContent.append(String.format(REPORT_ACK_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					action,
					value,
					Ultilities.getSystemTime()));
			break;	
		}
		case GCM_REGISTRATION:{
			String gcm_registerID = bundle.getString("register_id");
			mContent.append(String.format(GCM_REGISTER_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					gcm_registerID,
					Ultilities.getSystemTime()));
			break;
		}
		case REQUEST_DEVICE_INFO:{
			mContent.append(String.format(REQUEST_DEVICE_INFO_FORMAT,
					Ultilities.getDeviceIMEI(context)));
			break;
		}
		
		case GET_MODE:{
			mContent.append(String.format(REQUEST_REGISTRATION_STATUS_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					app_ver,
					Ultilities.getSystemTime()));
			break;
		}
		case OTA_ACK:{
			String ota = bundle.getString("ota", "");
			String ota_datetime = bundle.getString("ota_datetime", "");
			String status = bundle.getString("status", "");
			
			// OTA_ACK_FORMAT lists imei before mrt, so the IMEI comes first here, the reverse of
			// the other cases.
			mContent.append(String.format(OTA_ACK_FORMAT,
					Ultilities.getDeviceIMEI(context),
					Ultilities.getPhoneNumber(context),
					btsn,
					Ultilities.getSystemTime(),
					ota,
					ota_datetime,
					status));
			break;
		}
		case CHECK_BTN:{
			// The Bluetooth serial comes from the bundle, so this works before any device is
			// paired; btsn from Profile is ignored.
			String btsnBeforRegister = bundle.getString("btsnBeforRegister");
			mContent.append(String.format(CHECK_BUTTON_FORMAT,
					btsnBeforRegister,
					Ultilities.getSystemTime()));
			break;
		}
		
		case LOG_REQUEST:{
			String checksum = bundle.getString("checksum");
			String requestDt = bundle.getString("requestDt");
			String logDt = bundle.getString("logDt");
			String msg = bundle.getString("msg");
			// Only logDt gets a fallback value; requestDt, msg and checksum are formatted as they
			// are.
			if (logDt == null){
				logDt = "N/A";
			}
			mContent.append(String.format(LOG_RESPONSE_FORMAT,
					Ultilities.getPhoneNumber(context),
					Ultilities.getDeviceIMEI(context),
					btsn,
					Ultilities.getSystemTime(),
					requestDt,
					logDt,
					msg,
					checksum));
			break;
		}
		
		default:{
			// assertTrue with false throws junit's AssertionFailedError. This case catches every
			// command not listed, including LOG and IDLE, so they never reach the JSON parse.
			Assert.assertTrue("", false);
			break;
		}
		
		}
				
		JSONObject jsonData = null;
		try {
			// Parsing turns the formatted text into a JSONObject; when it fails, a null result is
			// returned and the text is only logged with a stack trace.
			jsonData = new JSONObject(mContent.toString());
		} catch (JSONException e) {
			Log.i(TAG, "000");
			e.printStackTrace();
		}
		return jsonData;
	}
	
	
	/**
	 * The text the user typed as the inside of a JSON string, so a quote or backslash stays text.
	 */
	private static String escape(String s) {
		// JSONObject.quote adds surrounding quotes and escapes the content; the substring strips
		// the outer pair. For example, He said "hi" becomes He said \"hi\", which can sit inside
		// the template's own quotes.
		String quoted = JSONObject.quote(s);
		// A null input returns null, which String.format then prints as "null".
		return s == null ? null : quoted.substring(1, quoted.length() - 1);
	}
	
	private StringBuffer addCheckSumAndClosing(StringBuffer starting) {
		// Ultilities builds and returns the closed buffer using CLOSING_FORMAT; the caller
		// replaces mContent with that buffer.
		StringBuffer closing = Ultilities.addCheckSumAndClosing(starting, CLOSING_FORMAT);
		Log.i(getClass().getName(), closing.toString());
		return closing;
	}
}
