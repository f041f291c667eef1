/*
 * Turns a SET command into a HEALTH_CHECK_TIME_CHANGE bundle with the parsed float interval and
 * the raw value as record.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

public class HealthCheckIntervalCommandParser implements OTACommandParser {

	@Override
	public Bundle getCommand(OTACommand command) {
		Bundle output = null;	
		String action = command.getAction();
		String value = command.getValue();		
	    
		if (action.equalsIgnoreCase("SET")) {
			float interval = -1;
			try {
				// A null or non-numeric value is caught and left at -1, which the minimum check
				// rejects; e.g. "1.5" parses but fails, "2" passes.
				interval = Float.valueOf(value);
			} catch (Exception ex) {
				interval = -1;
			}
			// Minimum accepted interval is two minutes
			if (interval >= 2.0) {
				output = new Bundle();
				output.putInt("commands_index",
						com.lorrofen.ecarelink.utilities.Command.Commands.HEALTH_CHECK_TIME_CHANGE.ordinal());
				output.putFloat("health_check_interval", interval);
				output.putString("command_record", value);
			}
		}

		return output;
	}

}
