package com.lorrofen.ecarelink.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Process-wide holder of the settings kept in one private SharedPreferences file. Each setter
 * updates its field and commits that one key at once, so the fields and storage stay in step while
 * the instance lives.
 */
public class Profile {

    private static final String TAG = "Profile";
    /**
     * Name of the preferences file. This and the key strings below are the names under which
     * values are stored, so renaming any of them makes earlier saved values unreadable and the
     * defaults come back.
     */
    private static final String KEY                     = "eCareLink_session";
    private static final String BTA                     = "bluetooth_address";
    private static final String BTA_DEF                 = "";
    private static final String USER                    = "user_type";
    private static final int USER_DEF = 0;
    private static final String MRT                     = "user_phone_number";
    private static final String MRT_DEF                 = "";
    private static final String CCN                     = "call_center_number";
    private static final String CCN_DEF                 = "20000000";
    private static final String EMCN                    = "emergency_number";
    private static final String EMCN_DEF                = "112,1";
    private static final String REG_REF                 = "registration_refer";
    private static final String REG_REF_DEF             = "";
    private static final String SIM_NO                  = "sim_no";
    private static final String SIM_DEF                 = "";
    private static final String REQUEST_URL             = "service_path";
    private static final String REQUEST_URL_DEF         = "https://service.example/api/daemon.php";
    private static final String APP_VERSION = "app_version";
    private static final String GCM_REGISTRATION_ID = "registration_id";
    private static final String GCM_ID_DEF = "";
    private static final String GCM_REG_ID_DATE = "gcm_reg_id_create_date";
    private static final String GCM_REG_ID_DATE_DEF = "";
    /**
     * The space is part of the stored key name and must stay for existing data to be found.
     */
    private static final String GCM_REG_ID_SUBMIT = "gcm_reg_id_is submitted";
    private static final boolean GCM_REG_ID_SUBMIT_DEF = false;
    private static final String APP_CODE_VER = "app_code_version";
    /**
     * Returned when no app version has been stored, so any stored version compares greater than
     * it.
     */
    private static final int APP_VERSION_DEF = Integer.MIN_VALUE;
    /**
     * Target of versionUpdate(). A stored code version below this runs the migration steps. A new
     * step has no effect unless this value is raised to its number.
     */
    private static final int APP_CODE_VER_DEF = 29;
    private static final String REMOTE_BATTERY = "remote_battery_level";
    /**
     * Returned by getRemoteBatteryLevel() until a level has been stored.
     */
    private static final float REMOTE_BATTERY_DEF = -1;
    private static final String VIEWED_VIDEO = "viewed_video";
    private static final boolean IS_VIEWED_VIDEO_DEF = false;
    private static final String CREATED_SHORTCUT = "created_shortcut";
    private static final boolean IS_SHORTCUT_CREATED_DEF = false;
    private static final String HEALTH_CHECK_INTERVAL = "health_check_interval";
    private static final long HEALTH_CHECK_INTERVAL_DEF = Constants.ONE_HOUR;

    /**
     * Not persisted: it is false again at every process start.
     */
    public static boolean REGISTRATION_STATE = false;

    /**
     * The singleton instance of the profile.
     */
    private static Profile mInstance = null;
    private static Context mContext;
    /**
     * Number of getInstance() calls not yet matched by lostInstance().
     */
    private static int count = 0;

    private String mSim;
    private String mMRT;
    private String mServiceAddress;
    private String mGCMId;

    private int mCurrentMode;
    private int mAppVersion;
    private float mRemoteBatteryLevel;
    private long mHealthCheckInterval;
    private String mPairedBTAddr;
    private String mCCNumber;
    private String mEmcNumber;
    private String mRegRef;
    private boolean mViewedVideo;
    private boolean mCreatedShortcut;
    private String mGcmIdCreateDt;
    private boolean mGcmIdSummitted;
    private int mAppCodeVer;

    /**
     * Private constructor of Profile.
     */
    private Profile() {
        Log.i(TAG, "Profile initial");
    }

    /**
     * Returns the single Profile instance.
     *
     * @return Profile instance
     */
    public static Profile getInstance(Context context) {
        Log.i(TAG, "Profile getInstance");
        if (mInstance == null) {
            mInstance = new Profile();
            // The static application context is used here. It outlives any caller and is what
            // every storage call below goes through.
            mContext = Ultilities.applicationContext;
            // Runs once per instance. Fields are loaded only here, so a new instance after
            // lostInstance() sees everything committed before.
            mInstance.restore();
        }
        // Counts every call, including the one that created the instance. Each call must be paired
        // with exactly one lostInstance().
        count++;
        return mInstance;
    }

