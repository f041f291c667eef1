package com.lorrofen.ecarelink.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrofen.ecarelink.messager.BuzzerCommandParser;
import com.lorrofen.ecarelink.messager.CCNChangeCommandParser;
import com.lorrofen.ecarelink.messager.CallHangUpCommandParser;
import com.lorrofen.ecarelink.messager.CallVolumnCommandParser;
import com.lorrofen.ecarelink.messager.GPSCommandParser;
import com.lorrofen.ecarelink.messager.HealthCheckIntervalCommandParser;
import com.lorrofen.ecarelink.messager.JsonOTAParseStrategy;
import com.lorrofen.ecarelink.messager.LogRequestCommandParser;
import com.lorrofen.ecarelink.messager.OTACommand;
import com.lorrofen.ecarelink.messager.OTACommandParseException;
import com.lorrofen.ecarelink.messager.OTACommandParser;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Routes a pushed OTA command to CoreService.
 */
public class CommandsManager {
	private static final String TAG = "CommandsManager";

	public interface ModeChangeCallback {
		public void onModeChange(int mode);
	}

	private static final OTACommandParser[] mParsers = { new BuzzerCommandParser(), new CCNChangeCommandParser(),
			new CallHangUpCommandParser(), new CallVolumnCommandParser(), new GPSCommandParser(),
			new HealthCheckIntervalCommandParser(), new LogRequestCommandParser() };

	/**
	 * @param content the push's "data" JSON; the first parser that knows its action makes the
	 *            command CoreService gets. A malformed or unknown command is logged and dropped.
	 */
	public static void handleOTACommand(Context context, String content) {
		OTACommand command;
		try {
			command = new JsonOTAParseStrategy().getCommand(content, context);
		} catch (OTACommandParseException e) {
			Ultilities.Log(TAG, "OTA command dropped: " + e.getMessage());
			return;
		}
		for (OTACommandParser parser : mParsers) {
			Bundle bundle = parser.getCommand(command);
			if (bundle != null) {
				Intent intent = new Intent(context, CoreService.class);
				intent.putExtras(bundle);
				context.startService(intent);
				return;
			}
		}
		Ultilities.Log(TAG, "OTA command not handled: " + command.getAction() + " " + command.getValue());
	}
}
