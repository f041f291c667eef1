/*
 * Final step of registration, with helpers for pairing a Bluetooth remote button. onStart goes
 * straight to finishRegistration, which closes the Bluetooth connection and shows a Finish dialog
 * that cannot be cancelled; pressing Finish posts a return to MainActivity with fragment index 0.
 * searchRemoteBtn, remoteBtnFound and remoteBtnNotFound chain together: a 2000 ms check for a
 * paired button leads to finishing, to polling once per second for a valid stored address, or to
 * an alert offering Cancel, Retry or Skip. All delayed work is posted on one Handler.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrofen.ecarelink.bluetooth.BluetoothManager;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Profile;

public class TransitionAcivity extends Activity {
	
	/**
	 * This Profile singleton holds the paired Bluetooth address. Both the search step and the
	 * polling step read it.
	 */
	private Profile mProfile;

	Button finishBtn;
	TextView finishTextView;
	AlertDialog.Builder finishDialog;
	AlertDialog finishAlert;
	ProgressDialog searchDialog;
	ProgressDialog foundDialog;
	AlertDialog.Builder notFoundAlert;
	Runnable searchRunnable;
	Runnable checkRunnable;
	Runnable finishRunnable;
	/**
	 * The Handler is created with the activity on the main thread, so its runnables run there and
	 * can touch the dialogs.
	 */
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transition);
		mProfile = Profile.getInstance(this);
		finishTextView = (TextView) findViewById(R.id.textView_registrationFinished);
		// The finish text and button stay hidden; completion is shown through finishDialog
		// instead.
		finishTextView.setVisibility(View.GONE);
		finishBtn = (Button) findViewById(R.id.button_finish);
		finishBtn.setVisibility(View.GONE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start goes to finishRegistration; searchRemoteBtn is not called from here.
		finishRegistration();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // Every pending runnable is removed and the open progress dialogs and the finish dialog are
        // dismissed, so no delayed callback runs against this screen after it stops, and onStart
        // shows the finish dialog again. The Bluetooth connection is closed as well.
        handler.removeCallbacks(searchRunnable);
        handler.removeCallbacks(checkRunnable);
        handler.removeCallbacks(finishRunnable);
        if(searchDialog!=null) {	            
        	searchDialog.dismiss();
            searchDialog = null;
        }
        if(foundDialog!=null) {
            foundDialog.dismiss();
            foundDialog = null;
        }
        // A builder holds no shown window, so dropping it is enough. The shown finish dialog is
        // reached through finishAlert, which show() returned.
        if(notFoundAlert!=null) notFoundAlert = null;
        if(finishDialog!=null) finishDialog = null;
        if(finishAlert!=null) finishAlert.dismiss();
        CoreService.stopBluetoothConnection();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		return super.onOptionsItemSelected(item);
	}
	
	private void searchRemoteBtn() {
		// The spinner cannot be cancelled, so the user cannot back out during the 2000 ms wait.
		searchDialog = new ProgressDialog(this);
		searchDialog.setMessage(this.getString(R.string.transition_progressDialog_searchButton));
		searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		searchDialog.setCancelable(false);
		searchDialog.show();
		searchRunnable = new Runnable() {
			public void run() {
				// If a button is paired and the stored address is valid, registration finishes. A
				// paired button with no valid address goes to remoteBtnFound to wait for one, and
				// no pairing shows the not-found alert.
				boolean hasPaired = BluetoothManager.isHasPairedWithBluetoothBtn();
				searchDialog.dismiss();
				if (hasPaired) {
					String checkBTAddress = mProfile.getPairedBTAddr();
					if(BluetoothManager.isValidBluetoothAddr(checkBTAddress))
						finishRegistration();
					else
						remoteBtnFound(); // continue looking for bt btn address						
				} 
				else remoteBtnNotFound();
				// The runnable is posted once. Removing it here drops any other queued copy.
				handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(searchRunnable, 2000);
	}

	private void remoteBtnFound() {
		Intent i = new Intent();
		// CoreService is started with no extras before Bluetooth is started through its static
		// method.
		i.setClass(getApplicationContext(), CoreService.class);
		startService(i);							
		CoreService.startBluetooth();
		final String btAddress = mProfile.getPairedBTAddr();
		if(!BluetoothManager.isValidBluetoothAddr(btAddress)) {
			// An invalid address that is not null is cleared, so the polling below waits for a new
			// address to be stored.
			if (btAddress != null)
				mProfile.setPairedBTAddr(null);
			foundDialog = new ProgressDialog(this);
			foundDialog.setMessage(this.getString(R.string.transition_progressDialog_pressButton2Second));
			foundDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			foundDialog.setCancelable(false);
			foundDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new  DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Cancel ends the wait and goes to the finish dialog.
		        	finishRegistration();
		        }
		    });
			foundDialog.show();
			// The runnable reposts itself every Constants.ONE_SECOND until the profile holds a
			// valid address, then dismisses the spinner and finishes. onStop removes it if the
			// screen stops first.
			checkRunnable = new Runnable() {
				public void run() {
					String checkBTAddress = mProfile.getPairedBTAddr();
					if(BluetoothManager.isValidBluetoothAddr(checkBTAddress)){
						foundDialog.dismiss();
						finishRegistration();
						handler.removeCallbacks(this);
					} else
						handler.postDelayed(checkRunnable, Constants.ONE_SECOND);
				}
			};
			handler.postDelayed(checkRunnable, Constants.ONE_SECOND);
		}
	}

	private void remoteBtnNotFound() {
		notFoundAlert = new AlertDialog.Builder(this);			
		notFoundAlert.setMessage(this.getString(R.string.transition_alert_buttonNotDetected));
		notFoundAlert.setCancelable(false);
		notFoundAlert.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {	
	        	// The static fragment index is set before MainActivity starts. Cancel uses 1,
	        	// while the Finish path uses 0.
	        	MainActivity.mFragmentIndex = 1;
	    		Intent i = new Intent(TransitionAcivity.this, MainActivity.class);
	    		// If MainActivity is already in the task, CLEAR_TOP brings it forward and finishes
	    		// the activities above it, including this one.
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		startActivity(i);
	        }
	    });
		notFoundAlert.setNeutralButton("Retry", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry runs the whole 2000 ms search again with a new spinner.
				searchRemoteBtn();
			}
		});
		notFoundAlert.setPositiveButton("Skip", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishRegistration();
			}
		});			
		notFoundAlert.show();
	}
	
	private void finishRegistration() {
		// The connection is closed before the dialog appears, so every path that reaches this
		// method closes it.
		CoreService.stopBluetoothConnection();
		finishDialog = new AlertDialog.Builder(this);	
		finishDialog.setMessage(R.string.registrationFinished);
		finishDialog.setCancelable(false);
		finishDialog.setPositiveButton("Finish", new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				back2MainScreen();		
				
			}
		});		
		// show() returns the dialog, which is kept in finishAlert so onStop can dismiss it.
		finishAlert = finishDialog.show();
	}
	
	private void back2MainScreen() {
		finishRunnable = new Runnable() {
			public void run() {
				MainActivity.mFragmentIndex = 0;
				Intent i = new Intent(TransitionAcivity.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				handler.removeCallbacks(this);
			}
		};
		// The launch is posted 100 ms later on the handler instead of running inside the click.
		// onStop removes it if the screen stops first.
		handler.postDelayed(finishRunnable, 100);		
	}
}
