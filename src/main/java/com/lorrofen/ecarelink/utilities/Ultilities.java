package com.lorrofen.ecarelink.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.lorrofen.common.log.MLogService;
import com.lorrofen.ecarelink.log.ECLog;
import com.lorrofen.quavovik.LoggerManager;
import com.lorrofen.quavovik.Logger.Logger;
import com.lorrofen.quavovik.Logger.MSLog;

import java.util.Date;

/**
 * Shared contexts and small helpers of eCareLink.
 */
public class Ultilities {

	/**
	 * Set by the screens, CoreService and ECBroadcastReceiver; Profile stores through it.
	 */
	public static Context applicationContext = null;

	/**
	 * The running CoreService (set in its onCreate, cleared in its onDestroy).
	 */
	public static Context serviceContext = null;

	public static Context currentActivityContext = null;

	public static Context mainActivityContext = null;

	public static Context baseContext = null;

	/**
	 * Set when the mode changes and MainActivity is relaunched; MainActivity.onResume clears it.
	 */
	public static boolean isChangingMode = false;

	/**
	 * Writes one entry to logcat, to MLogService (ECLog) and to quavovik's logger (MSLog). A
	 * missing context or logger only skips that log. Must not use Profile, which logs through here.
	 */
	public static void Log(String type, String msg) {
		android.util.Log.i(type, String.valueOf(msg));
		if (applicationContext != null) {
			MLogService.getInstance(applicationContext).Log(new ECLog(type, msg));
		}
		Logger logger = LoggerManager.getLogger();
		if (logger != null) {
			logger.writeLog(new MSLog(type, msg));
		}
	}

	/**
	 * @return the device id, or null when the phone does not give it.
	 */
	public static String getDeviceIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * @return the user's mobile number stored in Profile, "" when none.
	 */
	public static String getPhoneNumber(Context context) {
		if (context == null) {
			return "";
		}
		String number = Profile.getInstance(context).getUserPhoneNumber();
		Profile.lostInstance();
		return number == null ? "" : number;
	}

	/**
	 * @return now as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getSystemTime() {
		synchronized (Constants.SDTF) {
			return Constants.SDTF.format(new Date());
		}
	}

	/**
	 * @return the SIM operator's MCC+MNC.
	 */
	public static String getSIMOperatorCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimOperator();
	}

	/**
	 * @return the registered network's MCC+MNC.
	 */
	public static String getNetworkOperatorCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperator();
	}

	/**
	 * @param page the page key, e.g. "serviceDescription"
	 * @return the asset file of that page: the key with ".html".
	 */
	public static String getFileName(String page) {
		return page + ".html";
	}

	/**
	 * Encodes the fields as multipart form parts. The caller writes the opening boundary before
	 * and a line end after, so the parts are only joined by boundaries.
	 */
	public static String encodePostBody(Bundle params, String boundary) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String key : params.keySet()) {
			if (sb.length() > 0) {
				sb.append("\r\n--").append(boundary).append("\r\n");
			}
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
					.append(String.valueOf(params.get(key)));
		}
		return sb.toString();
	}

	/**
	 * Removes the call log entries of the number.
	 */
	public static void deleteNumFromCallLog(ContentResolver resolver, String number) {
		if (number == null) {
			return;
		}
		resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?", new String[] { number });
	}

	/**
	 * Compares two version strings part by part as numbers; a missing or non-numeric part counts
	 * as 0. For example ("5", "4.0.4", ".") gives 1.
	 *
	 * @return -1, 0 or 1 as a is lower than, equal to or higher than b.
	 */
	public static int compareVersionNum(String a, String b, String separator) {
		String[] pa = a.split(java.util.regex.Pattern.quote(separator));
		String[] pb = b.split(java.util.regex.Pattern.quote(separator));
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? versionPart(pa[i]) : 0;
			int nb = i < pb.length ? versionPart(pb[i]) : 0;
			if (na != nb) {
				return na < nb ? -1 : 1;
			}
		}
		return 0;
	}

	private static int versionPart(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Appends the two-digit uppercase hex XOR checksum of all chars, through closingFormat (body,
	 * checksum). For example "AB" with "%s%s#" gives "AB03#".
	 */
	public static StringBuffer addCheckSumAndClosing(StringBuffer body, String closingFormat) {
		int cks = 0;
		for (int k = 0; k < body.length(); k++)
			cks ^= body.charAt(k);
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toHexString(cks));
		if (sb.length() < 2)
			sb.insert(0, '0');
		return new StringBuffer(String.format(closingFormat, body, sb.toString().toUpperCase()));
	}
}
