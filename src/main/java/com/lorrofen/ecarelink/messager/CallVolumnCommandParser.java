/*
 * Maps the actions VOLUME_HIGH, VOLUME_MID and VOLUME_LOW, ignoring letter case, to a bundle whose
 * commands_index is the matching Commands ordinal; the value is never read.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

public class CallVolumnCommandParser implements OTACommandParser{

	@Override
	public Bundle getCommand(OTACommand command) {
		Bundle output = null;
		String action = command.getAction();	
			
		if(action.equalsIgnoreCase("VOLUME_HIGH")){
			output = new Bundle();
			output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.VOLUME_HIGH.ordinal());			
		}
		else if(action.equalsIgnoreCase("VOLUME_MID")){
			output = new Bundle();
			output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.VOLUME_MID.ordinal());
		}
		else if(action.equalsIgnoreCase("VOLUME_LOW")){
			output = new Bundle();
			output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.VOLUME_LOW.ordinal());
		}

		// Null when none of the three actions matched.
		return output;
	}

}
