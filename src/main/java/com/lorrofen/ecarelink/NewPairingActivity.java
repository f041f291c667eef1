/*
 * Bonds the phone with an ECLBTN Bluetooth remote button and then registers with the server. The
 * begin button unbonds earlier ECLBTN devices and starts a looping discovery. The broadcast
 * receiver bonds the first unbonded ECLBTN it finds, and on BOND_BONDED posts a CHECK_BTN request
 * whose reply picks one of three paths: an invalid-button alert, direct success, or in-app pairing
 * driven by core-service notifications. Success, skip or failure then reach a registration or
 * REMOTE_CHANGE post. Modes other than 2 take a location fix first. The reply appears in one
 * reused post alert. State lives in fields, static flags and the Profile singleton, which is
 * fetched and released around each write.
 */
package com.lorrofen.ecarelink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.bluetooth.BluetoothManager;
import com.lorrofen.ecarelink.commands.CommandsManager;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.notifier.CommandNotifier;
import com.lorrofen.ecarelink.position.PositionManager;
import com.lorrofen.ecarelink.position.PositionObserver;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.EclBtUtils;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPairingActivity extends Activity implements PositionObserver {
	public static final String TAG = "NewPairingActivity";
	private static final int osPairingTimeout = 5 * 60;
	private static boolean isScanning = false;
	private static int osPairingCheckingCount = 0;
	public static boolean isAppPairing = false;
	public static boolean isAppPaired = false;
	/**
	 * Static flag set when the server answers with ref "active"; the post alert's OK button reads
	 * and clears it to switch to mode 2 instead of returning home.
	 */
	private static boolean getActive = false;
	private BluetoothAdapter mBTAdapter;
	private ProgressDialog osDiscoveryProgress;
	private ProgressDialog osPairingProgress;
	private AlertDialog osPairingResultAlert;
	private AlertDialog noBtnAlert;
	private Button pairingBeginBtn;
	private Button skipAndSubmitBtn;
	/**
	 * Address of the device being bonded. pair(), doPairingWithRemoteButton() and any BOND_BONDING
	 * broadcast set it; success stores it as the paired address.
	 */
	private String currentOsPairingDeviceAddr;
	/**
	 * Steers the receiver. DISCOVERING keeps discovery restarting, PAIRING blocks a second bond
	 * attempt, and CONNECTING stops further discovery. IDLE, set when the discovery dialog is
	 * dismissed, ends the polling loop.
	 */
	private AdapterStatus mStatus = AdapterStatus.IDLE;
	/**
	 * True from a BOND_BONDING broadcast for the current address until a bond result or CHECK_BTN
	 * reply; while true, core-service notifications are ignored.
	 */
	private boolean isOsPairing = false;
	private boolean isOsPaired = false;
	/**
	 * Read by the timeout runnable, which fails the pairing only while this is false.
	 */
	private boolean isPairingSuccess = false;
	/**
	 * Set when the server acks a registration; the post alert's OK button moves on only if it is
	 * true, and otherwise clears the stored paired address.
	 */
	private boolean hasPostSuccess = false;
	/**
	 * Created lazily in pairingConfirm together with timeoutRunnable; release() removes pending
	 * callbacks and drops both.
	 */
	private Handler pairingHandler;
	private Runnable timeoutRunnable;
	private Runnable pairingRunnable;
	private ProgressDialog pairingProgress;
	private ProgressDialog waitProgress;
	private AlertDialog pairingFailAlert;
	private AlertDialog confirmAlert;
    private AlertDialog postAlert;
    private CommandsManager.ModeChangeCallback mModeChangeCallback;
    
    private int pairingTimeout = 30000;
    /**
     * Delay in milliseconds (15 * 1000 = 15000) between the user confirming the button and the
     * pairing being failed for timeout.
     */
    private int confirmTimeout = 15 * 1000;
    
    private Profile mProfile;
    private String mUrl;
    
    private PositionManager mPositionManager;
    /**
     * Sent with a mode 0 registration; starts as "N" and becomes "Y" once any fix with accuracy
     * above -1 arrives, and it is not reset afterwards.
     */
    private String gps_response="N";
    /**
     * Passed as the paired flag by onPositionReady, so it picks the wait message of location-path
     * registrations; each path assigns it before requesting a location.
     */
    private boolean isPairingButton=false;
    /**
     * Reset when in-app pairing starts; either being true makes pairingFail show its alert in mode
     * 0 even when the core Bluetooth manager is not running.
     */
    private boolean isPairingCanceled=false;
    private boolean isPairingTimeout=false;
    /**
     * Guards the phone-number lookup in mode 2. Set before requestMRT(), and the lookup listeners
     * call registerOnServer again only while it is still true.
     */
    private boolean mrtIsMissing=false;
    
    Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_new_pairing);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(R.string.main_screen_title);
		setProgressBarIndeterminateVisibility(false);
		// Static contexts let location callbacks find this activity as the observer; onResume sets
		// it again.
		Ultilities.currentActivityContext = this;
        Ultilities.applicationContext = this.getApplicationContext();
        mProfile = Profile.getInstance(Ultilities.applicationContext);
		mUrl = mProfile.getServiceAddress();
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		// Cast of the service context, used when the server reports an already active user to
		// switch the app to mode 2.
		mModeChangeCallback = (CommandsManager.ModeChangeCallback) Ultilities.serviceContext;
		mPositionManager = PositionManager.getInstance();
		
		// Marks a registration in progress while the activity lives; onDestroy clears it.
		Profile.REGISTRATION_STATE=true;

		pairingBeginBtn = (Button) findViewById(R.id.button_pairing_begin);
		skipAndSubmitBtn = (Button) findViewById(R.id.button_skip_and_submit);
		
		pairingBeginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear last paired device 
				Profile.getInstance(Ultilities.applicationContext).setPairedBTAddr("");
				Profile.lostInstance();
				
				// remove paired remote button
				removeAllPairedRemoteButton();
				
				doDiscovery();
			}
		});

		// In mode 2 the skip path is hidden; elsewhere skipping registers without a button.
		if (Profile.currentMode() == 2) {
			skipAndSubmitBtn.setVisibility(View.INVISIBLE);
		} else {
			skipAndSubmitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mode is read again at click time. Outside mode 2, a location is
					// requested first, and onPositionReady then does the registration.
					if (Profile.currentMode() == 2) {
						registerOnServer(false);
					} else {
						isPairingButton=false;
						mPositionManager.doGetLocation(Ultilities.currentActivityContext, (PositionObserver) Ultilities.currentActivityContext);
					}
				}
			});
		}
	}
	
	/**
	 * Back is swallowed, so the flow can only be left through the home button in the action bar.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// REGISTRATION_STATE is cleared only when mProfile is still held, so this runs once per
		// activity.
		if (mProfile != null) {
			Profile.REGISTRATION_STATE=false;
			Profile.lostInstance();
			mProfile = null;
		}
		
		if (mBTAdapter != null) {
			mBTAdapter.cancelDiscovery();
		}
	}
	
	@Override
	protected void onResume() {
		// Set before super.onResume so callbacks raised during resume already target this
		// instance.
		Ultilities.currentActivityContext = this;
		super.onResume();
		
		// release() in onStop drops the PositionManager, so a fresh instance is taken on every
		// resume.
		mPositionManager = PositionManager.getInstance();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		// Receiving only between onStart and onStop means Bluetooth and notifier events are
		// handled only while the screen is visible. The custom action carries the core service's
		// pairing notifications.
		super.onStart();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY");
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Tearing everything down on stop means dialogs, pending timeouts and the location
		// observer do not outlive the visible screen.
		release();
	}
	
	/**
	 * Dismisses and nulls every pairing dialog, removes pending handler callbacks and detaches
	 * from the position manager. Later code rebuilds these lazily.
	 */
	private void release() {
		if (pairingProgress != null) {
			pairingProgress.dismiss();
			pairingProgress = null;
		}
		if (pairingHandler != null) {
			if (pairingRunnable != null) {
				pairingHandler.removeCallbacks(pairingRunnable);
				pairingRunnable = null;
			}
			if (timeoutRunnable != null) {
				pairingHandler.removeCallbacks(timeoutRunnable);
				timeoutRunnable = null;
			}
			pairingHandler = null;
		}
		if (pairingFailAlert != null) {
			pairingFailAlert.dismiss();
			pairingFailAlert = null;
		}
		if (confirmAlert != null) {
			confirmAlert.dismiss();
			confirmAlert = null;
		}
		if (waitProgress != null) {
			waitProgress.dismiss();
			waitProgress = null;
		}
		if (postAlert != null) {
			postAlert.dismiss();
			postAlert = null;
		}
		if (mPositionManager != null) {
			mPositionManager.removeObserver(this);
			PositionManager.lostInstance();
			mPositionManager = null;
		}
	}
	
	/**
	 * Shows the cancelable spinner, marks DISCOVERING, and makes sure the core Bluetooth manager
	 * and adapter are running. A background thread then polls every 2 s until discovery runs.
	 * Example: with the adapter off, the first pass enables it, the next starts discovery, and the
	 * one after sees it discovering and exits. The receiver restarts this method on each
	 * DISCOVERY_FINISHED while still DISCOVERING, so scanning continues until a button is found or
	 * the dialog is dismissed.
	 */
	private void doDiscovery() {
		showOsDiscoveryProgress();
		mStatus = AdapterStatus.DISCOVERING;
		
		boolean isDiscovering = mBTAdapter.isDiscovering();

		if (isDiscovering) {
			mBTAdapter.cancelDiscovery();
		}

		if (!CoreService.isBTMangaerRunning) {
			CoreService.startBluetooth();
		}

		if (!mBTAdapter.isEnabled()) {
			mBTAdapter.enable();
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				while (!mBTAdapter.isDiscovering()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The status check ends the loop once the dialog is dismissed (IDLE) or
					// pairing has begun.
					if (mBTAdapter.isDiscovering() == false && mStatus == AdapterStatus.DISCOVERING) {
						if (mBTAdapter.isEnabled()) {
							mBTAdapter.startDiscovery();
						} else {
							mBTAdapter.enable();
						}
					} else {
						break;
					}
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	private void stopDiscovery() {
		if (mBTAdapter.isDiscovering()) {
			mBTAdapter.cancelDiscovery();
		}
	}

	/**
	 * Starts an OS bond with the given address through EclBtUtils.createBond. It is called whether
	 * or not the device is already bonded. Returns true when that call does not throw; the bond's
	 * outcome arrives later as ACTION_BOND_STATE_CHANGED. Discovery is cancelled first so it does
	 * not run during the bond.
	 */
	private boolean pair(String strAddr) {
		Log.i(TAG, "pair with device: " + strAddr + ". begin to call OS method.");
		currentOsPairingDeviceAddr = strAddr;
		boolean result = false;

		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();

		btAdapt.cancelDiscovery();

		if (btAdapt.isEnabled() == false) {
			btAdapt.enable();
		}

		if (BluetoothAdapter.checkBluetoothAddress(strAddr) == false) {
			Log.i(TAG, "devAdd un effient!");
		}

		BluetoothDevice device = btAdapt.getRemoteDevice(strAddr);

		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				Log.i(TAG, "NOT BOND_BONDED");
				EclBtUtils.createBond(device.getClass(), device);
				result = true;
			} catch (Exception ex) {
				Log.i(TAG, "setPiN failed!");
				ex.printStackTrace();
			}

		} else {
			Log.i(TAG, "HAS BOND_BONDED");
			try {
				EclBtUtils.createBond(device.getClass(), device);
				result = true;
			} catch (Exception ex) {
				Log.i(TAG, "setPiN failed!");
				ex.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * The dialog object is reused across attempts. Any dismissal resets mStatus to IDLE and stops
	 * discovery, which ends the polling thread and the restart on DISCOVERY_FINISHED. That
	 * includes the cancel button and the dismissal done by showOsPairingProgress.
	 */
	private void showOsDiscoveryProgress() {
		if (osDiscoveryProgress == null) {
			osDiscoveryProgress = new ProgressDialog(this);
		}
		osDiscoveryProgress.setMessage(getString(R.string.newPairing_dialog_connecting));
		osDiscoveryProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		osDiscoveryProgress.setCancelable(false);
		osDiscoveryProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressLint("ShowToast")
					public void onClick(DialogInterface dialog, int whichButton) {
						osDiscoveryProgress.dismiss();
					}
				});
		osDiscoveryProgress.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mStatus = AdapterStatus.IDLE;
				//do not reset interface
				stopDiscovery();
			}
		});
		osDiscoveryProgress.show();
	}
	
	/**
	 * Replaces the discovery spinner with one that has no button. It closes through
	 * handleOsPairingResult or the invalid-button confirmation.
	 */
	private void showOsPairingProgress() {
		if (osDiscoveryProgress != null && osDiscoveryProgress.isShowing()) {
			osDiscoveryProgress.dismiss();
		}
		
		if (osPairingProgress == null) {
			osPairingProgress = new ProgressDialog(this);
		}
		osPairingProgress.setMessage(getString(R.string.newPairing_alert_waitingPairingOS));
		osPairingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		osPairingProgress.setCancelable(false);
		osPairingProgress.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {}
		});
		osPairingProgress.show();
	}
	/**
	 * version is the CHECK_BTN "response" string, or "" after a failed bond. "invalid" shows the
	 * invalid-button alert, and the literal "201407" stores the address and succeeds at once
	 * without in-app pairing. Any other value goes to in-app pairing when result is true. Example:
	 * a BOND_NONE broadcast passes (false, ""), reaching the OS-failure alert whose OK clears the
	 * stored address.
	 */
	private synchronized void handleOsPairingResult(boolean result,String version) {
		if (osDiscoveryProgress != null && osDiscoveryProgress.isShowing()) {
			osDiscoveryProgress.dismiss();
		}
		if (osPairingProgress != null && osPairingProgress.isShowing()) {
			osPairingProgress.dismiss();
		}

		if (version.equalsIgnoreCase("invalid")) {
			invalidRemoteButton();
		} else if (version.equalsIgnoreCase("201407")) {
			Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr(currentOsPairingDeviceAddr);
			Profile.lostInstance();
			pairingSuccess();
		} else {
			if (osPairingResultAlert == null) {
				osPairingResultAlert = new AlertDialog.Builder(this).create();
			}
			osPairingResultAlert.setCancelable(false);
			if (result) {
				pairingRemoteButton();
			} else {
				osPairingResultAlert.setMessage(getString(R.string.newPairing_alert_OSpairingFail));
				osPairingResultAlert.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.dialog_button_okay),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr("");
							Profile.lostInstance();
						}
					});
				osPairingResultAlert.show();
			}
		}
	}
	
	/**
	 * True if any bonded device is named ECLBTN, compared without case; no bonded devices gives
	 * false.
	 */
	private boolean checkOsPairedWithBtn() {
		boolean result = false;
		Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// There are paired devices. Get the name and address of each paired device.
			for (BluetoothDevice device : pairedDevices) {
				if ("ECLBTN".equalsIgnoreCase(device.getName())) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Like checkOsPairedWithBtn but also requires the address to match, ignoring case. The
	 * CHECK_BTN reply uses it when this session never saw the bond start.
	 */
	private boolean checkOsPairedWithDevice(String addr) {
		boolean result = false;
		Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// There are paired devices. Get the name and address of each paired device.
			for (BluetoothDevice device : pairedDevices) {
				if ("ECLBTN".equalsIgnoreCase(device.getName())) {
					if (device.getAddress().equalsIgnoreCase(addr)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Starts in-app pairing after the OS bond. The status becomes CONNECTING, so discovery results
	 * now only stop discovery. With no bonded ECLBTN, an alert offers cancel, and skip in mode 0.
	 * Otherwise a cancelable spinner waits for core-service notifications: CONFIRM leads to
	 * pairingConfirm, FAIL to pairingFail, SUCCESS to pairingSuccess.
	 */
	private void pairingRemoteButton() {
		// pairingSuccess and pairingFail set this shared flag back to true.
		BluetoothManager.hasPairingFinished = false;
		
		if (osDiscoveryProgress != null && osDiscoveryProgress.isShowing()) {
			osDiscoveryProgress.dismiss();
		}
		if (osPairingProgress != null && osPairingProgress.isShowing()) {
			osPairingProgress.dismiss();
		}

		mStatus = AdapterStatus.CONNECTING;
		if (checkOsPairedWithBtn() == false) {
			if (noBtnAlert == null) {
				noBtnAlert = new AlertDialog.Builder(this).create();
			}
			noBtnAlert.setCancelable(false);
			noBtnAlert.setMessage(getString(R.string.newPairing_no_remote_btn_alert));
			noBtnAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr("");
					Profile.lostInstance();
				}
			});
			if (Profile.currentMode() == 0) {
				noBtnAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_skip), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Profile.currentMode() == 2) {
							registerOnServer(false);
						} else {
							isPairingButton=false;
							mPositionManager.doGetLocation(Ultilities.currentActivityContext,
									(PositionObserver) Ultilities.currentActivityContext);
						}
					}
				});
			}
			noBtnAlert.show();
		} else {
			isAppPairing = true;
			isPairingCanceled=false;
			isPairingTimeout=false;
			if (pairingProgress == null) {
				pairingProgress = new ProgressDialog(this);
			}
			pairingProgress.setMessage(getString(R.string.newPairing_dialog_pairing));
			pairingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pairingProgress.setCancelable(false);
			pairingProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.dialog_button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The cancel flag is set before pairingFail so its mode 0 early return
							// does not swallow the failure alert.
							isPairingCanceled=true;
							Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr("");
							Profile.lostInstance();
							pairingFail();
						}
					});
			
			if (Profile.currentMode() == 0) {
				CoreService.startBluetooth();
			}
			pairingProgress.show();
		}
	}
	
	/**
	 * Shares the confirmAlert field with pairingConfirm, so the alert carries whichever button
	 * listener was set last. Confirm only closes dialogs; the user starts again from the begin
	 * button.
	 */
	private void invalidRemoteButton() {
		if (confirmAlert == null) {
			confirmAlert = new AlertDialog.Builder(this).create();
		}
		confirmAlert.setCancelable(false);
		confirmAlert.setCanceledOnTouchOutside(false);
		confirmAlert.setMessage(getString(R.string.newPairing_alert_invalidRemoteButton));
		confirmAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (confirmAlert.isShowing()) {
					confirmAlert.dismiss();
				}
				if (osPairingProgress != null && osPairingProgress.isShowing()) {
					osPairingProgress.dismiss();
				}
			}
		});
		confirmAlert.show();
	}
	private void pairingFail() {
		BluetoothManager.hasPairingFinished = true;
		isAppPairing = false;
		// In mode 0, when the core Bluetooth manager is not running, a failure that came neither
		// from cancel nor from timeout ends here silently. An example is a BLUETOOTH_CONNECT_FAIL
		// notice.
		if (Profile.currentMode() == 0 && !CoreService.isBTMangaerRunning && !isPairingCanceled && !isPairingTimeout) {
			return;
		}
		if (confirmAlert != null && confirmAlert.isShowing()) {
			confirmAlert.dismiss();
		}
		// timeoutRunnable and pairingHandler are created together in pairingConfirm and nulled
		// together in release, so the handler exists whenever the runnable does.
		if (timeoutRunnable != null) {
			pairingHandler.removeCallbacks(timeoutRunnable);
		}
		if (pairingProgress != null) {
			pairingProgress.dismiss();
		}
		if (pairingFailAlert == null) {
			pairingFailAlert = new AlertDialog.Builder(this).create();
		}
		pairingFailAlert.setCancelable(false);
		pairingFailAlert.setCanceledOnTouchOutside(false);
		pairingFailAlert.setTitle(getString(R.string.autoPairing_alert_title_pairingFail));
		pairingFailAlert.setMessage(getString(Profile.currentMode() == 2
				? R.string.newPairing_alert_pairingFailContent_active
				: R.string.newPairing_alert_pairingFailContent_nonActive));
		pairingFailAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancelRegistration), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (waitProgress != null && waitProgress.isShowing()) {
					waitProgress.dismiss();
				}
			}
		});
		// Retry repeats the begin button's steps: clear the stored address, unbond buttons,
		// rediscover.
		pairingFailAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clear last paired device 
				Profile.getInstance(Ultilities.applicationContext).setPairedBTAddr("");
				Profile.lostInstance();
				
				// remove paired remote button
				removeAllPairedRemoteButton();
				
				doDiscovery();
				
				if (waitProgress != null && waitProgress.isShowing()) {
					waitProgress.dismiss();
				}
			}
		});
		// Skip is offered only in mode 0, matching the no-button alert.
		if (Profile.currentMode() == 0) {
			pairingFailAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_button_skip), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Profile.currentMode() == 2) {
						registerOnServer(false);
					} else {
						isPairingButton=false;
						mPositionManager.doGetLocation(Ultilities.currentActivityContext,
								(PositionObserver) Ultilities.currentActivityContext);
					}
				}
			});
		}
		pairingFailAlert.show();
	}
	/**
	 * The handler and timeout runnable are built once and reused across retries until release().
	 * The pairing spinner is swapped for a confirmation alert. Confirm tells the core service to
	 * confirm the connection, shows the wait spinner and arms the 15 s timeout. A SUCCESS
	 * notification reaches pairingSuccess, which removes the timeout before it fires.
	 */
	private void pairingConfirm() {
		if (pairingHandler == null) {
			pairingHandler = new Handler();
		}
		if (timeoutRunnable == null) {
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					if (isPairingSuccess == false) {
						pairingHandler.removeCallbacks(this);
						// Marking the timeout lets pairingFail show its alert even in mode 0 with
						// the Bluetooth manager stopped.
						isPairingTimeout=true;
						Log.i(TAG, "pairingFail() 444");
						Ultilities.Log(TAG, "pairing fail for time out");
						pairingFail();
					}
				}
			};
		}
		if (pairingProgress != null) {
			pairingProgress.dismiss();
		}
		if (waitProgress == null) {
			waitProgress = new ProgressDialog(this);
		}
		waitProgress.setMessage(getString(R.string.newPairing_alert_confirmProgress));
		waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgress.setCancelable(false);
		if (confirmAlert == null) {
			confirmAlert = new AlertDialog.Builder(this).create();
		}
		confirmAlert.setCancelable(false);
		confirmAlert.setCanceledOnTouchOutside(false);
		confirmAlert.setMessage(getString(R.string.newPairing_alert_confirmRemoteButton));
		confirmAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CoreService.confirmConnection(true);
				waitProgress.show();
				pairingHandler.postDelayed(timeoutRunnable, confirmTimeout);
			}
		});
		confirmAlert.show();
	}
	
	/**
	 * Synchronized like handleOsPairingResult. Stores the address through the activity's own
	 * mProfile and cancels the pending timeout. Mode 2 registers at once as paired; other modes
	 * request a location first, and onPositionReady registers.
	 */
	private synchronized void pairingSuccess() {
		BluetoothManager.hasPairingFinished = true;
		mProfile.setPairedBTAddr(currentOsPairingDeviceAddr);
		isAppPairing = false;
		if (confirmAlert != null && confirmAlert.isShowing()) {
			confirmAlert.dismiss();
		}
		
		if (timeoutRunnable != null) {
			pairingHandler.removeCallbacks(timeoutRunnable);
		}
		
		if (pairingProgress != null) {
			pairingProgress.dismiss();
		}
		
		if (Profile.currentMode() == 2) {
			registerOnServer(true);
		} else {
			isPairingButton=false;
			mPositionManager.doGetLocation(Ultilities.currentActivityContext, (PositionObserver) Ultilities.currentActivityContext);
		}
	}
	
	
	/**
	 * Builds the shared result alert once; response listeners set its message before showing it.
	 * registerOnServer calls this before sending, so the OK handler exists first. OK stops the
	 * core Bluetooth connection in mode 0. After an ack it switches to mode 2 for an active user,
	 * or otherwise returns home. Without an ack it clears the stored address.
	 */
	private void createPostAlert() {
		if (osDiscoveryProgress != null && osDiscoveryProgress.isShowing()) {
			osDiscoveryProgress.dismiss();
		}

		if (postAlert == null) {
			postAlert = new AlertDialog.Builder(this).create();
		}
		postAlert.setCanceledOnTouchOutside(false);
		postAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Profile.currentMode() == 0) {
							CoreService.stopBluetoothConnection();
						}
						
						if (hasPostSuccess) {
							if (getActive) {
								getActive=false;
								mModeChangeCallback.onModeChange(2);
							} else {
								back2Home();
							}
						} else {
							Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr("");
							Profile.lostInstance();
						}
					}

				});
	}
	
	/**
	 * Adds the CHECK_BTN command index and the bonded address to the receiver's empty bundle, then
	 * posts the generated JSON to the service URL. The reply goes to
	 * mCheckRemontBtnResponseListener.
	 */
	private void checkRemoteButton(Bundle bundle) {
		
		bundle.putInt("commands_index", Command.Commands.CHECK_BTN.ordinal());
		bundle.putString("btsnBeforRegister", currentOsPairingDeviceAddr);
		
		MessageGenerator mg = new MessageGeneratorHttp();
		JSONObject json = mg.getJSONContent(bundle, Ultilities.serviceContext);
		
		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		Log.i(TAG, "post json: " + json.toString());
		msgSender.requestPostJSON(mUrl, json, mCheckRemontBtnResponseListener, mCheckRemontBtnErrorListener);
		MessageSender.loseInstance();
	}
	
	/**
	 * An already showing wait spinner keeps its message; only a hidden one is updated and shown.
	 */
	private void registerOnServer(boolean paired) {
	      //remove any pairing fail alert
        if (pairingFailAlert != null && pairingFailAlert.isShowing()) {
            pairingFailAlert.dismiss();
        }
        
        //show string warning to user will wait for result
        if (waitProgress == null) {
        	waitProgress = new ProgressDialog(this);
        	waitProgress.setMessage(getString(!paired?R.string.newPairing_alert_confirmProgressSkipPairing
        													:R.string.newPairing_alert_confirmProgress  ));
        	
        	
			waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitProgress.setCancelable(false);
			waitProgress.show();
		} else {
			if (waitProgress.isShowing() == false) {
				waitProgress.setMessage(getString(!paired?R.string.newPairing_alert_confirmProgressSkipPairing:R.string.newPairing_alert_confirmProgress));
				waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitProgress.setCancelable(false);
				waitProgress.show();
			}
		}
        //show result of registration in successful or unsuccessful case
		createPostAlert();
		
		// Mode 0 registration reuses the launch intent's extras. The "mrt" extra is first saved as
		// the user's phone number, and the location result is added as gps_response.
		if (Profile.currentMode() == 0) {
			
			Bundle bundle = getIntent().getExtras();
			bundle.putInt("commands_index", Command.Commands.REGISTRATION.ordinal());
			bundle.putString("gps_response",gps_response);
			Log.i(TAG, "mProfile.setUserPhoneNumber: " + bundle.getString("mrt"));
			mProfile.setUserPhoneNumber(bundle.getString("mrt"));
			MessageGenerator mg = new MessageGeneratorHttp();
			JSONObject json = mg.getJSONContent(bundle, Ultilities.serviceContext);
			
			MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
			Log.i(TAG, "post json: " + json.toString());
			msgSender.requestPostJSON(mUrl, json, mJSONRequestListener, mRequestErrorListener);
			MessageSender.loseInstance();

		}
		
		// send remote btn update for active device
		if (Profile.currentMode() == 2) {
			
		  // Mode 2 sends REMOTE_CHANGE with the stored phone number. If the device reports no
		  // number, one lookup runs first. Trace on lookup failure: mrtIsMissing stays true, the
		  // error listener calls back here, the guard is skipped, the flag is cleared, and the
		  // request goes out with the stored number.
		  String mrt_number = Ultilities.getPhoneNumber(Ultilities.applicationContext).replace(" ", "");
			if (mrt_number.isEmpty() && !mrtIsMissing) {
				mrtIsMissing = true;
				requestMRT();
				return;	// the number lookup's answer sends REMOTE_CHANGE
			}			
			mrtIsMissing = false;
			Bundle bundle = new Bundle();
			bundle.putString("mrt", mProfile.getUserPhoneNumber());
			bundle.putInt("commands_index", Command.Commands.REMOTE_CHANGE.ordinal());

			MessageGenerator mg = new MessageGeneratorHttp();
			JSONObject json = mg.getJSONContent(bundle, Ultilities.serviceContext);

			MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
			Log.i(TAG, "post json: " + json.toString());
			msgSender.requestPostJSON(mUrl, json, mJSONRequestListener, mRequestErrorListener);
			MessageSender.loseInstance();
		}
	}
	
	/**
	 * Fragment index 0 plus CLEAR_TOP returns to the existing MainActivity and closes activities
	 * above it.
	 */
	private void back2Home() {
		MainActivity.mFragmentIndex = 0;
		Intent intent = new Intent(NewPairingActivity.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Posts a REQUEST_DEVICE_INFO message carrying the IMEI to the stored service address. The mrt
	 * listeners handle the answer.
	 */
	private void requestMRT() {
		
		String jsonStr = "{\"data\":{\"type\":\"REQUEST_DEVICE_INFO\",\"imei\":\""
				+ Ultilities.getDeviceIMEI(Ultilities.applicationContext) + "\"}}";
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.i(TAG, "JSONException");
			e.printStackTrace();
			return;
		}

		String url = Profile.getInstance(Ultilities.applicationContext).getServiceAddress();
		Profile.lostInstance();
		Log.i(TAG, "json: " + json);
	
		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		msgSender.requestPostJSON(url, json, mrtJSONRequestListener, mrtRequestErrorListener);
		MessageSender.loseInstance();
	
	}
	
	
	
	/**
	 * Unbonds every bonded device named exactly ECLBTN (case-sensitive, unlike elsewhere). Devices
	 * with null names are skipped. Each failure is only logged, so the remaining devices are still
	 * tried.
	 */
	private void removeAllPairedRemoteButton() {
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
		
		Set<BluetoothDevice> deviceSet = btAdapt.getBondedDevices();
		
		for (BluetoothDevice device : deviceSet) {
			if (device.getName() != null && device.getName().equals("ECLBTN")) {
				try {
					EclBtUtils.removeBond(device.getClass(), device);
				} catch (Exception e) {
					Ultilities.Log(TAG, "unpair bluetooth device fail ( device mac address :" + device.getAddress() + ")");
				}
			}
		}
	}
	
	private void doPairingWithRemoteButton(BluetoothDevice device) {
			// PAIRING is set first so further discovery results, for this or another button, do
			// not start a second bond.
			mStatus = AdapterStatus.PAIRING;
			stopDiscovery();
			currentOsPairingDeviceAddr = device.getAddress();

			boolean isDiscovering = mBTAdapter.isDiscovering();
			if (isDiscovering) {
				mBTAdapter.cancelDiscovery();
			}
			pair(device.getAddress());
	}
	
	/**
	 * Replaces any wait spinner with a fresh GPS one; registerOnServer later finds it hidden and
	 * reuses it with a new message.
	 */
	@Override
	public void onListenPositionStart() {
		if (waitProgress != null) {
			waitProgress.dismiss();
		}
		waitProgress = new ProgressDialog(this);
		waitProgress.setMessage(getString(R.string.newPairing_alert_waitingGPS));
		waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgress.setCancelable(false);
		waitProgress.show();
	}
	
	@Override
	public void onPositionReady(double lat, double lon, double accurate,
			String provider, String gpsState, String time,
			Bundle responseProvider) {
		if (waitProgress != null) {
			waitProgress.dismiss();
		}
		
		// Example: accuracy 25.0 gives "Y", while -1.0 leaves the previous value.
		if (accurate > -1.0) {
			gps_response = "Y";
		}
		
		Log.i("myLog", String.format("myLog: %f, %f, %f",lat,lon, accurate, responseProvider.getString("response_google"), 
				responseProvider.getString("response_gps"), 
				responseProvider.getString("response_lbs")));

		//do registration on server
		registerOnServer(isPairingButton);
	}
	
	/**
	 * On lookup failure the registration is retried with mrtIsMissing still true, so it skips the
	 * lookup and sends the stored number.
	 */
	private Response.ErrorListener mrtRequestErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			Ultilities.Log("Log", "NewPairingActivity request mrt error");
			if (mrtIsMissing) {
				registerOnServer(true);
			}
		}
	};
		
	/**
	 * A non-empty "mrt" in "data" is saved as the user's phone number. Registration is retried
	 * whether or not one came back.
	 */
	private Response.Listener<JSONObject> mrtJSONRequestListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject jsonResponse) {
			if (mrtIsMissing) {
				JSONObject responseObject = jsonResponse.optJSONObject("data");
				if (responseObject != null) {
					responseObject.optString("response");
					String mrt = responseObject.optString("mrt");
					if (!mrt.isEmpty()) {
						Profile.getInstance(Ultilities.applicationContext).setUserPhoneNumber(mrt);
						Profile.lostInstance();
						Ultilities.Log("NewPairingActivity request mrt response", "set mrt: " + mrt);
						mrtIsMissing = false;
					}
				}
				registerOnServer(true);
			}
		}
	};

	/**
	 * A failed registration request shows the failure message in the shared alert. Unless an
	 * earlier ack set hasPostSuccess, its OK clears the stored address.
	 */
	private Response.ErrorListener mRequestErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			Ultilities.Log("Log", "registration error");
			if (waitProgress != null) {
				waitProgress.dismiss();
			}
			if (postAlert == null) {
				createPostAlert();
			}
			postAlert.setMessage(getString(R.string.autoPairing_alert_registrationFail));
			postAlert.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			postAlert.show();
		}
	};
	
	/**
	 * A failed CHECK_BTN request reports a registration failure through the same alert.
	 */
	private Response.ErrorListener mCheckRemontBtnErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			Ultilities.Log("Log", "registration error");
			if (waitProgress != null) {
				waitProgress.dismiss();
			}
			if (postAlert == null) {
				createPostAlert();
			}
			postAlert.setMessage(getString(R.string.autoPairing_alert_registrationFail));
			postAlert.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			postAlert.show();
		}
	};
	
	/**
	 * Feeds "data.response" into handleOsPairingResult as the version. If an "error" object is
	 * present and data.error_code is "invalid", the stored phone, reference and address are wiped
	 * first. It proceeds only when this session saw the bond start, or when the address is a
	 * bonded ECLBTN. A reply without "data" changes nothing.
	 */
	private Response.Listener<JSONObject> mCheckRemontBtnResponseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonResponse) {
			Log.i(TAG, "Remont Btn Response : " + jsonResponse);
			JSONObject responseObject = jsonResponse.optJSONObject("data");
			JSONObject errorObject = jsonResponse.optJSONObject("error");
			if (responseObject != null) {
				
				String response = responseObject.optString("response");
				if (errorObject != null) {
					if ("invalid".equals(responseObject.optString("error_code"))) {
						Profile profile = Profile.getInstance(getBaseContext());
						profile.setUserPhoneNumber("");
						profile.setRegistrationRef("");
						profile.setPairedBTAddr("");
						Profile.lostInstance();
					}
				}
				
				if (isOsPairing) {
					isOsPairing = false;
					isOsPaired = true;
					handleOsPairingResult(true,response);
				} else {
					if (checkOsPairedWithDevice(currentOsPairingDeviceAddr)) {
						isOsPairing = false;
						isOsPaired = true;
						handleOsPairingResult(true,response);
					}
				}
			}

		}
	};
	
	/**
	 * "ack" marks success. An empty ref_no gets a mode-dependent message, and "active" flags an
	 * existing user. Any other ref is saved as the registration reference and formatted into the
	 * message, worded by whether a paired address is stored. Example: ref_no "A1" with a stored
	 * address uses the paired success text. "nck", or an "error" object without "data", shows
	 * failure.
	 */
	private Response.Listener<JSONObject> mJSONRequestListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonResponse) {
			Log.i(TAG, "Response Received: " + jsonResponse);
			if (waitProgress != null) {
				waitProgress.dismiss();
			}
			Ultilities.Log("Log", "registration response: " + jsonResponse);
			JSONObject responseObject = jsonResponse.optJSONObject("data");
			if (responseObject != null) {
				String response = responseObject.optString("response");
				if (response.equalsIgnoreCase("ack")) {
					hasPostSuccess = true;
					String ref = responseObject.optString("ref_no");
					
					if (postAlert == null) {
						createPostAlert();
					}
					
					if (ref.equals("")) {
						if (Profile.currentMode() == 2) {
						    postAlert.setMessage(getString(R.string.newPairing_change_remote_btn_success));
						} else {
							postAlert.setMessage(getString(R.string.autoPairing_alert_registrationSkipSuccess));
						}
					} else if (ref.equalsIgnoreCase("active")) {
						getActive=true;
						postAlert.setMessage(getString(R.string.newPairing_alert_user_exist));
					} else {
						Profile.getInstance(Ultilities.applicationContext).setRegistrationRef(ref);
						postAlert.setMessage(String.format(getString(
									(Profile.currentPairedBTAddr().length() > 0 ?
										R.string.newPairing_alert_registrationSuccess : R.string.autoPairing_alert_registrationSuccess)), 
							ref));
						Profile.lostInstance();
					}
					postAlert.show();
				} else if (response.equalsIgnoreCase("nck")) {
					if (postAlert == null) {
						createPostAlert();
					}
					postAlert.setMessage(getString(R.string.autoPairing_alert_registrationFail));
					postAlert.show();
				}
			} else {

				final JSONObject errorObject = jsonResponse.optJSONObject("error");

				if (errorObject != null) {
					if (postAlert == null) {
						createPostAlert();
					}
					postAlert.setMessage(getString(R.string.autoPairing_alert_registrationFail));
					postAlert.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					postAlert.show();
				}
			}
		}
	};
	/**
	 * Dispatches notifier and Bluetooth broadcasts into the pairing state machine; it is
	 * registered only between onStart and onStop.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, "BroadcastReceiver: " + action);
			if (action.equalsIgnoreCase("com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY")) {
				if (isOsPairing == false) {
					int commandNotifyIndex;
					CommandNotifier.CommandNotify notifyCommand;
					Bundle notifyExtras = intent.getExtras();
					if (notifyExtras == null) {
						return;
					}
					commandNotifyIndex = notifyExtras.getInt("notify_type", -1);
					CommandNotifier.CommandNotify[] notifyValues = CommandNotifier.CommandNotify.values();
					// A missing extra gives -1, and values past the enum's end are also rejected.
					// Either is logged and ignored.
					if (commandNotifyIndex < 0 || commandNotifyIndex >= notifyValues.length) {
						Log.i(TAG, "unknown notify_type: " + commandNotifyIndex);
						return;
					}
					notifyCommand = notifyValues[commandNotifyIndex];
					switch (notifyCommand) {
					
					case BLUETOOTH_CONNECT_CONFIRM: {
						Log.i(TAG, "BLUETOOTH_CONNECT_CONFIRM");
						// Acted on only while the pairing spinner shows, so a late or repeated
						// confirm does nothing.
						if (pairingProgress != null && pairingProgress.isShowing()) {
							pairingConfirm();
						}
					}
						break;

					case BLUETOOTH_CONNECT_FAIL: {
						Log.i(TAG, "pairingFail() 222");
						Ultilities.Log(TAG, "pairing fail for bt connection wrong");
						pairingFail();
					}
						break;
					case BLUETOOTH_CONNECT_SUCCESS: {
						Log.i(TAG, "pairingSuccess() 222");
						pairingSuccess();
					}
						break;
					default:
						break;
					}
				}
			} else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				Bundle bundle = new Bundle();
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i(TAG, "bluetooth address: " + btDevice.getAddress() + "\nbond_state: " + btDevice.getBondState());
				// BONDING for any device adopts its address, so bonds started outside pair() are
				// tracked too. Sequence: BONDING shows the spinner, NONE after BONDING reports
				// failure, and BONDED sends CHECK_BTN.
				if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
					currentOsPairingDeviceAddr = btDevice.getAddress();
				}
				if (btDevice.getAddress().equalsIgnoreCase(currentOsPairingDeviceAddr)) {
					if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
						isOsPairing = true;
						showOsPairingProgress();
					}
					if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						if (isOsPairing) {
							isOsPairing = false;
							isOsPaired = false;
							handleOsPairingResult(false,"");
						}
					}
					if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						checkRemoteButton(bundle);
					}
				}
			} else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			} else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
			} else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
				// While CONNECTING, new results only stop discovery. Otherwise bonded devices are
				// skipped, and the first unbonded ECLBTN starts a bond unless one is already under
				// way.
				if (mStatus.equals(AdapterStatus.CONNECTING)) {
					stopDiscovery();
				} else {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					} else if (device.getName() != null && device.getName().equalsIgnoreCase("ECLBTN")) {
						if (mStatus != AdapterStatus.PAIRING) {
							doPairingWithRemoteButton(device);
						}
					}
				}
			} else if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// Discovery ends after about twelve seconds, so it is restarted here while still
				// searching.
				if (mStatus.equals(AdapterStatus.DISCOVERING) || mStatus.equals(AdapterStatus.UNKNOWN)) {
					doDiscovery();
				}
			}
		}
	};

	/**
	 * Phases of the flow, read by the receiver and the discovery thread.
	 */
	private enum AdapterStatus {
		IDLE, DISCOVERING, PAIRING, CONNECTING, UNKNOWN
	}
}