    /**
     * Releases one reference; saves and drops the instance when no references are left.
     */
    public static void lostInstance() {
        count--;
        // The instance is saved and dropped only when the count comes back to exactly zero. Extra
        // lostInstance() calls push it below zero, and then it is never dropped.
        if (mInstance != null && count == 0) {
            // Must come before mContext is cleared, because save() writes through mContext.
            mInstance.save();
            mContext = null;
            mInstance = null;
        }
    }

    /**
     * Reads the paired Bluetooth address directly from storage.
     *
     * @return Current paired Bluetooth address.
     */
    public static String currentPairedBTAddr() {
        // Reads storage without an instance. Setters commit at once, so this matches the
        // instance's value after any setter call.
        return Ultilities.applicationContext.
                getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(BTA, BTA_DEF);
    }

    /**
     * Reads the current mode directly from storage.
     *
     * @return Current mode of the eCareLink.
     */
    public static int currentMode() {
        return Ultilities.applicationContext.
                getSharedPreferences(KEY, Context.MODE_PRIVATE).getInt(USER, USER_DEF);
    }

    /**
     * Get SIM No. of current installed application.
     *
     * @return SIM No of the user.
     */
    public String getSIM() {
        return mSim;
    }

    /**
     * Set SIM No of current installed application.
     *
     * @param simNo The SIM No. e.g. 0123456789
     */
    public void setSIM(String simNo) {
        // Passing null to putString removes the key. For example, setCCNumber(null) makes the next
        // restore() give "20000000".
        mSim = simNo;
        updateString(SIM_NO, simNo);
    }

    /**
     * Get current mode of the eCareLink.
     *
     * @return Current mode
     */
    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Set current mode of the eCareLink.
     *
     * @param currentMode The mode will be set
     */
    public void setCurrentMode(int currentMode) {
        mCurrentMode = currentMode;
        updateInt(USER, mCurrentMode);
    }

    /**
     * Get Handset's phone number of eCareLinkAndroid
     *
     * @return Mobile Unit Telephone Number
     */
    public String getUserPhoneNumber() {
        Ultilities.Log("Log", "getUserPhoneNumber: " + mMRT);
        return mMRT;
    }

    /**
     * Set Handset's phone number of eCareLinkAndroid
     *
     * @param mobileNumber The Phone Number will be set
     */
    public void setUserPhoneNumber(String mobileNumber) {
        mMRT = mobileNumber;
        Ultilities.Log("Log", "setUserPhoneNumber: " + mobileNumber);
        updateString(MRT, mobileNumber);
    }

    /**
     * Get Paired Bluetooth device address.
     *
     * @return BTAddress
     */
    public String getPairedBTAddr() {
        return mPairedBTAddr;
    }

    /**
     * Set Paired Bluetooth device address.
     *
     * @param BTAddress The Bluetooth address will be set
     */
    public void setPairedBTAddr(String BTAddress) {
        mPairedBTAddr = BTAddress;
        updateString(BTA, BTAddress);
    }

    /**
     * Get Call Center Number.
     *
     * @return Call Center Number
     */
    public String getCCNumber() {
        return mCCNumber;
    }

    /**
     * Set Call Center Number.
     *
     * @param ccNumber The Call Center phone number will be set
     */
    public void setCCNumber(String ccNumber) {
        mCCNumber = ccNumber;
        updateString(CCN, ccNumber);
    }

    /**
     * Get Emergency Number.
     *
     * @return Emergency Number
     */
    public String getEmcNumber() {
        return mEmcNumber;
    }

    /**
     * Set Emergency Number.
     *
     * @param emcNumber The Emergency number will be set.
     */
    public void setEmcNumber(String emcNumber) {
        mEmcNumber = emcNumber;
        updateString(EMCN, emcNumber);
    }

    /**
     * Get Registration Refer.
     *
     * @return Registration Refer.
     */
    public String getRegistrationRef() {
        return mRegRef;
    }

