package com.lorrofen.ecarelink;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * Shows the personal data policy. The page is an asset, shown in a WebView the way MainActivity
 * shows its information pages. Up or back closes the screen.
 */
public class PersonalDataPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_data_policy);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(R.string.personalDataPolicy_title);

		WebView page = (WebView) findViewById(R.id.webView_personalDataPolicy);
		page.loadUrl("file:///android_asset/" + Ultilities.getFileName("personalDataPolicy"));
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
