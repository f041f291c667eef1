/*
 * Walks MainActivity's drawer pages in order and checks what each one shows, then the
 * change-remote action in mode 2. A WebView page is checked by reading the asset file the WebView
 * last loaded, so the page must exist in the app's assets. Information screens are followed from
 * the intent that was started, their page title is compared with the action bar, and they are
 * closed with the up item.
 */
package com.lorrofen.ecarelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.webkit.WebView;

import com.lorrofen.ecarelink.utilities.Profile;
import com.lorrofen.host.EcareLinkHost;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The drawer's pages and the information screens they open, and change remote in mode 2. */
public class DrawerPagesTest extends FlowTestBase {

	/** The asset page the WebView loads, which must ship with the app and carry its title. */
	private String shownPage(Activity activity, int webViewId) throws Exception {
		// The shadow records the last URL that was loaded. Only asset URLs are accepted, and the
		// path after the prefix is opened from the app's assets.
		String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/"));
		// An asset that is absent makes open throw, which fails the test.
		try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The button opens the information screen; it shows its page and up closes it. */
	private void openInformation(MainActivity main, int buttonId, Class<? extends Activity> screen, int webViewId,
			String title) throws Exception {
		click(main, buttonId);
		Activity info = follow(screen);
		// The title must appear both as the page's h2 heading and as the action bar title.
		assertTrue(shownPage(info, webViewId).contains("<h2>" + title + "</h2>"));
		assertEquals(title, String.valueOf(info.getActionBar().getTitle()));
		// The home item must be handled and must finish the screen.
		assertTrue(shadowOf(info).clickMenuItem(android.R.id.home));
		assertTrue(info.isFinishing());
	}

	@Test
	public void eachDrawerPageAndTheInformationScreens() throws Exception {
		MainActivity main = start();

		page(main, 1);
		assertTrue(shownPage(main, R.id.webView_serviceDescription).contains("<html"));

		page(main, 2);
		// In the fresh state that start gives, page 2 hides the change-remote button.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_change_remote).getVisibility());
		openInformation(main, R.id.button_pairing_instruction, PairingInstructionActivity.class,
				R.id.webView_page, "Pairing instruction");

		page(main, 3);
		openInformation(main, R.id.button_terms_and_conditions, TermsAndConditionsActivity.class,
				R.id.webView_page, "Terms and conditions");
		openInformation(main, R.id.button_personal_data_policy, PersonalDataPolicyActivity.class,
				R.id.webView_page, "Personal data policy");
		openInformation(main, R.id.button_aboutSCHSA, AboutSCHSAActivity.class, R.id.webView_page,
				"About SCHSA");

		page(main, 4);
		assertTrue(shownPage(main, R.id.webView_contactus).contains("<html"));

		page(main, 5);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_diagnosis_start).getVisibility());

		// back from any other page returns to the home page
		main.onBackPressed();
		idle();
		assertEquals(0, MainActivity.mFragmentIndex);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_register).getVisibility());
	}

	/** Confirm unbonds the paired button and forgets it, then pairing opens. */
	@Test
	public void changeRemoteUnbondsAndOpensPairing() throws Exception {
		registered();
		BluetoothDevice button = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(EcareLinkHost.BUTTON_ADDRESS);
		// The button starts bonded, so the test can see the confirm remove the bond.
		shadowOf(button).setCreatedBond(true);
		MainActivity main = start();
		page(main, 2);
		click(main, R.id.button_change_remote);
		AlertDialog confirm = alert();
		assertEquals(main.getString(R.string.main_confirm_clearPairedButton), message(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);

		// Confirming removes the bond and clears the paired address.
		assertEquals(BluetoothDevice.BOND_NONE, button.getBondState());
		assertEquals("", Profile.currentPairedBTAddr());
		NewPairingActivity pairing = follow(NewPairingActivity.class);
		// The pairing screen opened this way hides skip and submit.
		assertEquals(View.INVISIBLE, pairing.findViewById(R.id.button_skip_and_submit).getVisibility());
	}
}
