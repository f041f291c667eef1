/*
 * Turns a CCN action into a CHANGE_CALL_CENTER_NUMBER bundle, passing the command's value through
 * unchecked as both the new number and the command record; other actions return null.
 */
package com.lorrofen.ecarelink.messager;

import android.os.Bundle;

public class CCNChangeCommandParser implements OTACommandParser{

	@Override
	public Bundle getCommand(OTACommand command) {
		Bundle output = null;
		String action = command.getAction();
		String value = command.getValue();		
			
		if(action.equalsIgnoreCase("CCN")){
			output = new Bundle();
			output.putInt("commands_index", com.lorrofen.ecarelink.utilities.Command.Commands.CHANGE_CALL_CENTER_NUMBER.ordinal());
			output.putString("change_ccn", value);
			output.putString("command_record", value);
		}
		

		return output;
	}
	
	 

}
