/*
 * Answers only a GET action with the value STATUS, both case-insensitive, with a GET_SIGNAL
 * bundle; every other combination gives null.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

public class GPSCommandParser implements OTACommandParser{

	@Override
	public Bundle getCommand(OTACommand command) {
		Bundle output = null;
		String action = command.getAction();	
		String value = command.getValue();	
			
		if(action.equalsIgnoreCase("GET") && value.equalsIgnoreCase("STATUS")){
			output = new Bundle();
			output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.GET_SIGNAL.ordinal());			
		}

		return output;
	}

}
