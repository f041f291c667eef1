/*
 * Turns a LOG_REQUEST command into a bundle with a start date, an optional end date and the OTA
 * system time, returning null when either date fails to parse with Constants.SDF.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

import com.lorrofen.ecarelink.utilities.Constants;

import java.text.ParseException;

public class LogRequestCommandParser implements OTACommandParser { 
         
	
        @Override
	public Bundle getCommand(OTACommand command) {
		Bundle output = null;
		String action = command.getAction();
		String value = command.getValue();

		if (action.equalsIgnoreCase("LOG_REQUEST")) {
			output = new Bundle();
			output.putInt("commands_index",
					com.lorrofen.ecarelink.utilities.Command.Commands.LOG_REQUEST.ordinal());

			String logRequestStartTime = null;
			// With a null value the bundle holds only the command index, with no dates.
			if (value != null) {
				if (value.contains("|")) {
					// Limit -1 keeps empty fields, so "a|" yields an empty end time for the parse
					// check; text after a second bar is ignored.
					String[] times = value.split("\\|", -1);
					logRequestStartTime = times[0];
					String logRequestEndTime = times[1];

					try {
						Constants.SDF.parse(logRequestEndTime);
					} catch (ParseException e) {
						return output = null;
					}
					output.putString("startDt",
							logRequestStartTime);
					output.putString("endDt",
							logRequestEndTime);
				} else {
					logRequestStartTime = value;
					output.putString("startDt",
							logRequestStartTime);
				}

				// validation request start time
				try {
					Constants.SDF.parse(logRequestStartTime);
				} catch (ParseException e) {
					return output = null;
				}

				String otaTime = command.getSysTime();
				output.putString("otaDt", otaTime);
			}
		}
		return output;
	}
}
