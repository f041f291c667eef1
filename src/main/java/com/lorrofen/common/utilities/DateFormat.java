/*
 * One shared pattern gives 14 digits, four-digit year down to the second, in the default time
 * zone.
 */
package com.lorrofen.common.utilities;

import java.text.SimpleDateFormat;

/**
 * Date formats of the log service. sdf_datetime stamps log entries and names the log files, and
 * is parsed back from those names, so it holds no '.' or '/'.
 */
public class DateFormat {
	public static final SimpleDateFormat sdf_datetime = new SimpleDateFormat("yyyyMMddHHmmss");
}
