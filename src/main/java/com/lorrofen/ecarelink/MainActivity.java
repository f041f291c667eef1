/*
 * Hosts the app's main screen: a navigation drawer whose six positions each rebuild a
 * ContentFragment, with page content chosen by Profile.currentMode(). Mode 2 gets the panic
 * button, remote-button management and live emergency indicators, and other modes get registration
 * and video pages. User actions reach CoreService as start-service intents carrying a
 * Command.Commands ordinal, and progress comes back as ACTION_NOTIFY broadcasts that the receiver
 * turns into emergency state and indicator images. The diagnosis page hands an array of Diagnosis
 * checks to a DiagnosisHandler, and this activity, as the observer, writes each start, processing,
 * pass and fail callback into rows of a TableLayout picked by child index. Most view references
 * and run flags are static fields that the fragment fills when it inflates a page and the activity
 * methods read later, so those methods need the matching page to have been created first.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorrofen.ecarelink.diagnosis.Diagnosis;
import com.lorrofen.ecarelink.diagnosis.DiagnosisHandler;
import com.lorrofen.ecarelink.diagnosis.DiagnosisObserver;
import com.lorrofen.ecarelink.diagnosis.DiagnosisType;
import com.lorrofen.ecarelink.diagnosis.GPSSignalDiagnosis;
import com.lorrofen.ecarelink.diagnosis.GooglePlayServiceAvailableDiagnosis;
import com.lorrofen.ecarelink.diagnosis.GooglePlayServiceVersionDiagnosis;
import com.lorrofen.ecarelink.diagnosis.LocationEnableDiagnosis;
import com.lorrofen.ecarelink.diagnosis.OSVersionDiagnosis;
import com.lorrofen.ecarelink.diagnosis.PushNotificationAdvanceDiagnosis;
import com.lorrofen.ecarelink.emergency.EmergencyManager;
import com.lorrofen.ecarelink.gcm.GCMManager;
import com.lorrofen.ecarelink.notifier.CommandNotifier;
import com.lorrofen.ecarelink.services.CoreService;
import com.lorrofen.ecarelink.utilities.Command;
import com.lorrofen.ecarelink.utilities.Constants;
import com.lorrofen.ecarelink.utilities.Constants.DiagnosisMode;
import com.lorrofen.ecarelink.utilities.EclBtUtils;
import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.ecarelink.utilities.Ultilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the DiagnosisObserver, this activity receives start, processing, pass and fail calls for each
 * DiagnosisType. Every one of those callbacks reads rows of diagnosisTable by position, so they
 * depend on the row order that modeChange and the diagnosis page set up.
 */
public class MainActivity extends Activity implements DiagnosisObserver{
	private static final String TAG = "MainActivity";
	
	/**
	 * Emergency progress copy that the receiver writes alongside EmergencyManager.emergency_state:
	 * 1 on buzzer play, 2 on calling, 3 on call connected and 0 on end. onResume and onBackPressed
	 * read the EmergencyManager value, not this one.
	 */
	public static int state_emergency = 0;
	/**
	 * Drawer position of the page last shown, written only by selectItem. Being static, it
	 * outlives the activity instance, so onCreate reopens that page, onResume re-applies the
	 * diagnosis mode when it is 5, and onBackPressed and remoteBatteryLevelIndicator treat 0 as
	 * the main screen.
	 */
	public static int mFragmentIndex = 0;
	/**
	 * While true in mode 2, onResume skips the Play Services, battery optimization and push
	 * registration checks. This class only clears it, on NEMERGENCY_END.
	 */
	public static boolean isRunningEmergency = false;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mContentTitles;
    /**
     * Per instance, so each new MainActivity may start the battery optimization request once; a
     * rotation or relaunch creates a new instance that can ask again.
     */
    private boolean mBatteryOptimizationAsked = false;

	/**
	 * Whether the next panic-button tap should cancel rather than start the emergency flow. It is
	 * set by the start tap and by BLUETOOTH_RUN_EMERGENCY, and cleared by the cancel tap,
	 * NEMERGENCY_BUZZER_STOP and NEMERGENCY_END.
	 */
	static boolean emergencyStarted_active = false;
	/**
	 * The logo doubles as the panic button and as the large emergency-state image. It and the
	 * indicator views below are assigned only when the mode-2 main page is inflated, which is why
	 * changeIndicatorImage checks it for null.
	 */
	static ImageView logoImageView_active;
	static AlertDialog.Builder notFoundAlert_active;
    static ProgressDialog foundDialog_active;
    static ProgressDialog searchDialog_active;
    /**
     * Created on the main thread by the mode-2 main page; onStop removes any pending search and
     * check runnables from it so none of them runs while the activity is stopped.
     */
    static Handler handler_active;
    static Runnable checkRunnable_active;
    static Runnable searchRunnable_active;
    static ImageView indicatorImageView;
	/**
	 * Shared Profile obtained in onCreate and released through Profile.lostInstance in onDestroy.
	 * remoteBatteryLevelIndicator and the non-active main page obtain it again when it is null.
	 */
	private static Profile mProfile;
    static ImageView imageViewRemoteBatteryIndicator;
	/**
	 * Request code handed to the Play Services error dialog so a resolution result can be matched
	 * to this request.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Diagnosis page views, rebuilt each time page 5 is inflated. startDiagnosis, finishDiagnosis
	 * and modeChange change their text and clickability, so those calls need page 5 to have been
	 * created at least once.
	 */
	static Button startBtn_diagnosis;
	static Button modeSwiftBtn_diagnosis;
	static AlertDialog passCodeDialog_diagnosis;
	static EditText passCodeInput_diagnosis;
	static TableLayout diagnosisTable;
	/**
	 * The four advance-mode rows. In normal mode they are detached from the table; in advance mode
	 * they are inserted at table positions 6 to 9, which moves the location rows from positions 7
	 * and 8 to 11 and 12.
	 */
	static TableRow[] advanceRows_diagnosis;
	/**
	 * Both are set to this activity in onCreate and passed to DiagnosisHandler.start, so results
	 * are reported to the most recently created MainActivity.
	 */
	static Context diagnosisContext;
	static DiagnosisObserver diagnosisObserver;
	/**
	 * Selected diagnosis layout. Static so it survives page rebuilds and activity recreation; a
	 * drawer selection resets it to MODE_NORMAL after stopping any run.
	 */
	static Constants.DiagnosisMode diagnosis_mode = Constants.DiagnosisMode.MODE_NORMAL;
	/**
	 * True from startDiagnosis until finishDiagnosis. The start button reads it to act as start or
	 * stop, and stopDiagnosis does nothing while it is false.
	 */
	static boolean hasDiagnosisBegun = false;
	/**
	 * Completion flags for the two branches of a run, both reset by startDiagnosis. pass and fail
	 * call finishDiagnosis once both are true; in normal mode, for example, the Play Services
	 * enabled result sets the push flag and the GPS signal result sets the location flag.
	 */
	static boolean diagnosis_push_finished = false;
	static boolean diagnosis_location_finished = false;
	/**
	 * Handler for the current run, assigned only in startDiagnosis, replaced on each start and
	 * stopped by finishDiagnosis.
	 */
	static DiagnosisHandler diagnosisHandler;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Publishes this activity and the application context through Ultilities static fields;
        // the remote-button confirm dialog and the registration check later read
        // applicationContext from there.
        Ultilities.mainActivityContext = this;
        Ultilities.applicationContext = getApplicationContext();
        // Starts CoreService with no command extras; later commands reach it through further
        // startService calls from sendCommandToService.
        startService(new Intent(this, CoreService.class));
        mProfile = Profile.getInstance(getApplicationContext());

        diagnosisObserver = this;
        diagnosisContext = this;

