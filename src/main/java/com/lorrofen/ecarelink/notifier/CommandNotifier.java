package com.lorrofen.ecarelink.notifier;

import android.content.Context;
import android.content.Intent;

import com.lorrofen.ecarelink.utilities.IntentAction;

/**
 * Tells the screens what the service and the remote button did: a broadcast of
 * IntentAction.ACTION_NOTIFY with the int extra "notify_type" = CommandNotify.ordinal().
 */
public class CommandNotifier {
	/**
	 * The receivers read a missing "notify_type" as 0, so UNKNOWN stays first.
	 */
	public enum CommandNotify {
		UNKNOWN,
		BLUETOOTH_CONNECT_SUCCESS,
		BLUETOOTH_CONNECT_FAIL,
		BLUETOOTH_CONNECT_CONFIRM,
		BLUETOOTH_RUN_EMERGENCY,
		NEMERGENCY_BUZZER_PLAY,
		NEMERGENCY_BUZZER_STOP,
		NEMERGENCY_CALLING,
		NEMERGENCY_CALL_CONNECTED,
		NEMERGENCY_END
	}

	public static void notify(Context ctx, CommandNotify type) {
		Intent intent = new Intent(IntentAction.ACTION_NOTIFY);
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("notify_type", type.ordinal());
		ctx.sendBroadcast(intent);
	}
}
