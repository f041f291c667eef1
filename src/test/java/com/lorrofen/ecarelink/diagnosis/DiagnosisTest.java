/*
 * Runs the five diagnoses through one DiagnosisHandler with the test as observer, recording the
 * last pass or fail and its Bundle for each DiagnosisType; start and processing are ignored.
 * Before run, each test sets up the phone: location providers through the shadow LocationManager
 * and, for the second test, the Play services package and the static switch reached by reflection.
 * Results arrive through the main looper, so the tests idle it. They either advance 61 simulated
 * seconds without a fix or idle once after a fix is simulated. tearDown stops the GPS check and
 * switches Play services off again, because the switch is static and would otherwise carry into
 * the next test.
 */
package com.lorrofen.ecarelink.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lorrofen.ecarelink.utilities.Ultilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The normal diagnosis run, as the diagnosis page builds it, on two phones. Play services' test
 * switch is a static final field: instrumenting its package makes it settable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.common.internal")
public class DiagnosisTest implements DiagnosisObserver {
	private Application app;
	private GPSSignalDiagnosis gpsSignal;
	private ShadowLocationManager locationManager;
	/**
	 * LinkedHashMap keeps results in arrival order, and a later result for the same type replaces
	 * the earlier one.
	 */
	private final Map<DiagnosisType, String> results = new LinkedHashMap<DiagnosisType, String>();
	private final Map<DiagnosisType, Bundle> bundles = new LinkedHashMap<DiagnosisType, Bundle>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Ultilities.applicationContext = app;
		locationManager = shadowOf(app.getSystemService(LocationManager.class));
	}

	@After
	public void tearDown() throws Exception {
		if (gpsSignal != null) {
			// Only the GPS check is stopped, and only when run created one.
			gpsSignal.stop();
		}
		playServicesPresent(false);
	}

	/** No Play services app and location switched off: only the OS version passes. */
	@Test
	public void phoneWithoutPlayServicesOrLocation() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		run();
		// Advances the main looper 61 simulated seconds, so that delayed work the checks posted
		// runs and the GPS check reports without a fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

		assertEquals("pass", results.get(DiagnosisType.DIAGNOSIS_OS_VERSION));
		assertEquals("fail", results.get(DiagnosisType.DIAGNOSIS_PN_GPS_VERSION));
		// SERVICE_MISSING is the version text reported when no Play services package is installed.
		assertEquals("SERVICE_MISSING", bundles.get(DiagnosisType.DIAGNOSIS_PN_GPS_VERSION).getString("DIAGNOSIS_PN_GPS_VER"));
		assertEquals("fail", results.get(DiagnosisType.DIAGNOSIS_PN_GPS_ENABLE));
		assertEquals("fail", results.get(DiagnosisType.DIAGNOSIS_LOCATION_ENABLE));
		assertEquals("fail", results.get(DiagnosisType.DIAGNOSIS_LOCATION_GPS));
	}

	/** Play services present, location on and a satellite fix: every check passes. */
	@Test
	public void phoneWithPlayServicesAndGpsFix() throws Exception {
		playServicesPresent(true);
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// The installed package's versionCode comes back as the version text in the bundle.
		gms.versionCode = 8487000;
		shadowOf(app.getPackageManager()).installPackage(gms);
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		run();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.3);
		fix.setLongitude(114.2);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to registered listeners, and idle then runs what that
		// delivery posted to the main looper.
		locationManager.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("pass", results.get(DiagnosisType.DIAGNOSIS_OS_VERSION));
		assertEquals("pass", results.get(DiagnosisType.DIAGNOSIS_PN_GPS_VERSION));
		assertEquals("8487000", bundles.get(DiagnosisType.DIAGNOSIS_PN_GPS_VERSION).getString("DIAGNOSIS_PN_GPS_VER"));
		assertEquals("pass", results.get(DiagnosisType.DIAGNOSIS_PN_GPS_ENABLE));
		assertEquals("pass", results.get(DiagnosisType.DIAGNOSIS_LOCATION_ENABLE));
		assertEquals("pass", results.get(DiagnosisType.DIAGNOSIS_LOCATION_GPS));
	}

	private static void playServicesPresent(boolean present) throws Exception {
		// The class and field names are used as they stand. The field is static, so setBoolean
		// takes a null receiver.
		Field testSwitch = Class.forName("com.google.android.gms.common.internal.zzd").getDeclaredField("zzakE");
		testSwitch.setAccessible(true);
		testSwitch.setBoolean(null, present);
	}

	private void run() {
		DiagnosisHandler handler = new DiagnosisHandler();
		// Each check is constructed with the DiagnosisType it reports under, and that type is the
		// key in the result maps.
		Diagnosis[] diagnosis = new Diagnosis[5];
		diagnosis[0] = new OSVersionDiagnosis(handler, DiagnosisType.DIAGNOSIS_OS_VERSION);
		diagnosis[1] = new GooglePlayServiceVersionDiagnosis(handler, DiagnosisType.DIAGNOSIS_PN_GPS_VERSION);
		diagnosis[2] = new GooglePlayServiceAvailableDiagnosis(handler, DiagnosisType.DIAGNOSIS_PN_GPS_ENABLE);
		diagnosis[3] = new LocationEnableDiagnosis(handler, DiagnosisType.DIAGNOSIS_LOCATION_ENABLE);
		// The GPS check is also kept in a field so that tearDown can stop it.
		diagnosis[4] = gpsSignal = new GPSSignalDiagnosis(handler, DiagnosisType.DIAGNOSIS_LOCATION_GPS);
		handler.start(this, diagnosis, app);
	}

	@Override
	public void start(DiagnosisType type) {
	}

	@Override
	public void fail(DiagnosisType type, Bundle bundle) {
		// A later pass or fail for the same type overwrites this entry.
		results.put(type, "fail");
		bundles.put(type, bundle);
	}

	@Override
	public void processing(DiagnosisType type, Bundle bundle) {
	}

	@Override
	public void pass(DiagnosisType type, Bundle bundle) {
		results.put(type, "pass");
		bundles.put(type, bundle);
	}
}