        // Both titles start as the activity title. The drawer listener shows mDrawerTitle while
        // open and mTitle while closed, and selectItem replaces mTitle through setTitle.
        mTitle = mDrawerTitle = getTitle();
        // Mode 2 uses the active page titles and every other mode the non-active ones. selectItem
        // indexes this array by drawer position, and the same array backs the drawer list, so
        // positions coming from taps stay in range.
        if(Profile.currentMode() == 2)
            mContentTitles = getResources().getStringArray(R.array.active_items);
        else
            mContentTitles = getResources().getStringArray(R.array.non_active_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, mContentTitles));
        // Taps go through DrawerItemClickListener, which stops any diagnosis run and resets the
        // mode before switching pages.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // The toggle is registered as the drawer listener so its title and menu updates run on
        // every open and close.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // On a fresh start the page recorded in the static mFragmentIndex is shown; a new instance
        // created while the process still holds 5, for example, reopens the diagnosis page. With
        // saved state the fragment manager restores the existing fragment instead.
        if (savedInstanceState == null) {
            selectItem(mFragmentIndex);
        }

        // Registered here and unregistered only in onDestroy, so notifications keep updating the
        // static views and emergency state while the activity is stopped.
        IntentFilter receiverIF = new IntentFilter();
        receiverIF.addAction("com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY");
        registerReceiver(receiver, receiverIF);

        // An OTA message delivered in the launch intent's extras is shown now; onNewIntent handles
        // those of later intents.
        popOTAmessage(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent returns to the main page before any OTA message in its extras is shown.
        selectItem(0);
        if (intent.getBooleanExtra("startEmergency", false)){
        }
        popOTAmessage(intent.getExtras());
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen ends any diagnosis run: result cells still showing the processing
		// text are marked failed and the handler is stopped. With no run in progress the call does
		// nothing.
		stopDiagnosis();
    }

	@Override
	protected void onResume() {
        // remoteBatteryLevelIndicator falls back to this context to obtain a Profile when mProfile
        // has been released.
        Ultilities.currentActivityContext = MainActivity.this;
		
		if (Ultilities.isChangingMode) {
			Ultilities.isChangingMode = false;
		}
		
		// Outside mode 2 the main page is rebuilt on each resume, so the register button's
		// listener is chosen again from isViewedVideo, for example after the user has just watched
		// the video.
		if (Profile.currentMode() != 2 && mFragmentIndex == 0) {
			selectItem(0);
		}
		
		if (Profile.currentMode() == 2) {
			// These checks are skipped while an emergency is running, so neither the Play Services
			// dialog nor the battery optimization screen appears then.
			if(MainActivity.isRunningEmergency == false){
    		    checkPlayServices();
    		    checkIgnoreBatteryOptimization();

                Profile p = Profile.getInstance(this);
                // Push registration starts only when no GCM ID is stored yet; the Profile obtained
                // here is released right after through lostInstance.
                if(p.getGCMID().isEmpty()){
                    GCMManager gcmMgr = new GCMManager(this);
                    gcmMgr.register();
				}
                Profile.lostInstance();
    		}
			// Re-applies the emergency indicator from the shared state the receiver maintains: 0
			// hides the indicator with the idle logo, 1 shows the trumpet with the grace logo, 2
			// dialing and 3 calling with the talking logo; other values leave the views as they
			// are. indicatorImageView is set only by the mode-2 main page.
			switch(EmergencyManager.emergency_state){
			case 0:
				changeIndicatorImage(R.drawable.ecarelink_idle);
				indicatorImageView.setVisibility(View.INVISIBLE);
				break;
			case 1:
				changeIndicatorImage(R.drawable.ecarelink_grace);
				indicatorImageView.setImageResource(R.drawable.trumpet_red);
				indicatorImageView.setVisibility(View.VISIBLE);
				break;
			case 2:
				changeIndicatorImage(R.drawable.ecarelink_talking);
				indicatorImageView.setImageResource(R.drawable.dialing_red);
				indicatorImageView.setVisibility(View.VISIBLE);
				break;
			case 3:
				changeIndicatorImage(R.drawable.ecarelink_talking);
				indicatorImageView.setImageResource(R.drawable.calling_red);
				indicatorImageView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		
		// On the diagnosis page the stored mode is applied to the table again and all result cells
		// are cleared; onPause has already stopped any run, so the page resumes empty in the same
		// mode.
		if (mFragmentIndex == 5) {
			modeChange(diagnosis_mode);
		}
		
		super.onResume();
	}

	/**
	 * Battery optimization exemption exists only from API 23. When the app is not exempt in mode
	 * 2, the system request screen is started, once for this screen, so a refusal does not bring it
	 * back on every resume.
	 */
	private void checkIgnoreBatteryOptimization() {
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if( pm.isIgnoringBatteryOptimizations( getPackageName() )) {
				Log.i("Watch Dog", "IgnoringBatteryOptimizations - true");
			} else {
				Log.i("Watch Dog", "IgnoringBatteryOptimizations - false");
                if(Profile.currentMode() == 2 && !mBatteryOptimizationAsked) {
                    mBatteryOptimizationAsked = true;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The package URI names this app as the one asking for the exemption.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                }
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// In mode 2 any pending search and check runnables are removed and the search and found
		// dialogs are dismissed and dropped, so none of them outlives the stopped screen; the
		// not-found builder is only dropped, since a builder shows nothing by itself.
		if (Profile.currentMode() == 2) {
			if (handler_active != null) {
				handler_active.removeCallbacks(searchRunnable_active);
				handler_active.removeCallbacks(checkRunnable_active);
			}
			
			if (searchDialog_active != null) {
				searchDialog_active.dismiss();
				searchDialog_active = null;
			}
			
			if (foundDialog_active != null) {
				foundDialog_active.dismiss();
				foundDialog_active = null;
			}
			
			if (notFoundAlert_active != null) {
				notFoundAlert_active = null;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) unregisterReceiver(receiver);
		// Releasing the shared Profile and clearing mProfile makes later users, such as
		// remoteBatteryLevelIndicator, obtain a fresh instance instead of the released one.
		if (mProfile != null) {
			Profile.lostInstance();
			mProfile = null;
		}
	}

	@Override
	public void onBackPressed() {
		// On the main page back finishes the activity only in mode 0, or in mode 2 when the
		// emergency state is 0; in mode 2 during states 1 to 3, or in any other mode, back is
		// ignored. On any other page back returns to the main page.
		if(mFragmentIndex == 0) {
			if(Profile.currentMode() == 0){
				finish();
			}
			if(Profile.currentMode() == 2 && EmergencyManager.emergency_state == 0){
				finish();
			}
		} else {
			selectItem(0);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; the home button, handled by the drawer toggle, is the only action.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps on the action bar home icon open or close the drawer through the toggle and are
        // consumed here.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate, and after any restore, makes the toggle's indicator match
        // whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
     * library's error dialog, made non-cancelable with this app's update message and a Cancel
     * button that only closes it; any other error finishes the activity.
     */
    private boolean checkPlayServices() {
    	boolean isAvailable = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode == ConnectionResult.SUCCESS) {
			isAvailable = true;
		} else {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				AlertDialog alert = (AlertDialog) GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
				alert.setCancelable(false);
				alert.setMessage(getString(R.string.main_alert_updateSystem));
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alert.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
		}
		
		return isAvailable;
	}

    /**
     * Each call builds a new ContentFragment with the position in its arguments, even for the page
     * already shown, so the page's views and static references are recreated. The fragment manager
     * carries out the commit later, so onCreateView, and the static views it assigns, run after
     * this method returns, by which time mFragmentIndex is already set.
     */
    private void selectItem(int position) {
        Fragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putInt(ContentFragment.ARG_CONTENT_INDEX, position);
        fragment.setArguments(args);
        // Retained across configuration changes, so rotation keeps the same fragment instance
        // instead of recreating it from its arguments.
        fragment.setRetainInstance(true);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        mDrawerList.setItemChecked(position, true);
        // Goes through the overridden setTitle, which also records the title in mTitle.
        setTitle(mContentTitles[position]);
        mFragmentIndex = position;
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    //fragment for each drawer page
    public static class ContentFragment extends Fragment {
        /**
         * Arguments key under which selectItem stores the drawer position: 0 main, 1 service
         * description, 2 remote button, 3 about, 4 contact, 5 diagnosis.
         */
        public static final String ARG_CONTENT_INDEX = "content_index";

        /**
         * Public no-argument constructor, which the framework needs to re-create the fragment; the
         * page index travels in the arguments.
         */
        public ContentFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = null;

            // Position set by selectItem; the same index selects different layouts in mode 2 and
            // in other modes.
            int i = getArguments().getInt(ARG_CONTENT_INDEX);
            if(Profile.currentMode() == 2){
                switch(i){
                    case 0:
                        rootView = inflater.inflate(R.layout.fragment_content_main_screen_active, container, false);

                        // Stored in static fields so the receiver, onResume and
                        // remoteBatteryLevelIndicator can update the indicator, logo and battery
                        // icon after this view is created. The indicator starts hidden; onResume
                        // and the receiver show it for states 1 to 3.
                        indicatorImageView = (ImageView) rootView.findViewById(R.id.imageView_indicator_icon);
                        indicatorImageView.setVisibility(View.INVISIBLE);
                        imageViewRemoteBatteryIndicator = (ImageView)rootView.findViewById(R.id.imageView_remote_battery_indicator);
                        logoImageView_active = (ImageView) rootView.findViewById(R.id.imageView_logo);

						logoImageView_active.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The panic button toggles between starting and cancelling the
								// flow. The receiver also sets and clears emergencyStarted_active, so after an
								// emergency started from the remote, the next tap sends a cancel.
								if (!emergencyStarted_active) {
									Ultilities.Log("User Action", "Click Panic Button");
									// The command travels as its enum ordinal; see
									// sendCommandToService.
									sendCommandToService(getActivity(), Command.Commands.START_EMERGENCY_FLOW.ordinal());
									emergencyStarted_active = true;
								} else {
									sendCommandToService(getActivity(), Command.Commands.CANCEL_EMERGENCY_FLOW.ordinal());
									emergencyStarted_active = false;
								}
							}
						});

                        // Called after the battery view is assigned; selectItem has already set
                        // mFragmentIndex to 0 before the transaction runs, so the page check
                        // inside passes.
                        remoteBatteryLevelIndicator();
                        handler_active = new Handler();
                        break;
                    case 1:
                        // Service Description Page
                        rootView = inflater.inflate(R.layout.fragment_content_service_description, container, false);
                        WebView sd = (WebView) rootView.findViewById(R.id.webView_serviceDescription);
                        // Loads a bundled asset whose file name Ultilities.getFileName picks for
                        // the given key, then gives the page a fixed background colour.
                        sd.loadUrl("file:///android_asset/" + Ultilities.getFileName("serviceDescription"));
                        sd.setBackgroundColor(Color.parseColor("#FAF5F6"));
                        break;
                    case 2:
                        rootView = inflater.inflate(R.layout.fragment_content_remote_button, container, false);

                        //instruction button
                        Button paitingInstructionBtn = (Button) rootView.findViewById(R.id.button_pairing_instruction);
                        paitingInstructionBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), PairingInstructionActivity.class);
                                startActivity(i);
                            }
                        });

                        // Built once per view and shown only when a paired address is stored; its
                        // confirm action unpairs the remote and opens pairing, and its cancel
                        // action leaves everything as it is.
                        final AlertDialog confirmAlert = new AlertDialog.Builder(getActivity()).create();
                        confirmAlert.setCanceledOnTouchOutside(false);
                        confirmAlert.setMessage(getString(R.string.main_confirm_clearPairedButton));
                        confirmAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                        confirmAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored address is read before it is cleared, and that read
                                // value is then used to remove the bond through the Bluetooth
                                // adapter. A failure in removeBond is printed and the flow still
                                // opens NewPairingActivity.
                                final Profile profile = Profile.getInstance(Ultilities.applicationContext);
                                final String btMac = profile.getPairedBTAddr();
                                profile.setPairedBTAddr("");
                                Profile.lostInstance();

                                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btMac);
                                try {
                                    EclBtUtils.removeBond(device.getClass(), device);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent i = new Intent();
                                i.setClass(getActivity(), NewPairingActivity.class);
                                startActivity(i);
                            }
                        });

                        Button changeRBtn = (Button) rootView.findViewById(R.id.button_change_remote);
                        changeRBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // With no paired address, an empty address is stored and pairing
                                // opens without asking; otherwise the user must first confirm
                                // removal of the current remote.
                                if(Profile.currentPairedBTAddr() == null || Profile.currentPairedBTAddr().isEmpty()){
                                    Profile.getInstance(Ultilities.serviceContext).setPairedBTAddr("");
                                    Profile.lostInstance();

                                    Intent i = new Intent();
                                    i.setClass(getActivity(), NewPairingActivity.class);
                                    startActivity(i);
                                }else{
                                    confirmAlert.show();
                                }

                            }
                        });
                        break;
                    case 3:
                        // Each button on this page opens its own activity with no extras.
                        rootView = inflater.inflate(R.layout.fragment_content_about_us, container, false);
                        //terms and conditions button
                        Button terms_conditions_btn = (Button) rootView.findViewById(R.id.button_terms_and_conditions);
                        terms_conditions_btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), TermsAndConditionsActivity.class);
                                startActivity(i);
                            }
                        });
                        //personal data policy button
                        Button personalDataPolicyBtn = (Button) rootView.findViewById(R.id.button_personal_data_policy);
                        personalDataPolicyBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), PersonalDataPolicyActivity.class);
                                startActivity(i);
                            }
                        });

                        //about service page
                        Button aboutSCHSABtn = (Button) rootView.findViewById(R.id.button_aboutSCHSA);
                        aboutSCHSABtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), AboutSCHSAActivity.class);
                                startActivity(i);
                            }
                        });
                        break;
                    case 4:
                        rootView = inflater.inflate(R.layout.fragment_content_contact_information, container, false);
                        WebView tu = (WebView) rootView.findViewById(R.id.webView_contactus);
                        tu.loadUrl("file:///android_asset/" + Ultilities.getFileName("contactinformation"));
                        tu.setBackgroundColor(Color.parseColor("#FAF5F6"));
                        break;
                    case 5:
                        rootView = inflater.inflate(R.layout.fragment_content_diagnosis, container, false);

                        // The buttons, dialog, table and rows below go into static fields that
                        // modeChange, startDiagnosis, stopDiagnosis, finishDiagnosis and the
                        // observer callbacks read.
                        startBtn_diagnosis = (Button)rootView.findViewById(R.id.button_diagnosis_start);
                        modeSwiftBtn_diagnosis = (Button)rootView.findViewById(R.id.button_diagnosis_mode_swift);

                        // The passcode dialog is rebuilt with each page view, with a new input box
                        // as its content.
                        passCodeDialog_diagnosis = new AlertDialog.Builder(getActivity()).create();
                        passCodeDialog_diagnosis.setCanceledOnTouchOutside(false);
                        passCodeDialog_diagnosis.setTitle(getString(R.string.diagnosis_alert_title));
                        passCodeDialog_diagnosis.setMessage(getString(R.string.diagnosis_alert_message));
                        if (passCodeInput_diagnosis == null) {
						}
                        passCodeInput_diagnosis = new EditText(getActivity());
                        passCodeInput_diagnosis.setInputType(0x00000081);
                        passCodeInput_diagnosis.setHint(getString(R.string.diagnosis_alert_hint));
                        passCodeDialog_diagnosis.setView(passCodeInput_diagnosis);
                        passCodeDialog_diagnosis.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entered text is compared, ignoring case, with a fixed code;
                                // a match switches the page to advance mode through modeChange,
                                // and anything else shows the wrong-passcode alert and leaves the
                                // mode as it was.
                                if(passCodeInput_diagnosis.getText().toString().equalsIgnoreCase("29SCHSA52")){
                                    ((MainActivity) getActivity()).modeChange(DiagnosisMode.MODE_ADVANCE);
                                }else{
                                    ((MainActivity) getActivity()).alertPasscodeFail();
                                }
                            }
                        });
                        passCodeDialog_diagnosis.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });

                        // One button both starts and stops a run, chosen by hasDiagnosisBegun.
                        startBtn_diagnosis.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "start button");
                                if (hasDiagnosisBegun) {
                                    ((MainActivity) getActivity()).stopDiagnosis();
                                } else {
                                    ((MainActivity) getActivity()).startDiagnosis();
                                }
                            }
                        });

                        // In normal mode the tap only opens the passcode dialog; the mode changes
                        // later, in the dialog's confirm action, so the second check below stays
                        // false for this tap. In advance mode the tap returns to normal without a
                        // passcode.
                        modeSwiftBtn_diagnosis.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "advance button");
                                if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
                                    // The input is cleared so an earlier entry is not shown again.
                                    passCodeInput_diagnosis.setText("");
                                    passCodeDialog_diagnosis.show();
                                }

                                if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
                                    ((MainActivity) getActivity()).modeChange(DiagnosisMode.MODE_NORMAL);
                                }
                            }
                        });

                        diagnosisTable = (TableLayout) rootView.findViewById(R.id.table_diagnosis);
                        advanceRows_diagnosis = new TableRow[4];
                        advanceRows_diagnosis[0] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row1);
                        advanceRows_diagnosis[1] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row2);
                        advanceRows_diagnosis[2] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row3);
                        advanceRows_diagnosis[3] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row4);
                        // In normal mode the four advance rows are hidden and removed, so the
                        // location rows sit at positions 7 and 8, which start, pass and fail use
                        // for normal mode.
                        if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
                            for (TableRow row : advanceRows_diagnosis) {
                                row.setVisibility(View.INVISIBLE);
                                diagnosisTable.removeView(row);
                            }
                        }
                        // In advance mode each row is first detached from any parent, then
                        // inserted at position 6 plus its index, so rows 0 to 3 land at positions
                        // 6 to 9 and the location rows move to 11 and 12.
                        if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
                            for (int index=0; index<advanceRows_diagnosis.length; index++) {
                                if (advanceRows_diagnosis[index].getParent() != null) {
                                    ((TableLayout)advanceRows_diagnosis[index].getParent()).removeView(advanceRows_diagnosis[index]);
                                }
                                diagnosisTable.removeView(advanceRows_diagnosis[index]);
                                diagnosisTable.addView(advanceRows_diagnosis[index], 6+index);
                                advanceRows_diagnosis[index].setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
            }else{
                switch(i){
                    case 0:
                        // Non-active main page: registration and video buttons only, with no panic
                        // button, so the static logo, indicator and battery fields are not
                        // assigned by this page.
                        rootView = inflater.inflate(R.layout.fragment_content_main_screen, container, false);
                        Button mRegisterBtn = (Button) rootView.findViewById(R.id.button_register);
                        // The shared Profile is obtained here when it is null.
                        if (mProfile == null) mProfile = Profile.getInstance(getActivity());
                        // The listener is fixed when the view is built: users who have viewed the
                        // video can register, and others get a prompt to watch it first. onResume
                        // rebuilds this page outside mode 2 so the choice follows the stored flag.
                        if ((mProfile.isViewedVideo())) {
                            mRegisterBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A fresh Profile is read and released; an empty or missing
                                    // registration reference opens RegistrationActivity, while an
                                    // existing one is shown in a dialog instead of registering
                                    // again.
                                    Profile profile = Profile.getInstance(Ultilities.applicationContext);
                                    String reg_ref = profile.getRegistrationRef();
                                    Profile.lostInstance();

                                    if (reg_ref == null || reg_ref.isEmpty()) {
                                        Intent i = new Intent();
                                        i.setClass(getActivity(), RegistrationActivity.class);
                                        startActivity(i);
                                    } else {
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.setMessage(String.format(getString(R.string.main_screen_has_registered), reg_ref));
                                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                }
                            });
                        } else {
                            mRegisterBtn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.setMessage(getString(R.string.main_alert_watchVideo));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }

                        //Show video button
                        Button mVideoBtn = (Button) rootView.findViewById(R.id.button_show_video);
                        mVideoBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), ShowVideoActivity.class);
                                startActivity(i);
                            }
                        });
                        break;
                    case 1:
                        //Service description button
                        rootView = inflater.inflate(R.layout.fragment_content_service_description, container, false);
                        WebView sd = (WebView) rootView.findViewById(R.id.webView_serviceDescription);
                        sd.loadUrl("file:///android_asset/" + Ultilities.getFileName("serviceDescription"));
                        sd.setBackgroundColor(Color.parseColor("#FAF5F6"));
                        break;
                    case 2:
                        //Remote Button screen
                        rootView = inflater.inflate(R.layout.fragment_content_remote_button, container, false);

                        //instruction button
                        Button paitingInstructionBtn = (Button) rootView.findViewById(R.id.button_pairing_instruction);
                        paitingInstructionBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), PairingInstructionActivity.class);
                                startActivity(i);
                            }
                        });
                        Button changeRBtn = (Button) rootView.findViewById(R.id.button_change_remote);
                        // Outside mode 2 the remote button page only offers pairing instructions;
                        // the change button is hidden but, being INVISIBLE rather than GONE, still
                        // takes its space.
                        changeRBtn.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        //About us button
                        rootView = inflater.inflate(R.layout.fragment_content_about_us, container, false);

                        //terms and conditions button
                        Button terms_conditions_btn = (Button) rootView.findViewById(R.id.button_terms_and_conditions);
                        terms_conditions_btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), TermsAndConditionsActivity.class);
                                startActivity(i);
                            }
                        });
                        //personal data policy button
                        Button personalDataPolicyBtn = (Button) rootView.findViewById(R.id.button_personal_data_policy);
                        personalDataPolicyBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), PersonalDataPolicyActivity.class);
                                startActivity(i);
                            }
                        });
                        //about service page
                        Button aboutSCHSABtn = (Button) rootView.findViewById(R.id.button_aboutSCHSA);
                        aboutSCHSABtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setClass(getActivity(), AboutSCHSAActivity.class);
                                startActivity(i);
                            }
                        });
                        break;
                    case 4:
                        //Contact information page
                        rootView = inflater.inflate(R.layout.fragment_content_contact_information, container, false);
                        WebView tu = (WebView) rootView.findViewById(R.id.webView_contactus);
                        tu.loadUrl("file:///android_asset/" + Ultilities.getFileName("contactinformation"));
                        tu.setBackgroundColor(Color.parseColor("#FAF5F6"));
                        break;
                    case 5:
                        //Diagnosis page
                        rootView = inflater.inflate(R.layout.fragment_content_diagnosis, container, false);

                        // Same diagnosis page as in mode 2; both pages fill the same static
                        // fields.
                        startBtn_diagnosis = (Button)rootView.findViewById(R.id.button_diagnosis_start);
                        modeSwiftBtn_diagnosis = (Button)rootView.findViewById(R.id.button_diagnosis_mode_swift);

                        passCodeDialog_diagnosis = new AlertDialog.Builder(getActivity()).create();
                        passCodeDialog_diagnosis.setCanceledOnTouchOutside(false);
                        passCodeDialog_diagnosis.setTitle(getString(R.string.diagnosis_alert_title));
                        passCodeDialog_diagnosis.setMessage(getString(R.string.diagnosis_alert_message));
                        if (passCodeInput_diagnosis == null) {
						}
                        passCodeInput_diagnosis = new EditText(getActivity());
                        passCodeInput_diagnosis.setInputType(0x00000081);
                        passCodeInput_diagnosis.setHint(getString(R.string.diagnosis_alert_hint));
                        passCodeDialog_diagnosis.setView(passCodeInput_diagnosis);
                        passCodeDialog_diagnosis.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(passCodeInput_diagnosis.getText().toString().equalsIgnoreCase("29SCHSA52")){
                                    ((MainActivity) getActivity()).modeChange(DiagnosisMode.MODE_ADVANCE);
                                }else{
                                    ((MainActivity) getActivity()).alertPasscodeFail();
                                }
                            }
                        });
                        passCodeDialog_diagnosis.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });

                        startBtn_diagnosis.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "start button");
                                if (hasDiagnosisBegun) {
                                    ((MainActivity) getActivity()).stopDiagnosis();
                                } else {
                                    ((MainActivity) getActivity()).startDiagnosis();
                                }
                            }
                        });

                        modeSwiftBtn_diagnosis.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "advance button");
                                if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
                                    passCodeInput_diagnosis.setText("");
                                    passCodeDialog_diagnosis.show();
                                }

                                if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
                                    ((MainActivity) getActivity()).modeChange(DiagnosisMode.MODE_NORMAL);
                                }
                            }
                        });

                        diagnosisTable = (TableLayout) rootView.findViewById(R.id.table_diagnosis);
                        advanceRows_diagnosis = new TableRow[4];
                        advanceRows_diagnosis[0] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row1);
                        advanceRows_diagnosis[1] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row2);
                        advanceRows_diagnosis[2] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row3);
                        advanceRows_diagnosis[3] = (TableRow) rootView.findViewById(R.id.tableRow_diagnosis_advance_row4);
                        // Same row handling as in mode 2: detached in normal mode, inserted at
                        // positions 6 to 9 in advance mode.
                        if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
                            for (int index=0; index<advanceRows_diagnosis.length; index++) {
                                advanceRows_diagnosis[index].setVisibility(View.INVISIBLE);
                                diagnosisTable.removeView(advanceRows_diagnosis[index]);
                            }
                        }
                        if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
                            for (int index=0; index<advanceRows_diagnosis.length; index++) {
                                if (advanceRows_diagnosis[index].getParent() != null) {
                                    ((TableLayout)advanceRows_diagnosis[index].getParent()).removeView(advanceRows_diagnosis[index]);
                                }

                                diagnosisTable.removeView(advanceRows_diagnosis[index]);
                                diagnosisTable.addView(advanceRows_diagnosis[index], 6+index);
                                advanceRows_diagnosis[index].setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
            }
            return rootView;
        }
    }

    /**
     * Drawer taps always rebuild the chosen page, even when it is already shown.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mFragmentIndex != position) {

			}
			
			// stopDiagnosis must run before the mode is reset, because it uses diagnosis_mode to
			// decide which rows to check; resetting first would check the normal positions of an
			// advance table. The diagnosis page therefore always opens from the drawer in normal
			// mode.
			stopDiagnosis();
			diagnosis_mode = DiagnosisMode.MODE_NORMAL;
            selectItem(position);
        }
    }

    /**
     * Sends a command to CoreService as a start-service intent with the Command.Commands ordinal
     * under commands_index. Because only the ordinal travels, the sender and the code reading it
     * must agree on the enum's order; reordering its constants changes which command is meant.
     */
    private static void sendCommandToService(Context context, int commandsOrdinal) {
        Intent in = new Intent(context, CoreService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("commands_index", commandsOrdinal);
        in.putExtras(bundle);
        context.startService(in);
    }
    
	/**
	 * The null check covers the case where the mode-2 main page has not been inflated; the call
	 * then does nothing.
	 */
	private void changeIndicatorImage(int id) {
		if (logoImageView_active != null) {
			logoImageView_active.setImageResource(id);
		}
	}
	
	/**
	 * Shows the low-battery icon only outside mode 0, on the main page, and when the view exists.
	 * The icon is hidden first, then shown when the stored level lies between 0 and 2.58
	 * inclusive: a level of 2.4 shows it, while 3.0 or a negative value leaves it hidden.
	 */
	private static void remoteBatteryLevelIndicator() {
		if (Profile.currentMode() != 0 && mFragmentIndex == 0 && imageViewRemoteBatteryIndicator != null) {
			imageViewRemoteBatteryIndicator.setVisibility(View.INVISIBLE);
			// Falls back to the activity context last set in onResume when the shared Profile was
			// released.
			if (mProfile == null && Ultilities.currentActivityContext != null) {
				mProfile = Profile.getInstance(Ultilities.currentActivityContext);
			}
			
			if (mProfile != null && (mProfile.getRemoteBatteryLevel() >= 0F && mProfile.getRemoteBatteryLevel() <= 2.58F)) {
				imageViewRemoteBatteryIndicator.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Opens a one-button dialog asking the user to replace the remote's battery; OK only closes
	 * it.
	 */
	public void remoteBatteryIndicatorClick(View v) {
		new AlertDialog.Builder(this).setMessage(getString(R.string.main_alert_replaceBattery)).setPositiveButton(getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	@SuppressWarnings("unused")
	private String getRegistrationId(Context context) {
		return "";
	}
	
	@SuppressWarnings("deprecation")
	private void popOTAmessage(Bundle extras) {
		// only extras carrying an OTA payload are handled
		if (extras != null && !extras.isEmpty() && extras.getString("data") != null) {
			JSONObject json;
			try {
				// A data string that is not valid JSON is logged and dropped without any dialog.
				json = new JSONObject(extras.getString("data"));
			} catch (JSONException e) {
				Log.e(TAG,"Could not parse malformed JSON: '" + extras.getString("data") + "'");
				e.printStackTrace();
				return;
			}
			
			// Only type OTA, compared case-sensitively, is handled, and then only action message,
			// compared ignoring case. For example data
			// {"type":"OTA","action":"Message","value":"Hi"} shows a dialog reading Hi, while type
			// "ota" is ignored.
			if (json != null && json.optString("type").equals("OTA")) {
                json.optString("system_time");
                json.optString("effective_time");
                // optString yields an empty string when value is missing, so the dialog then shows
                // an empty message.
                String value = json.optString("value");
                
                if (json.optString("action").equalsIgnoreCase("message")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.dialog_title_message));
					builder.setMessage(value);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					// The window type has to be set before show, since it applies when the window
					// is added.
					alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					alert.show();
				}
			}
		}
	}
	
	/**
	 * Tells the user the passcode was wrong; the mode is left unchanged and the dialog only
	 * closes.
	 */
	private void alertPasscodeFail() {
		AlertDialog failAlert = new AlertDialog.Builder(this).create();
		failAlert.setCanceledOnTouchOutside(false);
		failAlert.setTitle(getString(R.string.diagnosis_pass_code_wrong_title));
		failAlert.setMessage(getString(R.string.diagnosis_pass_code_invalid));
		failAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		failAlert.show();
	}

	/**
	 * Lives from onCreate to onDestroy and handles only ACTION_NOTIFY. It maps notify_type to a
	 * CommandNotifier.CommandNotify constant by ordinal, updates the shared emergency state and
	 * the indicator views, and finally refreshes the battery icon.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, TAG + " BroadcastReceiver");
			Log.i(TAG, "Action:" + intent.getAction());
			Log.i(TAG, "Bundle:" + intent.getExtras());

			// Action compared ignoring case; any other action leads only to the battery refresh at
			// the end.
			if (intent.getAction().equalsIgnoreCase("com.lorrofen.ecarelink.commandnotifier.ACTION_NOTIFY")) {
				Bundle extras = intent.getExtras();
				CommandNotifier.CommandNotify[] commands = CommandNotifier.CommandNotify.values();
				// Bundle.getInt returns 0 when the key is missing, so extras without notify_type
				// select the first constant; only missing extras give -1.
				int cmdIndex = extras != null ? extras.getInt("notify_type") : -1;
				// An index outside the enum, such as -1 or the enum size, is logged and only the
				// battery icon is refreshed.
				if (cmdIndex < 0 || cmdIndex >= commands.length) {
					Log.w(TAG, "Unknown notify_type: " + cmdIndex);
					remoteBatteryLevelIndicator();
					return;
				}
				CommandNotifier.CommandNotify command = commands[cmdIndex];

				switch (command) {
					// The emergency was started from the remote, so the next panic tap sends a
					// cancel.
					case BLUETOOTH_RUN_EMERGENCY:
						emergencyStarted_active = true;
						break;
					// Buzzer playing: state 1, grace logo and trumpet indicator, the same images
					// onResume applies for state 1.
					case NEMERGENCY_BUZZER_PLAY:
						MainActivity.state_emergency = 1;
						EmergencyManager.emergency_state = 1;
						changeIndicatorImage(R.drawable.ecarelink_grace);
						indicatorImageView.setImageResource(R.drawable.trumpet_red);
						indicatorImageView.setVisibility(View.VISIBLE);
						break;
					// Buzzer stopped: the panic button returns to starting a flow and the logo
					// goes idle; the emergency states and the indicator icon are left as they are.
					case NEMERGENCY_BUZZER_STOP:
						emergencyStarted_active = false;
						changeIndicatorImage(R.drawable.ecarelink_idle);
						break;
					// Calling and call connected set states 2 and 3 with the talking logo and the
					// dialing or calling icon, matching what onResume applies.
					case NEMERGENCY_CALLING:
						MainActivity.state_emergency = 2;
						EmergencyManager.emergency_state = 2;
						changeIndicatorImage(R.drawable.ecarelink_talking);
						indicatorImageView.setImageResource(R.drawable.dialing_red);
						indicatorImageView.setVisibility(View.VISIBLE);
						break;
					case NEMERGENCY_CALL_CONNECTED:
						MainActivity.state_emergency = 3;
						EmergencyManager.emergency_state = 3;
						changeIndicatorImage(R.drawable.ecarelink_talking);
						indicatorImageView.setImageResource(R.drawable.calling_red);
						indicatorImageView.setVisibility(View.VISIBLE);
						break;
					// Emergency ended: both emergency states return to 0, isRunningEmergency and
					// the panic flag are cleared so onResume runs its checks again, and the
					// indicator is hidden.
					case NEMERGENCY_END:
						MainActivity.state_emergency = 0;
						EmergencyManager.emergency_state = 0;
						MainActivity.isRunningEmergency = false;
						emergencyStarted_active = false;
						changeIndicatorImage(R.drawable.ecarelink_idle);
						indicatorImageView.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
				}
			}

			// Every notification that reaches this point also refreshes the low-battery icon from
			// the stored level.
			remoteBatteryLevelIndicator();
		}
	};
    
	@Override
	public void start(DiagnosisType type) {
		switch (type) {
		case DIAGNOSIS_OS_VERSION:
			TextView result_DIAGNOSIS_OS_VERSION = (TextView)((TableRow)diagnosisTable.getChildAt(2)).getChildAt(2);
			result_DIAGNOSIS_OS_VERSION.setText(getString(R.string.diagnosis_processing));
			result_DIAGNOSIS_OS_VERSION.setTextColor(Color.BLACK);
			result_DIAGNOSIS_OS_VERSION.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_PN_GPS_VERSION:
			TextView result_DIAGNOSIS_PN_GPS_VERSION = (TextView)((TableRow)diagnosisTable.getChildAt(4)).getChildAt(2);
			result_DIAGNOSIS_PN_GPS_VERSION.setText(getString(R.string.diagnosis_processing));
			result_DIAGNOSIS_PN_GPS_VERSION.setTextColor(Color.BLACK);
			result_DIAGNOSIS_PN_GPS_VERSION.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_PN_GPS_ENABLE:
			TextView result_DIAGNOSIS_PN_GPS_ENABLE = (TextView)((TableRow)diagnosisTable.getChildAt(5)).getChildAt(2);
			result_DIAGNOSIS_PN_GPS_ENABLE.setText(getString(R.string.diagnosis_processing));
			result_DIAGNOSIS_PN_GPS_ENABLE.setTextColor(Color.BLACK);
			result_DIAGNOSIS_PN_GPS_ENABLE.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_LOCATION_ENABLE:
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				TextView result_DIAGNOSIS_NORMAL_LOCATION_ENABLE = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result_DIAGNOSIS_NORMAL_LOCATION_ENABLE.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_NORMAL_LOCATION_ENABLE.setTextColor(Color.BLACK);
				result_DIAGNOSIS_NORMAL_LOCATION_ENABLE.setGravity(Gravity.END);
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				TextView result_DIAGNOSIS_ADVANCE_LOCATION_ENABLE = (TextView)((TableRow)diagnosisTable.getChildAt(11)).getChildAt(2);
				result_DIAGNOSIS_ADVANCE_LOCATION_ENABLE.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_ADVANCE_LOCATION_ENABLE.setTextColor(Color.BLACK);
				result_DIAGNOSIS_ADVANCE_LOCATION_ENABLE.setGravity(Gravity.END);
			}
			break;
		case DIAGNOSIS_LOCATION_GPS:
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				TextView result_DIAGNOSIS_NORMAL_LOCATION_GPS = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result_DIAGNOSIS_NORMAL_LOCATION_GPS.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_NORMAL_LOCATION_GPS.setTextColor(Color.BLACK);
				result_DIAGNOSIS_NORMAL_LOCATION_GPS.setGravity(Gravity.END);
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				TextView result_DIAGNOSIS_ADVANCE_LOCATION_GPS = (TextView)((TableRow)diagnosisTable.getChildAt(12)).getChildAt(2);
				result_DIAGNOSIS_ADVANCE_LOCATION_GPS.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_ADVANCE_LOCATION_GPS.setTextColor(Color.BLACK);
				result_DIAGNOSIS_ADVANCE_LOCATION_GPS.setGravity(Gravity.END);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void processing(DiagnosisType type, Bundle data) {
		Log.i(TAG, "processing()");
		switch (type) {
		case DIAGNOSIS_OS_VERSION:
			Log.i(TAG, "processing() : DIAGNOSIS_OS_VERSION");
			break;
		case DIAGNOSIS_PN_GPS_VERSION:
			Log.i(TAG, "processing() : DIAGNOSIS_PN_GPS_VERSION");
			break;
		case DIAGNOSIS_PN_GPS_ENABLE:
			Log.i(TAG, "processing() : DIAGNOSIS_PN_GPS_ENABLE");
			break;
		case DIAGNOSIS_PN_GPS_ADVANCE:
			Log.i(TAG, "processing() : DIAGNOSIS_PN_GPS_ADVANCE");
			if (data.getString("DIAGNOSIS_PN_SUBSCRIBE") != null && data.getString("DIAGNOSIS_PN_SUBSCRIBE").equalsIgnoreCase("processing")) {
				TextView result_DIAGNOSIS_PN_SUB = (TextView)((TableRow)diagnosisTable.getChildAt(6)).getChildAt(2);
				result_DIAGNOSIS_PN_SUB.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_PN_SUB.setTextColor(Color.BLACK);
				result_DIAGNOSIS_PN_SUB.setGravity(Gravity.END);
			}
			
			if (data.getString("DIAGNOSIS_PN_CONNECTION") != null && data.getString("DIAGNOSIS_PN_CONNECTION").equalsIgnoreCase("processing")) {
				TextView result_DIAGNOSIS_PN_CONN = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result_DIAGNOSIS_PN_CONN.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_PN_CONN.setTextColor(Color.BLACK);
				result_DIAGNOSIS_PN_CONN.setGravity(Gravity.END);
			}
			
			if (data.getString("DIAGNOSIS_PN_RECEIVED") != null && data.getString("DIAGNOSIS_PN_RECEIVED").equalsIgnoreCase("processing")) {
				TextView result_DIAGNOSIS_PN_RECV = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result_DIAGNOSIS_PN_RECV.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_PN_RECV.setTextColor(Color.BLACK);
				result_DIAGNOSIS_PN_RECV.setGravity(Gravity.END);
			}
			
			if (data.getString("DIAGNOSIS_PN_UNSUBSCRIBE") != null && data.getString("DIAGNOSIS_PN_UNSUBSCRIBE").equalsIgnoreCase("processing")) {
				TextView result_DIAGNOSIS_PN_UNSUB = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				result_DIAGNOSIS_PN_UNSUB.setText(getString(R.string.diagnosis_processing));
				result_DIAGNOSIS_PN_UNSUB.setTextColor(Color.BLACK);
				result_DIAGNOSIS_PN_UNSUB.setGravity(Gravity.END);
			}
			break;
		case DIAGNOSIS_LOCATION_ENABLE:
			Log.i(TAG, "processing() : DIAGNOSIS_LOCATION_ENABLE");
			break;
		case DIAGNOSIS_LOCATION_GPS:
			Log.i(TAG, "processing() : DIAGNOSIS_LOCATION_GPS");
			break;
		default:
			break;
		}
	}

	@Override
	public void fail(DiagnosisType type, Bundle data) {
		Log.i(TAG, "fail()");
		TextView status;
		TextView result;
		
		switch (type) {
		case DIAGNOSIS_OS_VERSION:
			status = (TextView)((TableRow)diagnosisTable.getChildAt(2)).getChildAt(1);
			// The OS version name from the bundle is shown even when the check fails.
			status.setText(data.getString("DIAGNOSIS_OS_VER_NAME"));
			result = (TextView)((TableRow)diagnosisTable.getChildAt(2)).getChildAt(2);
			result.setText(getString(R.string.diagnosis_fail));
			result.setTextColor(Color.RED);
			result.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_PN_GPS_VERSION:
			status = (TextView)((TableRow)diagnosisTable.getChildAt(4)).getChildAt(1);
			status.setText(data.getString("DIAGNOSIS_PN_GPS_VER"));
			result = (TextView)((TableRow)diagnosisTable.getChildAt(4)).getChildAt(2);
			result.setText(getString(R.string.diagnosis_fail));
			result.setTextColor(Color.RED);
			result.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_PN_GPS_ENABLE:
			status = (TextView)((TableRow)diagnosisTable.getChildAt(5)).getChildAt(1);
			status.setText(getString(R.string.diagnosis_disable));
			result = (TextView)((TableRow)diagnosisTable.getChildAt(5)).getChildAt(2);
			result.setText(getString(R.string.diagnosis_fail));
			result.setTextColor(Color.RED);
			result.setGravity(Gravity.END);
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				// In normal mode the push branch ends at the Play Services enabled check. In
				// advance mode diagnosis_push_finished is left for the PN advance result to set.
				diagnosis_push_finished = true;
			}
			break;
		case DIAGNOSIS_PN_GPS_ADVANCE:
			// A subscribe failure also fails connection, received and unsubscribe, which follow it
			// in the table; for example a bundle with DIAGNOSIS_PN_SUBSCRIBE false turns rows 6 to
			// 9 red, with the PND_ERROR text in row 6.
			if (data.getString("DIAGNOSIS_PN_SUBSCRIBE") != null && data.getString("DIAGNOSIS_PN_SUBSCRIBE").equalsIgnoreCase("false")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(6)).getChildAt(1);
				status.setText(data.getString("PND_ERROR"));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(6)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
				
				//set below subscribe fail
				//connection
				result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
				//received
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
				//un-subscribe
				result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			// A connection failure fails its own row and the received and unsubscribe rows after
			// it, leaving subscribe as it was.
			if (data.getString("DIAGNOSIS_PN_CONNECTION") != null && data.getString("DIAGNOSIS_PN_CONNECTION").equalsIgnoreCase("false")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(1);
				status.setText(data.getString("DIAGNOSIS_PN_CONNECTION_ERROR"));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
				
				//set below subscribe fail
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
				result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			// A received failure shows the notification timeout text and also fails unsubscribe.
			if (data.getString("DIAGNOSIS_PN_RECEIVED") != null && data.getString("DIAGNOSIS_PN_RECEIVED").equalsIgnoreCase("false")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_gcm_notification_timeout));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
				
				//set below subscribe fail
				result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			if (data.getString("DIAGNOSIS_PN_UNSUBSCRIBE") != null && data.getString("DIAGNOSIS_PN_UNSUBSCRIBE").equalsIgnoreCase("false")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(1);
				status.setText(data.getString("DIAGNOSIS_PN_UNSUBSCRIBE_ERROE"));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			// Any fail call for the push advance check ends the push branch, whichever step
			// failed.
			diagnosis_push_finished = true;
			break;
		// Each location result goes only to the row for the current mode, because the other layout
		// holds different rows at those positions.
		case DIAGNOSIS_LOCATION_ENABLE:
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_disable));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(11)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_disable));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(11)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			break;
		case DIAGNOSIS_LOCATION_GPS:
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_location_no_signal));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(12)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_location_no_signal));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(12)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_fail));
				result.setTextColor(Color.RED);
				result.setGravity(Gravity.END);
			}
			
			// A GPS signal failure ends the location branch; a location enabled failure does not,
			// so the run still waits for the GPS result.
			diagnosis_location_finished = true;
			break;
		default:
			break;
		}
		
		// A run ends only when both branches have reported. diagnosis_push_finished covers Play Services and push,
		// and diagnosis_location_finished covers location GPS. Both flags are reset in startDiagnosis(), and whichever
		// callback arrives second triggers finishDiagnosis().
		if (diagnosis_push_finished == true && diagnosis_location_finished == true) {
			finishDiagnosis();
		}
	}

	@Override
	public void pass(DiagnosisType type, Bundle data) {
		Log.i(TAG, "pass()");
		TextView status;
		TextView result;

		// Colour used for every pass result here; failures use Color.RED.
		int passColor = 0xFF008800;

		switch (type) {
		case DIAGNOSIS_OS_VERSION:
			Log.i(TAG, "pass() : DIAGNOSIS_OS_VERSION");
			status = (TextView)((TableRow)diagnosisTable.getChildAt(2)).getChildAt(1);
			status.setText(data.getString("DIAGNOSIS_OS_VER_NAME"));
			result = (TextView)((TableRow)diagnosisTable.getChildAt(2)).getChildAt(2);
			result.setText(getString(R.string.diagnosis_pass));
			result.setTextColor(passColor);
			result.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_PN_GPS_VERSION:
			Log.i(TAG, "pass() : DIAGNOSIS_PN_GPS_VERSION");
			status = (TextView)((TableRow)diagnosisTable.getChildAt(4)).getChildAt(1);
			status.setText(data.getString("DIAGNOSIS_PN_GPS_VER"));
			result = (TextView)((TableRow)diagnosisTable.getChildAt(4)).getChildAt(2);
			result.setText(getString(R.string.diagnosis_pass));
			result.setTextColor(passColor);
			result.setGravity(Gravity.END);
			break;
		case DIAGNOSIS_PN_GPS_ENABLE:
			Log.i(TAG, "pass() : DIAGNOSIS_PN_GPS_ENABLE");
			status = (TextView)((TableRow)diagnosisTable.getChildAt(5)).getChildAt(1);
			status.setText(getString(R.string.diagnosis_enable));
			result = (TextView)((TableRow)diagnosisTable.getChildAt(5)).getChildAt(2);
			result.setText(getString(R.string.diagnosis_pass));
			result.setTextColor(passColor);
			result.setGravity(Gravity.END);
			// Normal mode has no push advance check, so the Play Services enabled result ends the
			// push branch there.
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				diagnosis_push_finished = true;
			}
			break;
		case DIAGNOSIS_PN_GPS_ADVANCE:
			Log.i(TAG, "pass() : DIAGNOSIS_PN_GPS_ADVANCE");
			if (data.getString("DIAGNOSIS_PN_SUBSCRIBE") != null && data.getString("DIAGNOSIS_PN_SUBSCRIBE").equalsIgnoreCase("true")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(6)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_ok));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(6)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
			}
			
			if (data.getString("DIAGNOSIS_PN_CONNECTION") != null && data.getString("DIAGNOSIS_PN_CONNECTION").equalsIgnoreCase("true")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_ok));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
			}
			
			if (data.getString("DIAGNOSIS_PN_RECEIVED") != null && data.getString("DIAGNOSIS_PN_RECEIVED").equalsIgnoreCase("true")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_ok));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
				
				// When the stored profile mode is 2, a received pass marks unsubscribe as not
				// available in both its cells and ends the push branch at that step.
				if (mProfile.getCurrentMode() == 2) {
					status = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(1);
					status.setText(getString(R.string.diagnosis_not_available));
					result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_not_available));
					result.setTextColor(passColor);
					result.setGravity(Gravity.END);
					
					diagnosis_push_finished = true;
				}
			}
			
			if (data.getString("DIAGNOSIS_PN_UNSUBSCRIBE") != null && data.getString("DIAGNOSIS_PN_UNSUBSCRIBE").equalsIgnoreCase("true")) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_ok));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
				
				// In mode 0 the push branch ends only after unsubscribe passes. In any other mode,
				// a pass here does not set diagnosis_push_finished.
				if (mProfile.getCurrentMode() == 0) {
					diagnosis_push_finished = true;
				}
			}
			
			break;
		case DIAGNOSIS_LOCATION_ENABLE:
			Log.i(TAG, "pass() : DIAGNOSIS_LOCATION_ENABLE");
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_enable));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(11)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_enable));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(11)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
			}
			break;
		case DIAGNOSIS_LOCATION_GPS:
			Log.i(TAG, "pass() : DIAGNOSIS_LOCATION_GPS");
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_enable));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				status = (TextView)((TableRow)diagnosisTable.getChildAt(12)).getChildAt(1);
				status.setText(getString(R.string.diagnosis_enable));
				result = (TextView)((TableRow)diagnosisTable.getChildAt(12)).getChildAt(2);
				result.setText(getString(R.string.diagnosis_pass));
				result.setTextColor(passColor);
				result.setGravity(Gravity.END);
			}
			
			// The GPS signal result ends the location branch whether it passes or fails.
			diagnosis_location_finished = true;
			break;
		default:
			break;
		}
		
		// In normal mode, for example, the Play Services enabled pass sets the push flag while
		// location is still false, so nothing happens; the later GPS pass sets the location flag
		// and this check calls finishDiagnosis.
		if (diagnosis_push_finished == true && diagnosis_location_finished == true) {
			finishDiagnosis();
		}
	}
	
	/**
	 * Applies a diagnosis mode to the page: stores it, sets the title row and the switch button,
	 * which names the other mode, detaches or inserts the advance rows, and clears every result.
	 * It needs the diagnosis page views, and onResume calls it only on page 5.
	 */
	public void modeChange(DiagnosisMode mode) {
		Log.i(TAG, "modeChange()");
		// The mode is stored first because every branch below, and clearAllDiagnosis, reads
		// diagnosis_mode.
		setDiagnosisMode(mode);
		
		if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
			TextView title = (TextView)((TableRow)diagnosisTable.getChildAt(0)).getChildAt(0);
			title.setText(getString(R.string.diagnosis_normal));
			title.setTypeface(null, Typeface.BOLD);
			modeSwiftBtn_diagnosis.setText(getString(R.string.diagnosis_advance));
			
			// Removing the rows from the table brings the location rows back to positions 7 and 8.
			for (int index=0; index<advanceRows_diagnosis.length; index++) {
				advanceRows_diagnosis[index].setVisibility(View.INVISIBLE);
				diagnosisTable.removeView(advanceRows_diagnosis[index]);
			}
		}
		
		if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
			TextView title = (TextView)((TableRow)diagnosisTable.getChildAt(0)).getChildAt(0);
			title.setText(getString(R.string.diagnosis_advance));
			title.setTypeface(null, Typeface.BOLD);
			modeSwiftBtn_diagnosis.setText(getString(R.string.diagnosis_normal));
			
			for (int index=0; index<advanceRows_diagnosis.length; index++) {
				// Detaching from any current parent first matters because addView rejects a view
				// that already has a parent; rows 0 to 3 then go to positions 6 to 9.
				if (advanceRows_diagnosis[index].getParent() != null) {
					((TableLayout)advanceRows_diagnosis[index].getParent()).removeView(advanceRows_diagnosis[index]);
				}
				
				diagnosisTable.removeView(advanceRows_diagnosis[index]);
				diagnosisTable.addView(advanceRows_diagnosis[index], 6+index);
				advanceRows_diagnosis[index].setVisibility(View.VISIBLE);
			}
		}
		
		// Clearing comes last so it walks the row positions of the new layout.
		clearAllDiagnosis();
	}
	
	/**
	 * Empties the status and result cells of every check row in the current layout: 2, 4, 5, 7 and
	 * 8 in normal mode, and 2, 4, 5, 6 to 9, 11 and 12 in advance mode. Rows 1, 3, 6 in normal
	 * mode and 10 in advance mode are left untouched. An empty result cell no longer matches the
	 * processing text, so stopDiagnosis leaves it alone.
	 */
	private void clearAllDiagnosis() {
		Log.i(TAG, "clearAllDiagnosis()");
		if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
			TableRow row1 = (TableRow)diagnosisTable.getChildAt(1);
			
			TableRow row2 = (TableRow)diagnosisTable.getChildAt(2);
			TextView status_row2 = (TextView)row2.getChildAt(1);
			status_row2.setText("");
			TextView result_row2 = (TextView)row2.getChildAt(2);
			result_row2.setText("");
			
			TableRow row3 = (TableRow)diagnosisTable.getChildAt(3);
			
			TableRow row4 = (TableRow)diagnosisTable.getChildAt(4);
			TextView status_row4 = (TextView)row4.getChildAt(1);
			status_row4.setText("");
			TextView result_row4 = (TextView)row4.getChildAt(2);
			result_row4.setText("");
			
			TableRow row5 = (TableRow)diagnosisTable.getChildAt(5);
			TextView status_row5 = (TextView)row5.getChildAt(1);
			status_row5.setText("");
			TextView result_row5 = (TextView)row5.getChildAt(2);
			result_row5.setText("");
			
			TableRow row6 = (TableRow)diagnosisTable.getChildAt(6);
			
			TableRow row7 = (TableRow)diagnosisTable.getChildAt(7);
			TextView status_row7 = (TextView)row7.getChildAt(1);
			status_row7.setText("");
			TextView result_row7 = (TextView)row7.getChildAt(2);
			result_row7.setText("");
			
			TableRow row8 = (TableRow)diagnosisTable.getChildAt(8);
			TextView status_row8 = (TextView)row8.getChildAt(1);
			status_row8.setText("");
			TextView result_row8 = (TextView)row8.getChildAt(2);
			result_row8.setText("");
		}
		
		if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
			TableRow row1 = (TableRow)diagnosisTable.getChildAt(1);
			
			TableRow row2 = (TableRow)diagnosisTable.getChildAt(2);
			TextView status_row2 = (TextView)row2.getChildAt(1);
			status_row2.setText("");
			TextView result_row2 = (TextView)row2.getChildAt(2);
			result_row2.setText("");
			
			TableRow row3 = (TableRow)diagnosisTable.getChildAt(3);
			
			TableRow row4 = (TableRow)diagnosisTable.getChildAt(4);
			TextView status_row4 = (TextView)row4.getChildAt(1);
			status_row4.setText("");
			TextView result_row4 = (TextView)row4.getChildAt(2);
			result_row4.setText("");
			
			TableRow row5 = (TableRow)diagnosisTable.getChildAt(5);
			TextView status_row5 = (TextView)row5.getChildAt(1);
			status_row5.setText("");
			TextView result_row5 = (TextView)row5.getChildAt(2);
			result_row5.setText("");
			
			TableRow row6 = (TableRow)diagnosisTable.getChildAt(6);
			TextView status_row6 = (TextView)row6.getChildAt(1);
			status_row6.setText("");
			TextView result_row6 = (TextView)row6.getChildAt(2);
			result_row6.setText("");
			
			TableRow row7 = (TableRow)diagnosisTable.getChildAt(7);
			TextView status_row7 = (TextView)row7.getChildAt(1);
			status_row7.setText("");
			TextView result_row7 = (TextView)row7.getChildAt(2);
			result_row7.setText("");
			
			TableRow row8 = (TableRow)diagnosisTable.getChildAt(8);
			TextView status_row8 = (TextView)row8.getChildAt(1);
			status_row8.setText("");
			TextView result_row8 = (TextView)row8.getChildAt(2);
			result_row8.setText("");
			
			TableRow row9 = (TableRow)diagnosisTable.getChildAt(9);
			TextView status_row9 = (TextView)row9.getChildAt(1);
			status_row9.setText("");
			TextView result_row9 = (TextView)row9.getChildAt(2);
			result_row9.setText("");
			
			TableRow row10 = (TableRow)diagnosisTable.getChildAt(10);
			
			TableRow row11 = (TableRow)diagnosisTable.getChildAt(11);
			TextView status_row11 = (TextView)row11.getChildAt(1);
			status_row11.setText("");
			TextView result_row11 = (TextView)row11.getChildAt(2);
			result_row11.setText("");
			
			TableRow row12 = (TableRow)diagnosisTable.getChildAt(12);
			TextView status_row12 = (TextView)row12.getChildAt(1);
			status_row12.setText("");
			TextView result_row12 = (TextView)row12.getChildAt(2);
			result_row12.setText("");
		}
	}
	
	/**
	 * Accessors for the static mode; setting it does not change the table, which is modeChange's
	 * job.
	 */
	public DiagnosisMode getDiagnosisMode() {
		return diagnosis_mode;
	}
	
	public void setDiagnosisMode(DiagnosisMode newMode) {
		diagnosis_mode = newMode;
	}
	
	public void updateUI(DiagnosisType type, int Color, String msg) {
	}
	
	/**
	 * Begins a run: marks it started, turns the start button into a stop button, locks the mode
	 * switch so the row layout cannot change mid-run, resets both branch flags and clears the
	 * results before handing the checks to a new DiagnosisHandler.
	 */
	private void startDiagnosis() {
		Log.i(TAG, "startDiagnosis()");
		hasDiagnosisBegun = true;
		startBtn_diagnosis.setText(getString(R.string.diagnosis_stop));
		// setClickable(false) with setPressed(true) leaves the switch looking held down and
		// unusable until finishDiagnosis reverses both.
		modeSwiftBtn_diagnosis.setClickable(false);
		modeSwiftBtn_diagnosis.setPressed(true);
		// Flags are reset before the handler starts, so only this run's callbacks can complete it.
		diagnosis_push_finished = false;
		diagnosis_location_finished = false;
		clearAllDiagnosis();
		
		if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
			diagnosisHandler = new DiagnosisHandler();
			// Normal mode runs five checks, OS version, Play Services version and enabled,
			// location enabled and GPS signal, all sharing one handler.
			Diagnosis[] diagnosis = new Diagnosis[5];
			diagnosis[0] = new OSVersionDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_OS_VERSION);
			diagnosis[1] = new GooglePlayServiceVersionDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_PN_GPS_VERSION);
			diagnosis[2] = new GooglePlayServiceAvailableDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_PN_GPS_ENABLE);
			diagnosis[3] = new LocationEnableDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_LOCATION_ENABLE);
			diagnosis[4] = new GPSSignalDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_LOCATION_GPS);
			diagnosisHandler.start(diagnosisObserver, diagnosis, diagnosisContext);
		}
		
		if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
			diagnosisHandler = new DiagnosisHandler();
			// Advance mode adds the push notification check after Play Services enabled, for six
			// checks; in this mode the push branch is ended by that check's results rather than by
			// Play Services enabled.
			Diagnosis[] diagnosis = new Diagnosis[6];
			diagnosis[0] = new OSVersionDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_OS_VERSION);
			diagnosis[1] = new GooglePlayServiceVersionDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_PN_GPS_VERSION);
			diagnosis[2] = new GooglePlayServiceAvailableDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_PN_GPS_ENABLE);
			diagnosis[3] = new PushNotificationAdvanceDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_PN_GPS_ADVANCE);
			diagnosis[4] = new LocationEnableDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_LOCATION_ENABLE);
			diagnosis[5] = new GPSSignalDiagnosis(diagnosisHandler, DiagnosisType.DIAGNOSIS_LOCATION_GPS);
			diagnosisHandler.start(diagnosisObserver, diagnosis, diagnosisContext);
		}
	}
	
	/**
	 * Ends a run early. Any result cell still showing the processing text, compared ignoring case,
	 * becomes a red fail, while cells already passed, failed or empty stay as they are.
	 * finishDiagnosis then stops the handler and restores the buttons.
	 */
	private void stopDiagnosis() {
		Log.i(TAG, "stopDiagnosis()");
		if (hasDiagnosisBegun) {
			TextView result;
			
			if (diagnosis_mode == DiagnosisMode.MODE_NORMAL) {
				//set the processing unfinished diagnosis to fail
				for (int row : new int[] { 2, 4, 5, 7, 8 }) {
					result = (TextView)((TableRow)diagnosisTable.getChildAt(row)).getChildAt(2);
					if (result.getText().toString().equalsIgnoreCase(getString(R.string.diagnosis_processing))) {
						result.setText(getString(R.string.diagnosis_fail));
						result.setTextColor(Color.RED);
						result.setGravity(Gravity.END);
					}
				}
			}
			
			if (diagnosis_mode == DiagnosisMode.MODE_ADVANCE) {
				//set the processing unfinished diagnosis to fail
				//subscribe
				result = (TextView)((TableRow)diagnosisTable.getChildAt(6)).getChildAt(2);
				if (result.getText().toString().equalsIgnoreCase(getString(R.string.diagnosis_processing))) {
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
					//set below subscribe fail
					//connection
					result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
					//received
					result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
					//un-subscribe
					result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
				}
				
				result = (TextView)((TableRow)diagnosisTable.getChildAt(7)).getChildAt(2);
				if (result.getText().toString().equalsIgnoreCase(getString(R.string.diagnosis_processing))) {
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
					//set below subscribe fail
					//received
					result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
					//un-subscribe
					result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
				}
				
				result = (TextView)((TableRow)diagnosisTable.getChildAt(8)).getChildAt(2);
				if (result.getText().toString().equalsIgnoreCase(getString(R.string.diagnosis_processing))) {
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
					//set below subscribe fail
					//un-subscribe
					result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
				}
				
				result = (TextView)((TableRow)diagnosisTable.getChildAt(9)).getChildAt(2);
				if (result.getText().toString().equalsIgnoreCase(getString(R.string.diagnosis_processing))) {
					result.setText(getString(R.string.diagnosis_fail));
					result.setTextColor(Color.RED);
					result.setGravity(Gravity.END);
				}
				
				//OS, Play Services, Location
				for (int row : new int[] { 2, 4, 5, 11, 12 }) {
					result = (TextView)((TableRow)diagnosisTable.getChildAt(row)).getChildAt(2);
					if (result.getText().toString().equalsIgnoreCase(getString(R.string.diagnosis_processing))) {
						result.setText(getString(R.string.diagnosis_fail));
						result.setTextColor(Color.RED);
						result.setGravity(Gravity.END);
					}
				}
			}
			
			finishDiagnosis();
		}
	}
	
	/**
	 * Common end of a run, reached from pass and fail once both branches report and from
	 * stopDiagnosis. It stops the handler, clears hasDiagnosisBegun so the start button starts a
	 * run again, and unlocks the mode switch.
	 */
	private void finishDiagnosis() {
		Log.i(TAG, "finishDiagnosis()");
		diagnosisHandler.stop();
		hasDiagnosisBegun = false;
		startBtn_diagnosis.setText(getString(R.string.diagnosis_start));
		modeSwiftBtn_diagnosis.setClickable(true);
		modeSwiftBtn_diagnosis.setPressed(false);
	}
}
