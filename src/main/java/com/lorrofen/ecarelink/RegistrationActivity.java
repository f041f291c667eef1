/*
 * Collects a name, mobile number and optional email, checks them, and moves on to the declaration
 * screen. A click on the next button shows a progress dialog and runs checkRegisterInfo at once.
 * It then posts checking_runnable to run 1500 ms later. The runnable reads checkFlag and the
 * filled registerInfo map. It either saves the phone number into Profile and starts
 * DeclarationActivity, or shows checkResultAlert with the message checkRegisterInfo set.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends Activity {

	private static final String TAG = "RegistrationActivity";
	private ProgressDialog progressDialog;
	/**
	 * One alert is reused for every failure; checkRegisterInfo sets its message and the cancel
	 * button clears it.
	 */
	private AlertDialog checkResultAlert;
	private Handler checking_handler;
	private Runnable checking_runnable;
	private Map<String, String> registerInfo;
	/**
	 * Written on each click and read later by checking_runnable; it is reset to false after a
	 * success.
	 */
	private boolean checkFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(R.string.main_screen_title);

		TextView title = (TextView)findViewById(R.id.textView_title);

		registerInfo = new HashMap<String, String>();
		progressDialog = new ProgressDialog(this);
		// Taps outside the dialog do not close it, so it stays up over the form until the runnable
		// dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);

		checkResultAlert = new AlertDialog.Builder(this).create();
		checkResultAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkResultAlert.setMessage("");
				checkResultAlert.dismiss();
			}
		});

		checking_handler = new Handler();		
		checking_runnable = new Runnable() {
			
			@Override
			public void run() {
				progressDialog.dismiss();
				
				if(checkFlag) {
					Log.i(TAG, registerInfo.toString());
					// Only the mobile number is stored in Profile; name and email travel to
					// DeclarationActivity as intent extras. The instance is released with
					// lostInstance right after use.
					Profile profile = Profile.getInstance(getApplicationContext());
					profile.setUserPhoneNumber(registerInfo.get("mrt"));
					Profile.lostInstance();
					checkFlag = false;
					
					Intent intent = new Intent();
					intent.putExtra("name", registerInfo.get("name"));
					intent.putExtra("mrt", registerInfo.get("mrt"));
					intent.putExtra("email", registerInfo.get("email"));
					intent.setClass(RegistrationActivity.this, DeclarationActivity.class);
					startActivity(intent);
					
				} else {
					checkResultAlert.show();
				}
				
				// Drops any other queued posts of this runnable, such as one from a second click
				// during the delay, so only one result is acted on.
				checking_handler.removeCallbacks(this);
			}
		};

		Button mRegisterBtn = (Button)findViewById(R.id.button_next);
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.setMessage(getString(R.string.registration_progressDialog_checking));
				progressDialog.show();
				
				// The check runs now; the delay below only keeps the progress dialog on screen for
				// 1.5 seconds before the outcome appears.
				checkFlag = checkRegisterInfo();
				
				checking_handler.postDelayed(checking_runnable, 1500);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Shared static context that other code reads as the current screen; it is set on each
		// resume so returning here updates it.
		Ultilities.currentActivityContext = this;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callback first keeps a pending check from running after the fields below
		// are set to null.
		checking_handler.removeCallbacks(checking_runnable);
		progressDialog = null;
		checkResultAlert = null;
		checking_handler = null;
		checking_runnable = null;
		registerInfo = null;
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
		// The up button enabled in onCreate closes this screen.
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
	 * Checks fields in a fixed order and stops at the first failure, putting its message on
	 * checkResultAlert. It returns true only when all pass, and by then registerInfo holds "name",
	 * "mrt" and "email".
	 */
	private boolean checkRegisterInfo() {
		boolean returnValue = false;
		
		EditText name_field = (EditText) findViewById(R.id.editText_name);
		EditText mobile_field = (EditText) findViewById(R.id.editText_mobile);
		EditText email_field = (EditText) findViewById(R.id.editText_email);
		
		if(name_field.getText().toString().length() <= 50) {
			
			// Spaces are removed before the blank test, so a name made only of spaces fails with
			// the missing-name message.
			if(!(name_field.getText().toString() == null || name_field.getText().toString().replace(" ", "").equalsIgnoreCase(""))) {
				registerInfo.put("name", name_field.getText().toString());
				
				// The number must be exactly 8 characters and start with 5, 6 or 9. "91234567"
				// passes. "81234567" fails, and so does "9123 4567", which has 9 characters.
				if (!(mobile_field.getText().toString() == null || mobile_field.getText().toString().replace(" ", "").equalsIgnoreCase("")) && mobile_field.getText().toString().length() == 8 && 
						(mobile_field.getText().toString().startsWith("5") || mobile_field.getText().toString().startsWith("6") || mobile_field.getText().toString().startsWith("9"))) {
					registerInfo.put("mrt", mobile_field.getText().toString());

					if(email_field.getText().toString().length() <= 100) {
						// An empty email is allowed and stored as an empty string; a non-empty one
						// must contain "@", so "a b" is rejected.
						if (email_field.getText().toString().length() > 0) {
							if (email_field.getText().toString() == null || email_field.getText().toString().replace(" ", "").equalsIgnoreCase("") || !email_field.getText().toString().contains("@")) {
								checkResultAlert.setMessage(getString(R.string.registration_alert_invalidEmail));
								return returnValue;
							}
							registerInfo.put("email", email_field.getText().toString());
						} else {
							registerInfo.put("email", email_field.getText().toString());
						}
						returnValue = true;
					} else {
						checkResultAlert.setMessage(getString(R.string.registration_alert_emailLengthLimit));
					}
				} else {
					checkResultAlert.setMessage(getString(R.string.registration_alert_invalidMobile));
				}	
			} else {
				checkResultAlert.setMessage(getString(R.string.registration_alert_missName));
			}
		} else {
			checkResultAlert.setMessage(getString(R.string.registration_alert_nameLengthLimit));
		}
		
		return returnValue;
	}
}
