package com.lorrofen.ecarelink.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorrofen.ecarelink.MainActivity;
import com.lorrofen.ecarelink.R;
import com.lorrofen.ecarelink.commands.CommandsManager;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.IntentAction;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts CoreService at boot and on START_CORE_SERVICE, hands it the health-check alarm, and takes
 * the pushes (extra "data", a JSON object): OTA commands go to CommandsManager, an OTA MESSAGE
 * becomes a notification that opens MainActivity, a diagnosis push goes to the diagnosis.
 */
public class ECBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ECBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A process started by a broadcast has no screen that set it; Profile needs it.
		if (Ultilities.applicationContext == null) {
			Ultilities.applicationContext = context.getApplicationContext();
		}
		String action = intent.getAction();
		Ultilities.Log(TAG, "onReceive " + action);
		if (IntentAction.DEVICE_BOOT_COMPLETED.equals(action) || IntentAction.START_CORE_SERVICE.equals(action)) {
			context.startService(new Intent(context, CoreService.class));
		} else if (IntentAction.TIMER_HEALTH_CHECK_TIMEOUT.equals(action)) {
			Intent service = new Intent(context, CoreService.class);
			service.putExtra(Command.COMMANDS_INDEX, Command.Commands.HEALTH_CHECK.ordinal());
			context.startService(service);
		} else if (IntentAction.ACTION_GCM_RECEIVE.equals(action)) {
			handlePush(context, intent.getStringExtra("data"));
		}
	}

	private void handlePush(Context context, String data) {
		JSONObject json;
		try {
			json = new JSONObject(String.valueOf(data));
		} catch (JSONException e) {
			Ultilities.Log(TAG, "push dropped: " + data);
			return;
		}
		String type = json.optString("type");
		if (Constants.DIAGNOSIS_PN_RESPONSE.equals(type)) {
			Intent diagnosis = new Intent(IntentAction.ACTION_DIAGNOSIS_PN_RECEIVE_MSG);
			diagnosis.setPackage(context.getPackageName());
			diagnosis.putExtra("data", data);
			context.sendBroadcast(diagnosis);
		} else if ("OTA".equals(type) && json.optString("action").equalsIgnoreCase("MESSAGE")) {
			showMessage(context, json);
		} else {
			CommandsManager.handleOTACommand(context, data);
		}
	}

	/**
	 * Tapping the notification hands "data" to MainActivity, which shows the message.
	 */
	private void showMessage(Context context, JSONObject json) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.dialog_title_message))
				.setContentText(json.optString("value"))
				.setAutoCancel(true);
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtra("data", json.toString());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());
	}
}