    /**
     * Set Registration Refer.
     *
     * @param regRef The registration refer will be set.
     */
    public void setRegistrationRef(String regRef) {
        mRegRef = regRef;
        updateString(REG_REF, regRef);
    }

    /**
     * Get Health Check interval.
     *
     * @return Health Check interval.
     */
    public long getHealthCheckInterval() {
        return mHealthCheckInterval;
    }

    /**
     * Set Health Check interval.
     *
     * @param interval The interval will be set.
     */
    public void setHealthCheckInterval(long interval) {
        mHealthCheckInterval = interval;
        updateLong(HEALTH_CHECK_INTERVAL, interval);
    }

    /**
     * Get service path.
     *
     * @return Service path.
     */
    public String getServiceAddress() {
        return mServiceAddress;
    }

    /**
     * Set service path.
     *
     * @param path The path will be set.
     */
    public void setServiceAddress(String path) {
        mServiceAddress = path;
        updateString(REQUEST_URL, path);
    }

    /**
     * Get Registration ID.
     *
     * @return Registration ID.
     */
    public String getGCMID() {
        return mGCMId;
    }

    /**
     * Set Registration ID.
     *
     * @param gcmID The ID will be set.
     */
    public void setGCMID(String gcmID) {
        mGCMId = gcmID;
        updateString(GCM_REGISTRATION_ID, gcmID);
    }

    /**
     * Get Application Version.
     *
     * @return Version of the application.
     */
    public int getAppVersion() {
        return mAppVersion;
    }

    /**
     * Set Application Version.
     *
     * @param appVersion Version of the application
     */
    public void setAppVersion(int appVersion) {
        mAppVersion = appVersion;
        updateInt(APP_VERSION, appVersion);
    }

    /**
     * Get Remote Battery Level.
     *
     * @return Remote Battery Level.
     */
    public float getRemoteBatteryLevel() {
        return mRemoteBatteryLevel;
    }

    /**
     * Set Remote Battery Level.
     *
     * @param remoteBatteryLevel Battery level of Remote Device.
     */
    public void setRemoteBatteryLevel(float remoteBatteryLevel) {
        mRemoteBatteryLevel = remoteBatteryLevel;
        updateFloat(REMOTE_BATTERY, remoteBatteryLevel);
    }

    /**
     * Check video is viewed or not.
     *
     * @return True or False.
     */
    public boolean isViewedVideo() {
        return mViewedVideo;
    }

    /**
     * Update video is viewed or not.
     *
     * @param viewedVideo True or False.
     */
    public void setViewedVideo(boolean viewedVideo) {
        mViewedVideo = viewedVideo;
        updateBool(VIEWED_VIDEO, mViewedVideo);
    }

    /**
     * Check shortcut is created or not.
     *
     * @return True or False.
     */
    public boolean isCreatedShortcut() {
        return mCreatedShortcut;
    }

    /**
     * Update shortcut is created or not.
     *
     * @param createdShortcut True or False.
     */
    public void setCreatedShortcut(boolean createdShortcut) {
        mCreatedShortcut = createdShortcut;
        updateBool(CREATED_SHORTCUT, mCreatedShortcut);
    }

    /**
     * Get GCM Registration Id created date.
     *
     * @return Date string.
     */
    public String getGcmRegIdCreateDt() {
        return mGcmIdCreateDt;
    }

    /**
     * Set GCM Registration Id created date.
     *
     * @param createDt Date string.
     */
    public void setGcmRegIdCreateDt(String createDt) {
        mGcmIdCreateDt = createDt;
        updateString(GCM_REG_ID_DATE, mGcmIdCreateDt);
    }

    /**
     * Is GCM Registration Id submitted to Server.
     *
     * @return True or False.
     */
    public boolean isGcmRegIdSubmitted() {
        return mGcmIdSummitted;
    }

    /**
     * Update GCM Registration Id submitted to Server state.
     *
     * @param submitted True or False.
     */
    public void setGcmIdSubmitted(boolean submitted) {
        mGcmIdSummitted = submitted;
        updateBool(GCM_REG_ID_SUBMIT, mGcmIdSummitted);
    }

    /**
     * Set by versionUpdate() steps and setVersionNo(), and loaded by restore(). save() never
     * writes it.
     */
    public int getVersionNo() { return mAppCodeVer; }
    public void setVersionNo(int appVer) {
        mAppCodeVer = appVer;
        updateInt(APP_CODE_VER, appVer);
    }

