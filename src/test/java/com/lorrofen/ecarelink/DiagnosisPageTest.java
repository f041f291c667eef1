/*
 * Runs the diagnosis page of MainActivity, and the push diagnosis on its own, and checks the
 * result column of the diagnosis table and what the push round trip sends and reports. The page
 * test runs the normal diagnosis, enters a refused and then an accepted pass code to switch to the
 * advanced mode, and runs again. With the advanced mode the table grows from 9 to 13 rows. The
 * second test calls PushNotificationAdvanceDiagnosis directly and collects a pass or fail for each
 * step through a DiagnosisObserver.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrofen.ecarelink.diagnosis.DiagnosisObserver;
import com.lorrofen.ecarelink.diagnosis.DiagnosisType;
import com.lorrofen.ecarelink.diagnosis.PushNotificationAdvanceDiagnosis;
import com.lorrofen.host.EcareLinkHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The diagnosis page's normal run, a wrong pass code, and the advanced run with the push round trip. */
public class DiagnosisPageTest extends FlowTestBase {

	/** The push diagnosis posts to a constant URL of the code: the stand-in serves it too. */
	@Override
	@Before
	public void phoneOn() throws Exception {
		// Unlike PhoneTestBase.phoneOn, this passes true to EcareLinkHost.setUp; phoneOff still
		// runs after each test.
		app = RuntimeEnvironment.getApplication();
		EcareLinkHost.setUp(app, true);
		server = EcareLinkHost.server;
	}

	private static String result(TableLayout table, int row) {
		// Column 2 of a table row holds the result text.
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(2)).getText().toString();
	}

	private static void passCode(MainActivity main, String code) {
		// The mode button opens the pass code dialog. The code is typed into the static field
		// MainActivity keeps for that dialog, then OK is pressed.
		click(main, R.id.button_diagnosis_mode_swift);
		AlertDialog dialog = alert();
		MainActivity.passCodeInput_diagnosis.setText(code);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Start, then wait until the run has finished and the button offers Start again. */
	private static void run(MainActivity main) throws Exception {
		Button start = (Button) main.findViewById(R.id.button_diagnosis_start);
		click(main, R.id.button_diagnosis_start);
		// While the run lasts the button reads Stop; the run is allowed up to 120 s on the host's
		// clock.
		assertEquals(main.getString(R.string.diagnosis_stop), start.getText().toString());
		assertTrue(runUntil(() -> main.getString(R.string.diagnosis_start).equals(start.getText().toString()), 120000));
	}

	@Test
	public void normalRunWrongPassCodeThenAdvancedRunWithPush() throws Exception {
		MainActivity main = start();
		page(main, 5);
		TableLayout table = (TableLayout) main.findViewById(R.id.table_diagnosis);
		String pass = main.getString(R.string.diagnosis_pass), fail = main.getString(R.string.diagnosis_fail);

		run(main);
		// Rows 2, 7 and 8 must pass. Rows 4 and 5 may end either way, but they must have finished.
		assertEquals(pass, result(table, 2));
		for (int row : new int[] { 4, 5 }) {
			assertTrue(result(table, row), result(table, row).equals(pass) || result(table, row).equals(fail));
		}
		assertEquals(pass, result(table, 7));
		assertEquals(pass, result(table, 8));

		passCode(main, "00000000");
		// A refused code shows the invalid alert and leaves the table at its 9 normal rows.
		assertEquals(main.getString(R.string.diagnosis_pass_code_invalid), message(alert()));
		assertEquals(9, table.getChildCount());

		passCode(main, "29schsa52");
		// The accepted code adds four rows, 13 in all, and the mode button then offers the normal
		// mode.
		assertEquals(13, table.getChildCount());
		assertEquals(main.getString(R.string.diagnosis_normal), ((Button) main.findViewById(R.id.button_diagnosis_mode_swift)).getText().toString());
		run(main);
		// Rows 6 to 9 are the push rows of the advanced run.
		for (int row = 6; row <= 9; row++) {
			assertEquals("push row " + row, pass, result(table, row));
		}
		// The push request must carry a registration ID.
		assertFalse(server.last("PN_Diagnosis_request").get("registration_ID").isEmpty());
		assertEquals(pass, result(table, 12));
	}

	/** Mode 2 keeps its push registration: after the round trip, unsubscribing is reported failed, with its reason. */
	@Test
	public void pushDiagnosisInActiveModeFailsUnsubscribeWithReason() throws Exception {
		registered();
		start();
		// Written from the observer's callbacks and read by the waiting test thread.
		final Map<String, String> results = new HashMap<String, String>();
		DiagnosisObserver observer = new DiagnosisObserver() {
			@Override
			public void start(DiagnosisType type) {
			}

			@Override
			public void processing(DiagnosisType type, Bundle bundle) {
			}

			@Override
			public void pass(DiagnosisType type, Bundle bundle) {
				record("pass", bundle);
			}

			@Override
			public void fail(DiagnosisType type, Bundle bundle) {
				record("fail", bundle);
			}

			private void record(String result, Bundle bundle) {
				for (String step : new String[] { "DIAGNOSIS_PN_RECEIVED", "DIAGNOSIS_PN_UNSUBSCRIBE" }) {
					if (bundle.containsKey(step)) {
						// Keyed by step name. The value is the result, a space, and the step's
						// error text read from the step key with _ERROE appended, or empty when
						// that key is absent.
						results.put(step, result + " " + bundle.getString(step + "_ERROE", ""));
					}
				}
			}
		};
		new PushNotificationAdvanceDiagnosis(observer, DiagnosisType.DIAGNOSIS_PN_GPS_ADVANCE)
				.execute(DiagnosisType.DIAGNOSIS_PN_GPS_ADVANCE, observer, app);
		assertTrue(runUntil(() -> results.containsKey("DIAGNOSIS_PN_UNSUBSCRIBE"), 30000));
		// Receiving passes with no error text, giving "pass "; unsubscribing fails with the
		// active-mode reason.
		assertEquals("pass ", results.get("DIAGNOSIS_PN_RECEIVED"));
		assertEquals("fail " + app.getString(R.string.diagnosis_gcm_active_mode), results.get("DIAGNOSIS_PN_UNSUBSCRIBE"));
	}
}
