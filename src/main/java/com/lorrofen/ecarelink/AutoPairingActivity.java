/*
 * Lets the user pick an "ECLBTN" remote button, bond it with the OS if needed, complete app-level
 * pairing through CoreService, and then post a registration or remote-change request to the
 * server. New devices come from discovery (ACTION_FOUND) on the second tab; clicking one calls
 * createBond, and the result arrives through bond-state broadcasts or a 100 ms bonded-list poll,
 * whichever comes first. Clicking a bonded device starts pairingRemoteButton. That step polls
 * Profile for a paired address and races a timeout, while CoreService notifications via the
 * receiver can also succeed, fail or ask for confirmation. Success, skip and some failure paths
 * end in registerOnServer, whose Volley listeners fill a reusable result dialog. The receiver is
 * registered in onStart and unregistered in onStop, and release() then drops the pending runnables
 * and dialogs.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorrofen.ecarelink.commands.CommandsManager;
import com.lorrofen.ecarelink.messager.MessageGenerator;
import com.lorrofen.ecarelink.messager.MessageGeneratorHttp;
import com.lorrofen.ecarelink.messager.MessageSender;
import com.lorrofen.ecarelink.notifier.CommandNotifier;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.EclBtUtils;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTabChangeListener so that selecting a tab refreshes the bonded list or restarts
 * discovery (see onTabChanged).
 */
public class AutoPairingActivity extends Activity implements TabHost.OnTabChangeListener {

	public static final String TAG = "AutoPairingActivity";
	
	// max number of OS pairing status checks
	private static final int osPairingTimeout = 3 * 100;
	/**
	 * Static, so it can be read from outside the activity; pairingRemoteButton sets it, and both
	 * pairingFail and pairingSuccess clear it first thing, even when pairingFail returns early.
	 */
	public static boolean isAppPairing = false;		// true while pairing with the remote button is in progress
	public static boolean isAppPaired = false;

	/**
	 * These indexes follow the order of the setupTab calls in onCreate: the first tab added is
	 * index 0 and the second is index 1.
	 */
	public static final int TAB_ITEM_PAIRED_DEVICES = 0;
	public static final int TAB_ITEM_NEWS_DEVICES   = 1;
	
	private TabHost tabHost;

	private ListView pairedDevicesListView;
	private ListView newDevicesListView;

	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	/**
	 * Each dialog is created lazily on first use and then reused, with its message and buttons set
	 * again every time; release() dismisses them and sets them to null, so the next use builds a
	 * fresh one.
	 */
	private ProgressDialog pairingProgress;
	/**
	 * One Handler, created lazily in pairingRemoteButton, carries both the address poll and the
	 * timeout, so the cancel, success and fail paths can remove both from it.
	 */
	private Handler pairingHandler;
	private Runnable pairingRunnable;
	private AlertDialog pairingFailAlert;
	private AlertDialog confirmAlert;
	private ProgressDialog waitProgress;
	private AlertDialog postAlert;
	
	private CommandsManager.ModeChangeCallback mModeChangeCallback;
	
	private Profile mProfile;
	private String mUrl;
	private BluetoothAdapter mBTAdapter;
	
    /**
     * Set just before requestMRT is called and cleared once a number is obtained. If a later
     * registerOnServer pass finds the flag still set, it skips the lookup, so the number is
     * fetched at most once per empty-number pass.
     */
    private boolean mrtIsMissing = false;
	/**
	 * Written by the polling runnable when an address appears; the timeout runnable reads it and
	 * does nothing once it is true.
	 */
	private boolean isPairingSuccess = false;
	/**
	 * Set only on an "ack" reply. The post alert's OK button uses it to choose between leaving the
	 * screen and clearing the stored paired address.
	 */
	private boolean hasPostSuccess = false;
	/**
	 * In milliseconds: the whole pairingRemoteButton attempt fails if no address appears within 30
	 * 000 ms.
	 */
	private int pairingTimeout = 30 * 1000; // 30 seconds
	/**
	 * After the user confirms in pairingConfirm, timeoutRunnable is posted again with this shorter
	 * 5 000 ms delay.
	 */
	private int confirmTimeout =  5 * 1000; //  5 seconds
	/**
	 * Set when the server's ref_no is "active"; the post alert's OK button then calls
	 * onModeChange(2) instead of back2Home.
	 */
	private boolean goActive = false;
	private Runnable timeoutRunnable;
	/**
	 * This flag and isPairingTimeout let pairingFail stop the Bluetooth connection and show its
	 * dialog in mode 0 even when CoreService.isBTMangaerRunning is false.
	 */
	private boolean isPairingCanceled = false;
	private boolean isPairingTimeout = false;
	