    /**
     * Load user preferences from android internal storage.
     */
    private void restore() {
        //update if necessary
        versionUpdate();

        // Read after versionUpdate() so the fields pick up values the migration just wrote. The
        // setters it calls also set these fields, but the reads below overwrite them.
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        mCurrentMode = sharedPreference.getInt(USER, USER_DEF);
        mMRT = sharedPreference.getString(MRT, MRT_DEF);
        mPairedBTAddr = sharedPreference.getString(BTA, BTA_DEF);
        mCCNumber = sharedPreference.getString(CCN, CCN_DEF);
        mEmcNumber = sharedPreference.getString(EMCN, EMCN_DEF);
        mRegRef = sharedPreference.getString(REG_REF, REG_REF_DEF);
        mSim = sharedPreference.getString(SIM_NO, SIM_DEF);
        mServiceAddress = sharedPreference.getString(REQUEST_URL, REQUEST_URL_DEF);
        mGCMId = sharedPreference.getString(GCM_REGISTRATION_ID, GCM_ID_DEF);
        mAppVersion = sharedPreference.getInt(APP_VERSION, APP_VERSION_DEF);
        mHealthCheckInterval = sharedPreference.getLong(HEALTH_CHECK_INTERVAL, HEALTH_CHECK_INTERVAL_DEF);
        mRemoteBatteryLevel = sharedPreference.getFloat(REMOTE_BATTERY, REMOTE_BATTERY_DEF);
        mViewedVideo = sharedPreference.getBoolean(VIEWED_VIDEO, IS_VIEWED_VIDEO_DEF);
        mCreatedShortcut = sharedPreference.getBoolean(CREATED_SHORTCUT, IS_SHORTCUT_CREATED_DEF);

        mGcmIdCreateDt = sharedPreference.getString(GCM_REG_ID_DATE, GCM_REG_ID_DATE_DEF);
        mGcmIdSummitted = sharedPreference.getBoolean(GCM_REG_ID_SUBMIT, GCM_REG_ID_SUBMIT_DEF);
        mAppCodeVer = sharedPreference.getInt(APP_CODE_VER, 0);

        Ultilities.Log("Log", "Profile restore(). mMRT: " + mMRT);
    }

