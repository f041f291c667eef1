/*
 * Plays a bundled demo video and at the same time asks the server for the registration status.
 * onStart starts playback and calls requestMode. When a registration reference exists, requestMode
 * posts a REG_STATUS command as JSON to the profile's service address. mJSONRequestListener then
 * acts on the reply's "status": "approved" pauses the video and reports to the service through
 * mModeChangeCallback, and "rejected" clears the stored registration data. Finishing the video
 * marks it viewed in Profile and closes the screen.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.commands.CommandsManager;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoActivity extends Activity {

	private static final String TAG = "ShowVideoActivity";
	private static boolean mrtIsMissing = false;
	private CommandsManager.ModeChangeCallback mModeChangeCallback;
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_video);
		// requestMode and the listeners read these shared statics, so they must be set before
		// onStart runs.
		Ultilities.applicationContext = getApplicationContext();
		Ultilities.currentActivityContext = this;

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(R.string.main_screen_title);

		mVideoView = (VideoView) findViewById(R.id.videoView_demo_video);		
		String uriPath = "android.resource://" + getPackageName() + "/2131099652";		
		mVideoView.setVideoURI(Uri.parse(uriPath));

		MediaController mediaController = new MediaController(this);
		mVideoView.setMediaController(mediaController);
		mVideoView.requestFocus();

		// The service context must implement ModeChangeCallback, or this cast throws when the
		// screen is created.
		mModeChangeCallback = (CommandsManager.ModeChangeCallback) Ultilities.serviceContext;
	}

	@Override
	public void onStart() {
		super.onStart();

		Ultilities.currentActivityContext = this;

		// The listener is set again on each start; on completion it marks the video as viewed and
		// finishes the activity.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Profile profile = Profile.getInstance(Ultilities.currentActivityContext);
				profile.setViewedVideo(true);
				Profile.lostInstance();
				finish();
			}
		});

		// Playback and the status request both happen on every start, so coming back to this
		// screen sends another request.
		mVideoView.start();

		requestMode();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnValue = true;
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * No request is sent when the registration reference is empty; the Profile instance is
	 * released afterwards either way.
	 */
	private void requestMode() {
		Profile profile = Profile.getInstance(Ultilities.applicationContext);

		if (!profile.getRegistrationRef().equals("")) {
			Bundle bundle = new Bundle();
			bundle.putInt("commands_index", Command.Commands.REG_STATUS.ordinal());
	
			MessageGenerator mg = new MessageGeneratorHttp();
			// The command is passed as the enum ordinal, and MessageGeneratorHttp builds the JSON
			// from it together with the service context.
			JSONObject json = mg.getJSONContent(bundle, Ultilities.serviceContext);
			String url = Profile.getInstance(Ultilities.applicationContext).getServiceAddress();
	
			Log.i(TAG, "json: " + json);
	
			MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
			msgSender.requestPostJSON(url, json, mJSONRequestListener, mRequestErrorListener);
			MessageSender.loseInstance();
		}
		Profile.lostInstance();
	}

	/**
	 * Builds the request body by hand from a REQUEST_DEVICE_INFO type and the device IMEI. If
	 * parsing fails it sends nothing; otherwise replies go to the same listeners as requestMode.
	 */
	private void requestMRT() {
		String strContent = "{\"data\":{\"type\":\"" + "REQUEST_DEVICE_INFO" + "\",\"imei\":\""
				+ Ultilities.getDeviceIMEI(Ultilities.applicationContext) + "\"}}";

		JSONObject json = null;
		try {
			json = new JSONObject(strContent);
		} catch (JSONException e1) {
			Log.i(TAG, "JSONException");
			e1.printStackTrace();
			return;
		}
		String url = Profile.getInstance(Ultilities.applicationContext).getServiceAddress();
		Profile.lostInstance();
		Log.i(TAG, "json: " + json);

		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		msgSender.requestPostJSON(url, json, mJSONRequestListener, mRequestErrorListener);
		MessageSender.loseInstance();
	}

	private Response.ErrorListener mRequestErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Failures are only logged; nothing on screen changes and no retry is made.
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			Ultilities.Log("Log", "ShowVideoActivity request mode error");
		}
	};

	private Response.Listener<JSONObject> mJSONRequestListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Log.i(TAG, "Response Received: " + response);
			Ultilities.Log("Log", "ShowVideoActivity request mode. jsonResponse: " + response);
			

			// A reply without a "data" object is ignored. optString gives an empty string for
			// missing keys, so such a reply matches no status branch.
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				String responseType = data.optString("response");
				String status = data.optString("status");
				String mrt = data.optString("mrt");

				if (responseType.equalsIgnoreCase("ack")) {
					
				}
				if (status.equalsIgnoreCase("approved")) {
					mVideoView.pause();
					// Playback is paused first, then 2 is passed to onModeChange.
					mModeChangeCallback.onModeChange(2);
				} else if (status.equalsIgnoreCase("pending")) {
					// Do noting
				} else if (status.equalsIgnoreCase("rejected")) {
					// A rejection clears the phone number, the paired Bluetooth address and the
					// registration reference that requestMode checks before sending.
					Profile profile = Profile.getInstance(getBaseContext());
					profile.setUserPhoneNumber("");
					profile.setRegistrationRef("");
					profile.setPairedBTAddr("");
					Profile.lostInstance();
				}
			}
		}
	};
}
