/*
 * A test screen with two buttons. One sends a PHOTO_CAPTURE command with camera type 0 to
 * CoreService through startService. The other posts a local notification built from a fixed JSON
 * message; tapping it opens MainActivity and passes the message data along.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.AudioUtils;
import com.lorrofen.ecarelink.utilities.Command;

import org.json.JSONException;
import org.json.JSONObject;

public class TestPhotoCapture extends Activity implements android.view.View.OnClickListener{

	private Button mFrontCam,mBackCam;
	private static final String TAG = "Test Block UI";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_photo_capture);
		AudioUtils.initialize(this);
		mFrontCam = (Button)findViewById(R.id.frontCam);
		mFrontCam.setOnClickListener(this);
		mBackCam = (Button)findViewById(R.id.backCam);
		mBackCam.setOnClickListener(this);
	}
	
	public void startPhotoCapture(int camType)
	{
		Intent i = new Intent();
		i.setClass(this, CoreService.class);
		Bundle b = new Bundle();
		b.putInt("commands_index", Command.Commands.PHOTO_CAPTURE.ordinal());
		// The camera type travels as an int under "camera_type". The front button passes 0.
		b.putInt("camera_type", camType);
		i.putExtras(b);
		startService(i);
	}
	
	public void sendMessage()
	{
		String json = "{\"data\": {\"type\": \"OTA\",\"action\": \"MESSAGE\",\"value\": \"Hello\",\"system_time\":\"2014-06-04 16:00:00\",\"effective_time\":\"1800000\"}}";
		JSONObject joObj = null;
		try {
			joObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the inner "data" object is used from here on. Its "value" becomes the notification
		// text, and its string form becomes the "data" extra for MainActivity.
		joObj = joObj.optJSONObject("data");
		String message = joObj.optString("value");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.dialog_title_message))
        .setContentText(message)
        .setAutoCancel(true);
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("data", joObj.toString());
		// With CLEAR_TOP and SINGLE_TOP, a MainActivity instance already at the top of the task
		// receives the intent instead of a new one being created.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  |  Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
		// replace its extras with the latest data.
		PendingIntent resultPendingIntent =
		PendingIntent.getActivity(
		this,
		0,
		resultIntent,
		PendingIntent.FLAG_UPDATE_CURRENT
		);

		mBuilder.setContentIntent(resultPendingIntent);
		// The notification is issued under id 0, so a second call replaces the earlier
		// notification instead of adding another.
		NotificationManager mNotifyMgr =
		(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(0, mBuilder.build());
	}
	
	public void showLog()
	{
		Log.i(TAG, "block UI fail");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.frontCam:
			
				startPhotoCapture(0);
				
				break;
			case R.id.backCam:
				// The back-camera button posts the notification; it does not send a capture
				// command.
				sendMessage();
				break;
			default:
				break;
		}
	}
	
	
}