    /**
     * Migrates stored preferences step by step up to the current code version.
     */
    private void versionUpdate() {
        Log.i(TAG, "version update");
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // A missing key reads as 0, as on a fresh install, so every step runs. For example, a
        // stored 5 passes through each step up to 29.
        int appVer = sharedPreference.getInt(APP_CODE_VER, 0);
        // The steps from 26 on test the stored numbers through the getters, so they are loaded
        // first.
        mCCNumber = sharedPreference.getString(CCN, CCN_DEF);
        mEmcNumber = sharedPreference.getString(EMCN, EMCN_DEF);
        if (appVer < APP_CODE_VER_DEF) {
            // Steps are cumulative and in ascending order. Each step raises appVer, so the next
            // step's test sees the new value.
            if (appVer < 7) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 7;
                // Stored right after each step, with every setter committing immediately. If the
                // process stops midway, the next start resumes at the following step.
                setVersionNo(appVer);
                Log.i(TAG, "version update to " + appVer);
            }
            if (appVer < 8) {
                // Steps below 26 reset the call center number, emergency number and the GCM date
                // and submitted flag unconditionally, replacing stored values.
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 8;
                setVersionNo(appVer);
            }
            if (appVer < 9) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 9;
                setVersionNo(appVer);
            }
            if (appVer < 10) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 10;
                setVersionNo(appVer);
            }
            if (appVer < 11) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 11;
                setVersionNo(appVer);
            }
            if (appVer < 12) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 12;
                setVersionNo(appVer);
            }
            if (appVer < 13) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 13;
                setVersionNo(appVer);
            }
            if (appVer < 14) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 14;
                setVersionNo(appVer);
            }
            if (appVer < 15) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 15;
                setVersionNo(appVer);
            }
            if (appVer < 16) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 16;
                setVersionNo(appVer);
            }
            if (appVer < 17) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 17;
                setVersionNo(appVer);
            }
            if (appVer < 18) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 18;
                setVersionNo(appVer);
            }
            if (appVer < 19) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 19;
                setVersionNo(appVer);
            }
            if (appVer < 20) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 20;
                setVersionNo(appVer);
            }
            if (appVer < 21) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 21;
                setVersionNo(appVer);
            }
            // There is no step for 22. A stored 21 or 22 both land here and go to 23.
            if (appVer < 23) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 23;
                setVersionNo(appVer);
            }
            if (appVer < 24) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 24;
                setVersionNo(appVer);
            }
            if (appVer < 25) {
                setCCNumber("20000000");
                setEmcNumber("112,1");
                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 25;
                setVersionNo(appVer);
            }
            if (appVer < 26) {
                // From this step on, the two numbers are replaced only when the getter returns
                // null or empty. The getters read the in-memory fields loaded from storage above.
                if (getCCNumber() == null || getCCNumber().equals("")) {
                    // These literals repeat CCN_DEF and EMCN_DEF and must be changed together with
                    // them.
                    setCCNumber("20000000");
                }

                if (getEmcNumber() == null || getEmcNumber().equals("")) {
                    setEmcNumber("112,1");
                }

                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 26;
                setVersionNo(appVer);
            }
            if (appVer < 27) {
                if (getCCNumber() == null || getCCNumber().equals("")) {
                    setCCNumber("20000000");
                }

                if (getEmcNumber() == null || getEmcNumber().equals("")) {
                    setEmcNumber("112,1");
                }

                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 27;
                setVersionNo(appVer);
            }
            if (appVer < 28) {
                if (getCCNumber() == null || getCCNumber().equals("")) {
                    setCCNumber("20000000");
                }

                if (getEmcNumber() == null || getEmcNumber().equals("")) {
                    setEmcNumber("112,1");
                }

                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 28;
                setVersionNo(appVer);
            }
            if (appVer < 29) {
                if (getCCNumber() == null || getCCNumber().equals("")) {
                    setCCNumber("20000000");
                }

                if (getEmcNumber() == null || getEmcNumber().equals("")) {
                    setEmcNumber("112,1");
                }

                setGcmRegIdCreateDt("");
                setGcmIdSubmitted(false);
                appVer = 29;
                setVersionNo(appVer);
            }
        }
    }

    /**
     * Write user preferences to android internal storage. Make the preferences private.
     */
    private synchronized boolean save() {
        // Writes every field in one commit. APP_CODE_VER is not among them, so the migration level
        // is only ever written by setVersionNo().
        SharedPreferences.Editor editor = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();

        editor.putInt(USER, mCurrentMode);
        editor.putString(MRT, mMRT);
        editor.putString(BTA, mPairedBTAddr);
        editor.putString(CCN, mCCNumber);
        editor.putString(EMCN, mEmcNumber);
        editor.putString(REG_REF, mRegRef);
        editor.putLong(HEALTH_CHECK_INTERVAL, mHealthCheckInterval);
        editor.putString(SIM_NO, mSim);
        editor.putString(REQUEST_URL, mServiceAddress);
        editor.putString(GCM_REGISTRATION_ID, mGCMId);
        editor.putInt(APP_VERSION, mAppVersion);
        editor.putFloat(REMOTE_BATTERY, mRemoteBatteryLevel);
        editor.putBoolean(VIEWED_VIDEO, mViewedVideo);
        editor.putBoolean(CREATED_SHORTCUT, mCreatedShortcut);
        editor.putString(GCM_REG_ID_DATE, mGcmIdCreateDt);
        editor.putBoolean(GCM_REG_ID_SUBMIT, mGcmIdSummitted);

        Ultilities.Log("Log", "Profile save()");
        // commit() writes synchronously and returns false if the write failed.
        return editor.commit();
    }

    private void updateString(String key, String value) {
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(key, value);
        // Only the phone number key is logged. The match ignores case.
        if (key.equalsIgnoreCase(MRT)) {
            Ultilities.Log("Log", "Profile updateString: " + value);
        }
        // Synchronous commit: every setter blocks its calling thread until the value is on disk.
        editor.commit();
    }

    private void updateInt(String key, int value) {
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void updateLong(String key, long value) {
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private void updateFloat(String key, float value) {
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    private void updateBool(String key, boolean value) {
        SharedPreferences sharedPreference = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Remove all the preferences. Be careful to use this function.
     */
    private void clear() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Also removes the stored code version, so the next new instance reruns all migration
        // steps. In-memory fields keep their values, and a later save() writes them back.
        editor.clear();
        editor.commit();
    }
}
