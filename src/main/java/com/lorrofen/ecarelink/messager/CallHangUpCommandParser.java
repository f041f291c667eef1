/*
 * Returns a bundle with the HANG_UP_EMERGENCY_CALL ordinal when the action is HANGUP in any letter
 * case, and null for any other action.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

public class CallHangUpCommandParser implements OTACommandParser{

	@Override
	public Bundle getCommand(OTACommand command) {		
		Bundle output = null;
		String action = command.getAction();
		if(action.equalsIgnoreCase("HANGUP")){
			output = new Bundle();
			output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.HANG_UP_EMERGENCY_CALL.ordinal());
		}

		return output;
	}

}