	/**
	 * Returns the activity itself, so anonymous listeners can fetch resources without qualifying
	 * this.
	 */
	private Context getContext() {
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_auto_pairing);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);//hide the icon
		getActionBar().setTitle(R.string.main_screen_title);
		setProgressBarIndeterminateVisibility(false);
		
		// Publishes this activity and the application context through Ultilities statics for other
		// classes to use.
		Ultilities.mainActivityContext = this;
		Ultilities.applicationContext = getApplicationContext();
		
		// mProfile is kept for the service URL and the current mode; onDestroy gives it up with
		// lostInstance.
		mProfile = Profile.getInstance(Ultilities.applicationContext);
		mUrl = mProfile.getServiceAddress();
		
		// init
		Profile.getInstance(Ultilities.applicationContext).setPairedBTAddr("");
		// The stored paired address was just reset to empty, so pairingRunnable's poll only
		// succeeds once a new pairing writes an address during this screen.
		Profile.lostInstance();
		
		// CallBack for Mode Change
		mModeChangeCallback = (CommandsManager.ModeChangeCallback) Ultilities.serviceContext;
		
		// Init Tab
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found by id, rather than one owned by a TabActivity, must be set up before any
		// tab is added.
		tabHost.setup();
		// Adding the paired tab first makes it index 0 (TAB_ITEM_PAIRED_DEVICES), and the
		// new-devices tab index 1.
		setupTab(R.id.tab_paired_devices, "tab_paired_devices", getString(R.string.autoPairing_tag_pairedDevices));
		setupTab(R.id.tab_new_devices, "tab_new_devices", getString(R.string.autoPairing_tag_newDevices));
		// Registered after both tabs exist; from here on, each tab switch calls onTabChanged.
		tabHost.setOnTabChangedListener(this);
		
        // Initialize array adapters. One for already paired devices and one for newly discovered devices
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for paired devices
        pairedDevicesListView = (ListView) findViewById(R.id.paired_devices);
        registerForContextMenu(pairedDevicesListView);
        pairedDevicesListView.setAdapter(mPairedDevicesArrayAdapter);
        // Paired rows start app-level pairing, while new-device rows start OS bonding; the two
        // listeners differ only in that step.
        pairedDevicesListView.setOnItemClickListener(mPairedDeviceClickListener);
                
        // Find and set up the ListView for newly discovered devices
        newDevicesListView = (ListView) findViewById(R.id.new_devices);
        registerForContextMenu(newDevicesListView);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);

        // Get the local Bluetooth adapter
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Get a set of currently paired devices and append to 'pairedDevices'
        setPairedDevicesArrayAdapter();

        // instruction
        String instruction = getString(R.string.autoPairing_textview_instruction);
        // The instruction text is set in code from a string resource.
        TextView instructionTextView = (TextView) findViewById(R.id.textView_instruction);
        instructionTextView.setText(instruction);
        
        // enable() only requests that Bluetooth be turned on and returns at once, so the
        // bonded-list query just above may still see the adapter off.
        if(!mBTAdapter.isEnabled())
        {
        	mBTAdapter.enable();
        }
	}
	
	/**
	 * Left empty, so the back key does nothing; the screen is left through the home/up action
	 * (finish) or through back2Home after a successful post.
	 */
	@Override
	public void onBackPressed()
	{
		// disable
	}

	/**
	 * Static, so the value survives across instances. Every change is followed by
	 * invalidateOptionsMenu, which rebuilds the menu and hides SCAN while it is true.
	 */
	private static boolean isScanning = false;

	/**
	 * Rebuilt on every invalidateOptionsMenu call. SCAN is added only while not scanning, and SKIP
	 * only when the profile's current mode is 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		// add menu button: SCAN
        if(!isScanning)
        {
			MenuItem scanItem = menu.add(getString(R.string.autoPairing_button_scan));
			scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			scanItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// On the new-devices tab this restarts discovery directly. On the other tab it
					// only switches tabs, and onTabChanged then clears the list and starts
					// discovery itself.
					if(tabHost.getCurrentTab() == TAB_ITEM_NEWS_DEVICES)
					{
						clearNewDevicesList();
						doDiscovery();
					}
					else
					{
						tabHost.setCurrentTab(TAB_ITEM_NEWS_DEVICES);
					}
					return true;
				}
			});
        }
        
		// add menu button: SKIP
		if(mProfile.getCurrentMode() == 0)
		{
			// SKIP goes straight to registerOnServer, which posts the registration without any
			// remote-button pairing.
			MenuItem skipItem = menu.add(getString(R.string.autoPairing_button_skip));
			skipItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			skipItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					registerOnServer();
					return true;
				}
			});
		}

        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// The up arrow enabled in onCreate finishes this activity.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The profile is dropped only if it has not already been set to null, so a second call
		// does nothing here.
		if (mProfile != null) {
			Profile.lostInstance();
			mProfile = null;
		}

        // Make sure we're not doing discovery anymore
        if (mBTAdapter != null) {
            mBTAdapter.cancelDiscovery();
        }

        // Unregister context menus
        unregisterForContextMenu(pairedDevicesListView);
        unregisterForContextMenu(newDevicesListView);
	}

	@Override
	protected void onResume()
	{
		// Set before super.onResume so that other classes see this activity as current as early as
		// possible.
		Ultilities.currentActivityContext = this;
		super.onResume();
		
		// Refreshed on every resume, so a device bonded through the system pairing dialog shows up
		// when the user returns.
		setPairedDevicesArrayAdapter();
	}

	/**
	 * The receiver listens for CoreService command notifications, ACL connections, pairing
	 * requests, discovery results, bond-state changes and the end of discovery; onStop unregisters
	 * it, keeping registration in step with visibility.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY");
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		// The pairing-request action is matched by its raw string.
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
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
		// Runs after unregistering, so no broadcast can reopen a dialog. It removes the
		// app-pairing runnables and dialogs so nothing fires while the activity is stopped.
		release();
	}
	
	private void release() {
		// dismiss progress
		if (pairingProgress != null) {
			pairingProgress.dismiss();
			pairingProgress = null;
		}
		// remove runnables
		if (pairingHandler != null) {
			if (pairingRunnable != null)
			{
				pairingHandler.removeCallbacks(pairingRunnable);
				pairingRunnable = null;
			}
			if (timeoutRunnable != null)
			{
				pairingHandler.removeCallbacks(timeoutRunnable);
				timeoutRunnable = null;
			}
			// With the handler set to null, the next pairingRemoteButton creates a new Handler and
			// new runnables.
			pairingHandler = null;
		}
		// dismiss alerts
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

	}

    /**
     * Lists only bonded devices named "ECLBTN", each as "<label>\n<MAC>" so the click listener can
     * cut out the last 17 characters. The no-device placeholder is added only when nothing at all
     * is bonded; if other devices are bonded but none matches, the list stays empty.
     */
    private void setPairedDevicesArrayAdapter() 
    {
    	mPairedDevicesArrayAdapter.clear();
        Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) 
        {
            for (BluetoothDevice device : pairedDevices) 
            {
            	// The literal comes first, so a device with a null name simply fails the
            	// comparison.
            	if("ECLBTN".equalsIgnoreCase(device.getName()))
            	{
            		mPairedDevicesArrayAdapter.add(getString(R.string.remote_button_name) + "\n" + device.getAddress());
            	}
            }
        } 
        else 
        {
            String noDevices = getString(R.string.autoPairing_label_noPairedDevice);
            mPairedDevicesArrayAdapter.add(noDevices);
        }
    }

    /**
     * Keeps the BluetoothDevice objects found during discovery, so a clicked row's address can be
     * mapped back to its device.
     */
    private List<BluetoothDevice> mNewDevices = new ArrayList<BluetoothDevice>();
    
    /**
     * Builds all rows again from mNewDevices whenever that list is non-empty. When it is empty,
     * the current adapter is left as it is.
     */
    private void setNewDevicesArrayAdapter() 
    {
        int size = 0;
    	if ((size = mNewDevices.size()) > 0) 
        {
			List<String> list = new ArrayList<String>();
			mNewDevicesArrayAdapter.clear();
        	for (int i = 0; i < size; i++)
        	{
        		BluetoothDevice newDevice = mNewDevices.get(i);
        		list.add(getString(R.string.remote_button_name) + "\n" + newDevice.getAddress());
        	}
        	// Replaces the adapter field as well as the ListView's adapter, so
        	// clearNewDevicesList, doDiscovery and the discovery-finished placeholder all act on
        	// this new instance.
        	mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name, list);
            newDevicesListView.setAdapter(mNewDevicesArrayAdapter);        	
		}
    }

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() 
	{
		Log.i(TAG, "doDiscovery()");

		// Indicate scanning
		isScanning = true;
		// With isScanning now true, the rebuilt menu hides SCAN until discovery ends or a row is
		// clicked.
		invalidateOptionsMenu();
		setProgressBarIndeterminateVisibility(true);

		// If we're already discovering, stop it
		if (mBTAdapter.isDiscovering())
		{
			// Any discovery already running is cancelled before a fresh one is requested.
			mBTAdapter.cancelDiscovery();
		}

		// Clear list
        mNewDevicesArrayAdapter.clear();
        // Only the adapter's rows are cleared here; clearNewDevicesList has already emptied
        // mNewDevices.
        mNewDevicesArrayAdapter.notifyDataSetChanged();
        
		// Request discover from BluetoothAdapter
		mBTAdapter.startDiscovery();
	}
	
	/**
	 * Resets all outcome flags, then shows a spinner that cannot be dismissed except through its
	 * Cancel button. It polls Profile.currentPairedBTAddr every ONE_SECOND and arms a 30 s timeout
	 * on the same handler. The outcome comes from the poll, the timeout, Cancel, or a CoreService
	 * notification handled in the receiver. Retry in the fail alert calls this method again.
	 */
	private void pairingRemoteButton() {
		isAppPairing = true;
		isPairingSuccess = false;
		isPairingCanceled = false;
		isPairingTimeout = false;
		
		// show progress
		if (pairingProgress == null) {
			pairingProgress = new ProgressDialog(this);
		}
		pairingProgress.setMessage(getString(R.string.autoPairing_alert_pressButton5sencod));
		pairingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pairingProgress.setCancelable(false);
		pairingProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both runnables are removed before pairingFail, so neither can fire after a
				// cancel; isPairingCanceled then makes pairingFail go all the way to its dialog in
				// mode 0.
				pairingHandler.removeCallbacks(pairingRunnable);	// remove checking-runnable
				pairingHandler.removeCallbacks(timeoutRunnable);	// remove timeout
				isPairingCanceled = true;
				Log.i(TAG, "pairingFail() 333");
				pairingFail();
			}
		});
		pairingProgress.show();

		// check if pairing success
		if (pairingHandler == null) {
			pairingHandler = new Handler();
		}
		// Created only once and reused on retry; it reads the activity's fields each time it runs,
		// so reuse picks up the current state.
		if (pairingRunnable == null) {
			pairingRunnable = new Runnable() {
				@Override
				public void run() {
					// An empty address means not yet paired, so the poll posts itself again. For
					// example, if an address appears after about 7 s, roughly seven checks run and
					// success wins well before the 30 s timeout.
					if (Profile.currentPairedBTAddr().isEmpty()) {
						pairingHandler.postDelayed(this, Constants.ONE_SECOND);
					} else {
						// pairing success
						isPairingSuccess = true;
						pairingHandler.removeCallbacks(this);
						pairingHandler.removeCallbacks(timeoutRunnable);	// remove timeout
						pairingProgress.dismiss();
						Log.i(TAG, "pairingSuccess() 111");
						pairingSuccess();
					}
				}
			};
		}
		
		// timeout
		if (timeoutRunnable == null) {
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					// If the poll already reported success, the timeout does nothing.
					if (isPairingSuccess == false) {
						pairingHandler.removeCallbacks(pairingRunnable);	// remove checking-runnable
						pairingHandler.removeCallbacks(this);				// remove timeout
						isPairingTimeout = true;
						Log.i(TAG, "pairingFail() 444");
						Ultilities.Log(TAG, "pairing fail for time out");
						// The Bluetooth connection is stopped and started again before failure is
						// reported.
						CoreService.stopBluetoothConnection();
						CoreService.startBluetooth();
						pairingFail();
					}
				}
			};
		}
		
		// The first check runs one second after the start; the timeout is armed at the same time
		// with pairingTimeout.
		pairingHandler.postDelayed(pairingRunnable, Constants.ONE_SECOND);
		pairingHandler.postDelayed(timeoutRunnable, pairingTimeout);
		
		// start BT to listen
		if (Profile.currentMode() == 0)
		{
			// In mode 0 Bluetooth is started here so it can listen for the button.
			CoreService.startBluetooth();
		}
	}

	/**
	 * Clears isAppPairing first. In mode 0 it returns without any dialog unless the BT manager is
	 * running or the attempt was cancelled or timed out; in other modes it always goes on. It then
	 * closes the confirm dialog and the spinner, and shows a fail alert whose buttons depend on
	 * the mode.
	 */
	private void pairingFail() {
		isAppPairing = false;
		// stop BT
		if (Profile.currentMode() == 0)
		{
			if (CoreService.isBTMangaerRunning || isPairingCanceled || isPairingTimeout)
			{
				CoreService.stopBluetoothConnection();
			}
			else
			{
				return;
			}
		}

		// cancel another DIALOG
		if (confirmAlert != null && confirmAlert.isShowing()) {
			// A confirm prompt still open from pairingConfirm is closed so the two dialogs cannot
			// overlap.
			confirmAlert.dismiss();
		}
		
		// cancel asking
		if (pairingRunnable != null) {
			pairingHandler.removeCallbacks(pairingRunnable);
		}
		
		// cancel timeout
		if (pairingRunnable != null) {
			pairingHandler.removeCallbacks(timeoutRunnable);
		}
		
		if (pairingProgress != null)
		{
			pairingProgress.dismiss();
		}

		// The alert is reused, and its title, message and buttons are reassigned on every failure.
		if (pairingFailAlert == null) {
			pairingFailAlert = new AlertDialog.Builder(this).create();
		}

		pairingFailAlert.setCancelable(false);
		pairingFailAlert.setCanceledOnTouchOutside(false);
		pairingFailAlert.setTitle(getString(R.string.autoPairing_alert_title_pairingFail));
		// Mode 2 gets its own message and a plain Cancel label; every other mode gets the
		// non-active text and a cancel-registration label.
		pairingFailAlert.setMessage(getString(Profile.currentMode() == 2?
				                                  R.string.autoPairing_alert_pairingFailContent_active
				                                : R.string.autoPairing_alert_pairingFailContent_nonActive
				                             ));
		
		// cancel
		pairingFailAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(Profile.currentMode() == 2?
				                                                                 R.string.dialog_button_cancel
				                                                               : R.string.dialog_button_cancelRegistration
				                                                             )
									, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Cancel only hides the wait spinner if it is showing;
											// it changes no other pairing state.
											if (waitProgress != null && waitProgress.isShowing())
											{
												waitProgress.dismiss();
											}
										}
									}
				);
		
		// retry
		pairingFailAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_button_retry), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Retry runs the full pairingRemoteButton flow again, resetting every flag.
				pairingRemoteButton();
			}
		});
		
		// skip registration
		if (Profile.currentMode() == 0)
		{
			// Skip is offered only in mode 0 and goes straight to the server post.
			pairingFailAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_skip), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					registerOnServer();
				}
			});
		}
		
		pairingFailAlert.show();
	}

	/**
	 * Reached from the address poll or from a BLUETOOTH_CONNECT_SUCCESS notification. It removes
	 * all pending checks, closes the pairing dialogs, stops Bluetooth in mode 0, and hands over to
	 * registerOnServer.
	 */
	private void pairingSuccess() {
		isAppPairing = false;
		// cancel another DIALOG
		if (confirmAlert != null && confirmAlert.isShowing()) {
			confirmAlert.dismiss();
		}
		// cancel asking
		if (pairingRunnable != null) {
			pairingHandler.removeCallbacks(pairingRunnable);
		}
		// cancel timeout
		if (timeoutRunnable != null) {
			pairingHandler.removeCallbacks(timeoutRunnable);
		}
		// stop asking
		if (pairingProgress != null)
		{
			pairingProgress.dismiss();
		}
		// stop BT
		if (Profile.currentMode() == 0)
		{
			CoreService.stopBluetoothConnection();
		}

		// The wait spinner is prepared here, but registerOnServer sets its own message before
		// showing it.
		if (waitProgress == null) {
			waitProgress = new ProgressDialog(this);
		}
		waitProgress.setMessage(getString(R.string.autoPairing_alert_pairingSuccess));
		waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgress.setCancelable(false);

		registerOnServer();
	}

	/**
	 * Runs when CoreService asks for confirmation while the pairing spinner is up. It stops the
	 * poll and the spinner and asks the user. Confirm sends true and re-arms the timeout for 5 s;
	 * Cancel sends false and goes to pairingFail. After confirming, only a success notification or
	 * that timeout ends the wait.
	 */
	private void pairingConfirm() {

		// cancel asking
		if (pairingRunnable != null) {
			pairingHandler.removeCallbacks(pairingRunnable);
		}
		// cancel timeout
		if (pairingRunnable != null) {
			pairingHandler.removeCallbacks(timeoutRunnable);
		}
		// stop asking
		if (pairingProgress != null) {
			pairingProgress.dismiss();
		}
		// show progress
		if (waitProgress == null) {
			waitProgress = new ProgressDialog(this);
		}
		waitProgress.setMessage(getString(R.string.ultilities_loadingText));
		waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgress.setCancelable(false);

		// show dialog
		if (confirmAlert == null) {
			confirmAlert = new AlertDialog.Builder(this).create();
		}

		confirmAlert.setCancelable(false);
		confirmAlert.setCanceledOnTouchOutside(false);
		confirmAlert.setMessage(getString(R.string.autoPairing_alert_confirmRemoteButton));
		confirmAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The user's refusal is sent back to CoreService before the failure path runs.
				CoreService.confirmConnection(false);
				Log.i(TAG, "pairingFail() 111");
				pairingFail();
			}
		});

		confirmAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CoreService.confirmConnection(true);
				waitProgress.show();

				// timeout for confirming
				pairingHandler.postDelayed(timeoutRunnable, confirmTimeout);
			}
		});

		confirmAlert.show();

	}

	/**
	 * OK leads to a different result depending on the outcome. After an ack with goActive it calls
	 * onModeChange(2); after an ack otherwise it returns to MainActivity. After any failure it
	 * clears the stored paired address and stays on this screen so the user can try again.
	 */
	private void createPostAlert()
	{
		if (postAlert == null) {
			postAlert = new AlertDialog.Builder(this).create();
		}
		postAlert.setCanceledOnTouchOutside(false);

		/*OK*/
		postAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (hasPostSuccess) {
					if (goActive) {
						mModeChangeCallback.onModeChange(2);
					} else {
					    back2Home();// back to previous page
					}
				}
				else
				{
					// This Profile is obtained with serviceContext, while the rest of the class
					// uses applicationContext.
					Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr("");
					Profile.lostInstance();
				}
			}
		});
	}

	/**
	 * Closes the fail alert, stops Bluetooth in mode 0, shows a spinner and prepares the result
	 * alert. Mode 0 posts a REGISTRATION built from the launching intent's extras. Mode 2 posts a
	 * REMOTE_CHANGE with the stored number, first looking the number up if the device reports
	 * none. Replies arrive through mJSONRequestListener and mRequestErrorListener.
	 */
	private void registerOnServer() {
		// cancel another DIALOG
		if (pairingFailAlert != null && pairingFailAlert.isShowing()) {
			pairingFailAlert.dismiss();
		}
		// stop BT
		if (Profile.currentMode() == 0)
		{
			CoreService.stopBluetoothConnection();
		}
		// show progress
		if (waitProgress == null) {
			waitProgress = new ProgressDialog(this);
		}
		waitProgress.setMessage(getString(R.string.ultilities_loadingText));
		waitProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgress.setCancelable(false);
		waitProgress.show();
		
        // create Alert
        createPostAlert();
        
	    // send to server
	    if (Profile.currentMode() == 0)
	    {
	    	// Requires the activity to have been started with extras that include "mrt"; the
	    	// command index is added to that same Bundle.
	    	Bundle bundle = getIntent().getExtras();
	    	bundle.putInt("commands_index", Command.Commands.REGISTRATION.ordinal());
	    
	    	Log.i(TAG, "mProfile.setUserPhoneNumber: " + bundle.getString("mrt"));
			// The "mrt" extra is stored as the user's phone number before the message is built.
			mProfile.setUserPhoneNumber(bundle.getString("mrt"));
			
	    	// json
	    	MessageGenerator mg = new MessageGeneratorHttp();
			JSONObject json = mg.getJSONContent(bundle, Ultilities.serviceContext);
			
			// send
			MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
			Log.i(TAG, "post json: " + json.toString());
			// The post runs asynchronously; the spinner stays up until one of the listeners
			// dismisses it.
			msgSender.requestPostJSON(mUrl, json, mJSONRequestListener, mRequestErrorListener);
			MessageSender.loseInstance();
	    }
	    
        // ACTIVE
        if (Profile.currentMode() == 2)
        {
        	// request Mrt if its missing
        	if(Ultilities.getPhoneNumber(Ultilities.applicationContext).replace(" ", "").isEmpty() && !mrtIsMissing)
        	{
				// Only the first pass with an empty number reaches this point. The lookup's
				// response or error listener calls this method again, and that call skips the
				// lookup because the flag is already set.
				mrtIsMissing = true;
				requestMRT();
				return;	// the number lookup's answer sends REMOTE_CHANGE
        	}
        	// Cleared so that a later registration pass on this screen may look the number up
        	// again.
        	mrtIsMissing = false;
        	
        	// send to server
        	Bundle bundle = new Bundle();
        	// Unlike mode 0, the bundle is built fresh, with the number taken from the profile.
        	bundle.putString("mrt", mProfile.getUserPhoneNumber());
        	bundle.putInt("commands_index", Command.Commands.REMOTE_CHANGE.ordinal());
        	
			// json
			MessageGenerator mg = new MessageGeneratorHttp();
			JSONObject json = mg.getJSONContent(bundle, Ultilities.serviceContext);
						
			// send
			MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
			Log.i(TAG, "post json: " + json.toString());
			msgSender.requestPostJSON(mUrl, json, mJSONRequestListener, mRequestErrorListener);
			MessageSender.loseInstance();
        }
	}
	
    /**
     * Selects fragment 0 and starts MainActivity with CLEAR_TOP, so an existing MainActivity in
     * the task is brought forward and the activities above it, this one included, are closed.
     */
    private void back2Home()
    {
        MainActivity.mFragmentIndex = 0;
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    
    private void back2RetailShops()
    {
        // The same as back2Home, but selects fragment index 1.
        MainActivity.mFragmentIndex = 1;
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
	
	// OS PAIR
	private String currentOsPairingDeviceAddr;
	/**
	 * Set when the tracked device enters BOND_BONDING; bond-state results are acted on only while
	 * it is true.
	 */
	private boolean isOsPairing = false;
	private boolean isOsPaired = false;
	private ProgressDialog osPairingProgress;
	private Handler osPairingHandler = new Handler();
	/**
	 * The number of polls made by osPairingRunnable, reset to zero in showOsPairingProgress.
	 */
	private static int osPairingCheckingCount = 0;
	private AlertDialog osPairingResultAlert;
	/**
	 * Checks the bonded set every 100 ms, up to osPairingTimeout (3 × 100 = 300) times, so it
	 * gives up after about 300 × 100 ms = 30 s and reports failure.
	 */
	private Runnable osPairingRunnable = new Runnable() {
		@Override
		public void run() {
			
			isOsPaired = checkOsPairingSatus();
			if (isOsPaired)
			{
				osPairingHandler.removeCallbacks(this);
				handleOsPairingResult(true);
			}
			else
			{
				if (osPairingCheckingCount < osPairingTimeout)
				{
					osPairingCheckingCount++;
					// check again every 100ms
					osPairingHandler.postDelayed(this, 1 * 100);
				}
				else
				{
					osPairingHandler.removeCallbacks(this);
					handleOsPairingResult(false);
				}
			}
		}
	};

	/**
	 * Called on a pairing-request broadcast. It shows a spinner, resets the check count and starts
	 * the bonded-set poll. The spinner's Cancel only stops the poll; the bond-state receiver can
	 * still report a result afterwards.
	 */
	private void showOsPairingProgress() {
		if (osPairingProgress == null) {
			osPairingProgress = new ProgressDialog(this);
		}
		osPairingProgress.setMessage(getString(R.string.autoPairing_alert_waitingPairingOS));
		osPairingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		osPairingProgress.setCancelable(false);
		osPairingProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				osPairingHandler.removeCallbacks(osPairingRunnable);
			}
		});
		osPairingProgress.show();
		osPairingCheckingCount = 0;
		// The first check runs 100 ms after the spinner appears.
		osPairingHandler.postDelayed(osPairingRunnable, 1 * 100);
	}

	/**
	 * True only if a bonded device's address matches currentOsPairingDeviceAddr, ignoring case; a
	 * null target never matches.
	 */
	private boolean checkOsPairingSatus()
	{
		boolean ret = false;
		
		Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
		
		if (pairedDevices.size() > 0) 
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) 
			{
				if (device.getAddress().equalsIgnoreCase(currentOsPairingDeviceAddr))
				{
					ret = true;
					break;
				}
			}
    	}
		
		return ret;
	}

	/**
	 * Can be reached from both the poll and the bond-state receiver. The alert is reused, so a
	 * second call shows the same dialog again with the new text.
	 */
	private void handleOsPairingResult(boolean result)
	{
		if (osPairingProgress != null && osPairingProgress.isShowing())
		{
			osPairingProgress.dismiss();
		}
		// Removes the poll in case this call came from the receiver while the poll was still
		// pending.
		osPairingHandler.removeCallbacks(osPairingRunnable);
		
		if (osPairingResultAlert == null)
		{
			osPairingResultAlert = new AlertDialog.Builder(this).create();
		}
		
		osPairingResultAlert.setCancelable(false);
		if (result)
		{
			osPairingResultAlert.setMessage(getString(R.string.autoPairing_alert_OSpairingSuccess));
		}
		else
		{
			osPairingResultAlert.setMessage(getString(R.string.autoPairing_alert_OSpairingFail));
		}
		
		osPairingResultAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// isOsPaired is read when OK is pressed, not when the alert was built. Switching
				// to the paired tab runs onTabChanged, which refreshes the bonded list.
				if (isOsPaired)
				{
					tabHost.setCurrentTab(TAB_ITEM_PAIRED_DEVICES);
				}
			}
		});
		
		osPairingResultAlert.show();
	}

	private void handleClickedOnDeviceItem(Intent data) {

		BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Remembering the address lets the bond-state receiver and checkOsPairingSatus follow only
		// this device.
		currentOsPairingDeviceAddr = device.getAddress();
		
		// OS-PAIRING
		pair(device.getAddress(), "1234");
		
	}
	
	  /**
     * pair with a bluetooth device
     */
    private boolean pair(String strAddr, String strPsw)
    {
    	// Cancels discovery, turns the adapter on if needed, then calls EclBtUtils.createBond in
    	// either bond state. It returns true when that call throws nothing.
    	Log.i(TAG, "pair with device: " + strAddr + ". begin to call OS method.");
        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first because an active scan competes with bonding for the radio.
        bluetoothAdapter.cancelDiscovery();

        if (!bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.enable();
        }

        if (!BluetoothAdapter.checkBluetoothAddress(strAddr))
        { // check the controller's address
            Log.d("mylog", "devAdd un effient!");
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);

        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            try
            {
                Log.d("mylog", "NOT BOND_BONDED");
                EclBtUtils.createBond(device.getClass(), device);
                result = true;
            }
            catch (Exception e)
            {
                Log.d("mylog", "setPiN failed!");
                e.printStackTrace();
            }
        }
        else
        {
            Log.d("mylog", "HAS BOND_BONDED");
            try
            {
                EclBtUtils.createBond(device.getClass(), device);
                result = true;
            }
            catch (Exception e)
            {
                Log.d("mylog", "setPiN failed!");
                e.printStackTrace();
            }
        }
        return result;
    }
    
	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		// Stops any scan and its indicator, then takes the MAC from the row text:
		// "<label>\nAA:BB:CC:DD:EE:FF" has a 17-character MAC at its end. The matching device from
		// mNewDevices is put into an Intent as EXTRA_DEVICE for OS bonding.
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
		{
			Log.i(TAG, "mNewDeviceClickListener onItemClick");
			
			// Cancel discovery because it's costly and we're about to connect
			mBTAdapter.cancelDiscovery();
			if (isScanning)
			{
				isScanning = false;
				setProgressBarIndeterminateVisibility(false);
				invalidateOptionsMenu();
			}

			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			// The "no new device" placeholder row is ignored.
			if(!info.equalsIgnoreCase(getContext().getString(R.string.autoPairing_label_noNewDevice)))
			{
				String address = info.substring(info.length() - 17);

				// search for the device and put it into the Intent
				Intent intent = new Intent();
				// Addresses are compared ignoring case, and the search stops at the first match.
				for (int i = 0, size = mNewDevices.size(); i < size; i++)
				{
					BluetoothDevice newDevice = mNewDevices.get(i);
					if(newDevice.getAddress().equalsIgnoreCase(address))
					{
						intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mNewDevices.get(i));	
						break;
					}
				}
				
				handleClickedOnDeviceItem(intent);
			}
		}
	};

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		// For an already bonded button no OS pairing is needed: Bluetooth is started and the
		// app-level pairing flow runs. The placeholder row is ignored.
		@Override
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
		{
			Log.i(TAG, "mPairedDeviceClickListener onItemClick");
			
			// Cancel discovery because it's costly and we're about to connect
			mBTAdapter.cancelDiscovery();
			if (isScanning)
			{
				isScanning = false;
				setProgressBarIndeterminateVisibility(false);
				invalidateOptionsMenu();
			}

			// Get the device MAC address, which is the last 17 chars in the View
			String info = ((TextView) v).getText().toString();
			if(!info.equalsIgnoreCase(getContext().getString(R.string.autoPairing_label_noPairedDevice)))
			{
				String address = info.substring(info.length() - 17);

				// no need to pairing
				// just do registration
				CoreService.startBluetooth();
				// The address cut from the row is not passed on; pairingRemoteButton identifies
				// success only through the address stored in Profile.
				pairingRemoteButton();
			}
		}
	};

	// App BroadcastReceiver
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(TAG, "AutoPairingActivity BroadcastReceiver");
			Log.i(TAG, "Action:" + intent.getAction());
			String action = intent.getAction();

			// handle action
			if (action.equalsIgnoreCase("com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY"))
			{
				Bundle bundle = intent.getExtras();
				if (bundle == null)
				{
					return;
				}
				// notify_type is the ordinal of a CommandNotify value; out-of-range indexes are
				// dropped before values() is indexed.
				int commandNotifyIndex = bundle.getInt("notify_type");
				CommandNotifier.CommandNotify[] notifyValues = CommandNotifier.CommandNotify.values();
				if (commandNotifyIndex < 0 || commandNotifyIndex >= notifyValues.length)
				{
					return;
				}
				CommandNotifier.CommandNotify notifyCommand = notifyValues[commandNotifyIndex];
				
				switch (notifyCommand)
				{
				case BLUETOOTH_CONNECT_SUCCESS:
					Log.i(TAG, "pairingSuccess() 222");
					pairingSuccess();
					break;

				case BLUETOOTH_CONNECT_FAIL:
					Log.i(TAG, "pairingFail() 222");
					Ultilities.Log(TAG, "pairing fail for bt connection wrong");
					pairingFail();
					break;

				case BLUETOOTH_CONNECT_CONFIRM:
					Log.i(TAG, "BLUETOOTH_CONNECT_CONFIRM");
					// A confirm request is acted on only while the pairing spinner is showing, so
					// one that arrives outside a pairing attempt is ignored.
					if ( pairingProgress != null && pairingProgress.isShowing() )
					{
						pairingConfirm();
					}
					break;

				default:
					break;
				}
			}
			
			else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (btDevice == null)
				{
					return;
				}
				Log.i(TAG, "bluetooth address: " + btDevice.getAddress() + "\nbond_state: " + btDevice.getBondState());
				
				// Any device entering BOND_BONDING becomes the tracked one, so a pairing started
				// from the system pairing dialog is followed too.
				if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
					currentOsPairingDeviceAddr = btDevice.getAddress();
				}
				
				if (!btDevice.getAddress().equalsIgnoreCase(currentOsPairingDeviceAddr))
				{
					return;
				}
				
				if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
					isOsPairing = true;
				}
				
				// Final states count only after BONDING was seen for the tracked address, so one
				// result is shown per bonding attempt.
				if (btDevice.getBondState() == BluetoothDevice.BOND_NONE && isOsPairing) {
					isOsPairing = false;
					isOsPaired = false;
					handleOsPairingResult(false);
				}
				
				if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED && isOsPairing) {
					isOsPairing = false;
					isOsPaired = true;
					handleOsPairingResult(true);
				}
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED))
			{
				// pairing with APP
				// Do nothing
			}
			else if(action.equalsIgnoreCase("android.bluetooth.device.action.PAIRING_REQUEST"))
			{
				// The system pairing request starts the OS-pairing spinner and the 100 ms
				// bonded-set poll.
				showOsPairingProgress();
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND))
			{
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only unbonded devices named "ECLBTN" are collected, and a device already in the
				// list by address is not added twice.
				if(btDevice != null && btDevice.getBondState() != BluetoothDevice.BOND_BONDED)
				{
					if(btDevice.getName() != null && btDevice.getName().equalsIgnoreCase("ECLBTN"))
					{
						boolean bShow = true;
						for (int i = 0, size = mNewDevices.size(); i < size; i++)
						{
							BluetoothDevice newDevice = mNewDevices.get(i);
							if(newDevice.getAddress().equalsIgnoreCase(btDevice.getAddress()))
							{
								bShow = false;
								break;
							}
						}
						if(bShow)
						{
							mNewDevices.add(btDevice);
						}
						// The rows are rebuilt even for a duplicate, which leaves the list
						// unchanged.
						setNewDevicesArrayAdapter();
					}
				}
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
			{
				if(isScanning)
				{
					// Finish scanning
					isScanning = false;
					setProgressBarIndeterminateVisibility(false);
					invalidateOptionsMenu();
				}
				// The placeholder is added only when no button was found; the click listener
				// recognises it by its text.
				if (mNewDevicesArrayAdapter.getCount() == 0)
				{
		            mNewDevicesArrayAdapter.add(context.getString(R.string.autoPairing_label_noNewDevice));
				}
			}

		}
	};

	@Override
	public void onTabChanged(String tabId)
	{
		Log.i(TAG, "tabId: " + tabId);
		// The check uses either the current index or the tab tag. The paired tab stops any scan
		// and refreshes the bonded list; the new-devices tab clears the previous results and
		// starts a fresh discovery.
		if(tabHost.getCurrentTab() == TAB_ITEM_PAIRED_DEVICES || tabId.equalsIgnoreCase("tab_paired_devices"))
		{
			if(isScanning)
			{
				isScanning = false;
				setProgressBarIndeterminateVisibility(false);
				invalidateOptionsMenu();
			}
			if (mBTAdapter.isDiscovering()) 
			{
				mBTAdapter.cancelDiscovery();
	        }
			setPairedDevicesArrayAdapter();
		}
		
		if(tabHost.getCurrentTab() == TAB_ITEM_NEWS_DEVICES || tabId.equalsIgnoreCase("tab_new_devices"))
		{
			clearNewDevicesList();
			doDiscovery();
		}
	}
	
	/**
	 * Empties the device list and refreshes the adapter; the adapter's own rows are cleared by
	 * doDiscovery.
	 */
	private void clearNewDevicesList()
	{
		if(mNewDevices != null)
		{
			mNewDevices.clear();
		}
		mNewDevicesArrayAdapter.notifyDataSetChanged();
	}

	private void setupTab(Integer viewId, String name, String label)
	{
	    // Each tab gets a custom indicator view inflated from a layout, with the label placed in
	    // its title TextView.
	    View tab = LayoutInflater.from(this).inflate(R.layout.apptheme_tab_indicator_holo, null);
	    TextView text = (TextView) tab.findViewById(R.id.title);
	    text.setText(label);
	 
	    TabHost.TabSpec spec = tabHost.newTabSpec(name).setIndicator(tab).setContent(viewId);
	    tabHost.addTab(spec);
	}

	// ask the server for the MRT of this device
	private void requestMRT()
	{
		// The request body is built as a string around the device IMEI. If it does not parse, the
		// method returns without sending, so neither listener runs.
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

		// send
		MessageSender msgSender = MessageSender.getInstance(Ultilities.applicationContext);
		// The reply comes back through mrtJSONRequestListener or mrtRequestErrorListener, both of
		// which call registerOnServer again.
		msgSender.requestPostJSON(url, json, mrtJSONRequestListener, mrtRequestErrorListener);
		MessageSender.loseInstance();
	}
	
	// error listener for the MRT request
	private Response.ErrorListener mrtRequestErrorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error: " + error + "\nError Msg: " + error.getMessage());
			Ultilities.Log("Log", "AutoPairingActivity request mrt error");
			// Because mrtIsMissing is still true, the call below skips the lookup and posts with
			// whatever number the profile holds.
			if (mrtIsMissing) {
				registerOnServer();
			}
		}
	};
	
	// response listener for the MRT request
	private Response.Listener<JSONObject> mrtJSONRequestListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonResponse) {
			
			// A reply is handled only while a lookup is pending.
			if (mrtIsMissing) {
				JSONObject data = jsonResponse.optJSONObject("data");
				if (data != null) {
					String response = data.optString("response");
					String mrt = data.optString("mrt");

					// An empty "mrt" leaves the flag set, so the next registerOnServer pass skips
					// the lookup instead of asking again.
					if (!mrt.isEmpty()) {
						Profile.getInstance(Ultilities.applicationContext).setUserPhoneNumber(mrt);
						Profile.lostInstance();
						Ultilities.Log("AutoPairingActivity request mrt response", "set mrt: " + mrt);
						mrtIsMissing = false;
					}
				}
				registerOnServer();
			}

		}
	};
	
	// error listener for the registration post
	private Response.ErrorListener mRequestErrorListener = new Response.ErrorListener()
	{
		// Shows the failure message; hasPostSuccess keeps its value, so after a first failure OK
		// clears the stored paired address.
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
			postAlert.show();
		}
	};

	// response listener for the registration post
	private Response.Listener<JSONObject> mJSONRequestListener = new Response.Listener<JSONObject>() {

		// "ack" marks success. An empty ref_no or "active" shows the skip-success text, and
		// "active" also sets goActive. Any other ref_no is stored and formatted into the message;
		// for example "R1" is saved and shown. "nck", or a reply with only an "error" object,
		// shows the failure text. Any other reply only dismisses the spinner.
		@Override
		public void onResponse(JSONObject jsonResponse) {
			Log.i(TAG, "Response Received: " + jsonResponse);

			if (waitProgress != null) {
				waitProgress.dismiss();
			}

			Ultilities.Log("Log", "registration response: " + jsonResponse);
			JSONObject data = jsonResponse.optJSONObject("data");
			if (data != null) {
				String response = data.optString("response");
				// handle response here
				if (response.equalsIgnoreCase("ack")) {
					hasPostSuccess = true;
					
					String ref_no = data.optString("ref_no");

					if (postAlert == null) {
						createPostAlert();
					}

					if (ref_no.equals("")) {
						postAlert.setMessage(getString(R.string.autoPairing_alert_registrationSkipSuccess));
					} else {
						if (ref_no.equalsIgnoreCase("active"))
						{
							postAlert.setMessage(getString(R.string.autoPairing_alert_registrationSkipSuccess));
							goActive = true;
						}
						else
						{
							Profile.getInstance(Ultilities.applicationContext).setRegistrationRef(ref_no);
							Profile.lostInstance();
							postAlert.setMessage(String.format(getString(R.string.autoPairing_alert_registrationSuccess), ref_no));
						}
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
				// handle errors here
				JSONObject error = jsonResponse.optJSONObject("error");
				if (error != null) {
					if (postAlert == null) {
						createPostAlert();
					}
					postAlert.setMessage(getString(R.string.autoPairing_alert_registrationFail));
					postAlert.show();
				}
			}
		}
	};

}
