/*
 * Parses JSON text into an OTACommand when its type field equals OTA exactly, copying action, both
 * times and the optional value; bad JSON, missing fields or another type throw
 * OTACommandParseException.
 */
package com.lorrofen.ecarelink.messager;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonOTAParseStrategy implements OTAParseStrategy{
	private static final String TAG = "JsonOTAParseStrategy";
	
	@Override
	public OTACommand getCommand(String content,Context context) throws OTACommandParseException  {
		JSONObject jObject ;
		OTACommand otaCommand = null ;
		Log.i(TAG,"getCommand::Start");

		try {
			Log.i(TAG,"getCommand::Parse Json") ;
			jObject = new JSONObject(content);			
			
			// getString throws JSONException when type is missing, which the catch below turns
			// into the parse exception.
			if(jObject.getString("type").equals("OTA")){
				Log.i(TAG,"getCommand:parse json item") ;
				otaCommand = new OTACommand();
				
				String sysTime=jObject.getString("system_time");
				String effectTime = jObject.getString("effective_time");
				String action=jObject.getString("action");
				// optString gives an empty string for a missing value, so the value is set only
				// when it is present and non-empty.
				String value = jObject.optString("value");				

				otaCommand.setAction(action);
				otaCommand.setSysTime(sysTime);
				otaCommand.setEffectTime(effectTime);
				   
				if(!value.isEmpty()){
					otaCommand.setValue(value);
				}																				
				Log.i(TAG,"getCommand:parse json completed") ;
			} else{
				Log.i(TAG,"getCommand::invalid command") ;
				// Thrown outside the JSONException catch, so it reaches the caller unchanged.
				throw new OTACommandParseException("Invalid Command");
			}
		} catch (JSONException e) {
			Log.e("My App", "Could not parse malformed JSON: '" + content + "'");
			e.printStackTrace();
			throw new OTACommandParseException("Json cannot be parse"); 		
		} 
		
		Log.i(TAG,"getCommand:end") ;
		
		return otaCommand;
	}

	

}
