/*
 * Base screen that shows one asset page in a WebView. Each subclass passes its page name and title
 * string to the constructor, and onCreate uses them on every creation.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lorrofen.ecarelink.utilities.Ultilities;

/**
 * A screen that shows one asset page in a WebView, the way MainActivity shows its information
 * pages. Up or back closes the screen.
 */
public abstract class AssetPageActivity extends Activity {

	/**
	 * The page name is resolved to a file name by Ultilities.getFileName.
	 */
	private final String mPage;
	private final int mTitle;

	protected AssetPageActivity(String page, int title) {
		mPage = page;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to contain webView_page, which is found below.
		setContentView(R.layout.activity_asset_page);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// A transparent color as the icon hides the app icon next to the Up arrow.
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(mTitle);

		WebView page = (WebView) findViewById(R.id.webView_page);
		page.loadUrl("file:///android_asset/" + Ultilities.getFileName(mPage));
		page.setBackgroundColor(Color.parseColor("#FAF5F6"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		// Up does the same as back: finish returns to the previous screen.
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
