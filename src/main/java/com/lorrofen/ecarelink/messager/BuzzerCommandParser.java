/*
 * Maps a PLAY command whose value is START or STOP, ignoring letter case, to a bundle holding the
 * PLAY_BUZZER or STOP_BUZZER ordinal; any other action or value yields null.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

public class BuzzerCommandParser implements OTACommandParser {

	@Override
	public Bundle getCommand(OTACommand command) {
		Bundle output = null;
		String action = command.getAction();
		String value = command.getValue();
		if(action.equalsIgnoreCase("PLAY")){
			if(value.equalsIgnoreCase("START")){
				output = new Bundle();
				output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.PLAY_BUZZER.ordinal());			
			}
			else if(value.equalsIgnoreCase("STOP")){
				output = new Bundle();
				output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.STOP_BUZZER.ordinal());			
			}
		} 
		return output;
	}

}
