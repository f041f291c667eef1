package com.lorrofen.ecarelink;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Shows how to pair and use the remote button. The page is an asset, shown in a WebView the way
 * MainActivity shows its information pages. Up or back closes the screen.
 */
public class PairingInstructionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing_instruction);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(R.string.pairingInstruction_title);

		WebView page = (WebView) findViewById(R.id.webView_pairingInstruction);
		page.loadUrl("file:///android_asset/" + Ultilities.getFileName("pairingInstruction"));
		page.setBackgroundColor(Color.parseColor("#FAF5F6"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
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
}
