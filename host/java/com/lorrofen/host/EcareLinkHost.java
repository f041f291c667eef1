package com.lorrofen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.lorrofen.standin.ServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part of an eCareLink run or test (Robolectric is the phone): every permission the
 * manifest asks for granted, Bluetooth on with the ECLBTN button paired, location providers on and
 * giving a fix every second, a SIM, a charged battery, storage, two cameras, sounds that play 7 s, alarms
 * that fire as the clock runs, a contacts store, Play services present (the library's test switch), and the service
 * stand-in on loopback with Profile's service address pointing at it. Like the phone's system, it
 * runs the services the app starts and delivers the stand-in's pushes.
 */
public class EcareLinkHost {
	/**
	 * The paired button is created under this address, and pressButton looks the device up by it
	 * again, so both lookups reach the same device.
	 */
	public static final String BUTTON_ADDRESS = "00:11:22:33:44:55";
	public static final String IMEI = "356938035643809";
	/**
	 * Every fix, whether from setUp or from the tick, reports these coordinates with an accuracy
	 * of 10.
	 */
	public static final double LATITUDE = 22.3193, LONGITUDE = 114.1694;
	/**
	 * Every MediaPlayer data source reports this duration, so a sound completes after 7000 ms of
	 * the looper clock.
	 */
	private static final int CLIP_MS = 7000;
	/**
	 * This is both the tick period and the step by which runUntil and runFor move the clock. Ten
	 * ticks make one second, and the provider round in mTick relies on that.
	 */
	private static final long TICK_MS = 100;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.FUSED_PROVIDER };

	/**
	 * Null before setUp and again after tearDown.
	 */
	public static ServiceStandIn server;
	private static Application mApp;
	private static Handler mHandler;
	/**
	 * Counts the ticks that have run; its value mod 10 picks which provider, if any, gets a fix.
	 */
	private static long mTicks;
	/**
	 * Maps a service class name to its controller, one per class, so a second start reaches the
	 * same instance. Insertion order is kept, so tearDown destroys services in the order they were
	 * first started.
	 */
	private static final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();

	/** As {@link #setUp(Application, boolean)} with the stand-in also on port 443 (the code's constant URLs). */
	public static void setUp(Application app) throws Exception {
		setUp(app, true);
	}

	/**
	 * @param constantUrls also serve the code's constant URLs (port 443, shared by the test JVMs of this machine);
	 *            without it, only Profile's service address reaches the stand-in
	 */
	public static void setUp(Application app, boolean constantUrls) throws Exception {
		mApp = app;
		// GET_PERMISSIONS fills requestedPermissions, which is null when the manifest asks for
		// none; that is why it is checked.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}

		// Each setUp turns the library's switch back on, whatever an earlier run left.
		playServicesPresent(true);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice button = adapter.getRemoteDevice(BUTTON_ADDRESS);
		shadowOf(button).setName("ECLBTN");
		shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(button));
		// The socket list is static. Without clearing it, sockets from an earlier run would stay,
		// and pressButton connects to the last entry.
		PhoneBluetooth.listening.clear();

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			shadowOf(lm).setProviderEnabled(provider, true);
			// A last known location exists before the first tick, so an early getLastKnownLocation
			// does not come back empty.
			shadowOf(lm).setLastKnownLocation(provider, fix(provider));
		}

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setImei(IMEI);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("45400");
		shadowOf(tm).setNetworkOperator("45400");

		// The broadcast is sticky, so a battery receiver registered later still gets level 80 of
		// scale 100 at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);

		// Code that checks the storage state sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The store's map is static and survives between runs, so it is emptied before the
		// provider is registered under the contacts authority.
		ContactsStore.contacts.clear();
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);

		// Every data source, whatever it points to, gets the same 7000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		// Alarms set through AlarmManager fire as the looper clock passes their time, without the
		// test having to trigger them.
		ShadowAlarmManager.setAutoSchedule(true);

		server = constantUrls ? ServiceStandIn.start() : ServiceStandIn.startLocal();
		// Profile's setting (SharedPreferences eCareLink_session, service_path), as the app stores it
		app.getSharedPreferences("eCareLink_session", Context.MODE_PRIVATE).edit()
				.putString("service_path", server.serviceAddress()).commit();

		// The tick runs on the main looper, so it only advances while something idles that looper,
		// such as runFor or runUntil.
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(mTick);
	}

	/** The phone's system on the main thread: started services run, pushes arrive, the location providers give fixes. */
	private static final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			Intent intent;
			// getNextStartedService takes the intents off the queue one by one. The loop ends only
			// when the queue is empty, so a service started while another runs here is also run in
			// this tick.
			while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
				runService(intent);
			}
			server.deliverPushes(mApp);
			// each provider a fix a second, one at a time
			int provider = (int) (mTicks++ % 10);
			if (provider < PROVIDERS.length) {
				LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
				shadowOf(lm).simulateLocation(fix(PROVIDERS[provider]));
			}
			// The tick reposts itself each time; only removeCallbacks in tearDown stops it.
			mHandler.postDelayed(this, TICK_MS);
		}
	};

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void runService(Intent intent) {
		// Controllers are keyed by the class name of the intent's component, which is also what
		// service(Class) looks up.
		String name = intent.getComponent().getClassName();
		ServiceController controller = mServices.get(name);
		try {
			if (controller == null) {
				// On the first start of a class, the service is built with this intent and created
				// once; later starts skip onCreate.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				mServices.put(name, controller);
			}
			// Every start hands the newest intent to onStartCommand with flags 0 and start id 1.
			controller.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running service of that class, or null. */
	public static <T extends Service> T service(Class<T> cls) {
		// Only services started through the tick are found here; before their first start, or
		// after tearDown, the result is null.
		ServiceController<? extends Service> controller = mServices.get(cls.getName());
		return controller == null ? null : cls.cast(controller.get());
	}

	/**
	 * The paired button pressed: it connects to the socket the app listens on. Write to
	 * {@code shadowOf(socket).getInputStreamFeeder()} for what the button sends.
	 */
	public static BluetoothSocket pressButton() {
		return PhoneBluetooth.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BUTTON_ADDRESS));
	}

	/**
	 * Runs the phone until cond holds or maxMs of its clock have passed: the main looper's clock
	 * moves on 100 ms a step while the app's own threads and the stand-in work in real time. On a busy
	 * machine these may lag behind the clock, so they get up to 5 s more with the clock held.
	 */
	public static boolean runUntil(BooleanSupplier cond, long maxMs) throws InterruptedException {
		// Trace for maxMs 1000: cond is checked at clock 0, 100, …, 900 and the clock moves 100 ms
		// after each failed check. The check after the last step happens in the wait loop below.
		for (long t = 0; t < maxMs; t += TICK_MS) {
			if (cond.getAsBoolean()) {
				return true;
			}
			runFor(TICK_MS);
		}
		// During the 5 s grace period, idle runs only what is already due and the clock stays put,
		// while the sleeps leave real time to the other threads.
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return cond.getAsBoolean();
	}

	/** Runs the phone for ms of its clock. */
	public static void runFor(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += TICK_MS) {
			// Each 100 ms step of the clock also sleeps 5 ms of real time, so one second of clock
			// costs about 50 ms of wall time plus the work done.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
			Thread.sleep(5);
		}
	}

	private static Location fix(String provider) {
		Location location = new Location(provider);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setAccuracy(10);
		// The fix is stamped with the current time on both the wall clock and the elapsed-realtime
		// clock, so it looks fresh to code that compares either one.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The phone switched off: services destroyed, the stand-in stopped. */
	public static void tearDown() {
		// mHandler is null when setUp never ran.
		if (mHandler != null) {
			mHandler.removeCallbacks(mTick);
		}
		for (ServiceController<? extends Service> controller : mServices.values()) {
			controller.destroy();
		}
		// A second tearDown finds an empty map and a null server and does nothing more.
		mServices.clear();
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The phone's contacts: raw contacts with the display name their name row gives. */
	public static class ContactsStore extends ContentProvider {
		/** raw contact id to display name */
		public static final Map<Long, String> contacts = new LinkedHashMap<>();
		/**
		 * One counter serves every insert of either kind, so a name row also uses an id. Trace:
		 * raw contact 1, its name row 2, the next raw contact 3.
		 */
		private long mNextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = mNextId++;
			// A raw contact starts with a null name. A data row sets a name only when its MIME
			// type is the structured-name type; other rows change nothing but still use an id.
			if (uri.getPath().endsWith("raw_contacts")) {
				contacts.put(id, null);
			} else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				// put replaces the entry, so a second name row for the same raw contact overwrites
				// the name, and a raw contact id that was never inserted is added anyway.
				contacts.put(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID),
						values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
			}
			return ContentUris.withAppendedId(uri, id);
		}

		/** raw_contacts by "display_name=?" */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor has only the _id column, whatever projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			for (Map.Entry<Long, String> e : contacts.entrySet()) {
				// Only args[0] is compared, against the display name; the selection text is not
				// read. A raw contact with a null name never matches.
				if (uri.getPath().endsWith("raw_contacts") && args != null && args[0].equals(e.getValue())) {
					cursor.addRow(new Object[] { e.getKey() });
				}
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = contacts.size();
			if (uri.getPath().endsWith("raw_contacts") && args != null) {
				// Every raw contact with that name is removed, duplicates included; the count
				// returned is the difference in size.
				contacts.values().removeIf(args[0]::equals);
			}
			return before - contacts.size();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * A phone with Play services or without: the library's own test switch, the static boolean
	 * zzd.zzakE, makes its availability check answer SUCCESS. It is final, so it is written through Unsafe.
	 */
	public static void playServicesPresent(boolean present) throws Exception {
		// Throws when the library's class or its field is missing from the classpath.
		Field testSwitch = Class.forName("com.google.android.gms.common.internal.zzd").getDeclaredField("zzakE");
		Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		// The boolean is written straight at the static field's base and offset; Field.setBoolean
		// refuses a static final field.
		unsafe.putBoolean(unsafe.staticFieldBase(testSwitch), unsafe.staticFieldOffset(testSwitch), present);
	}
}
