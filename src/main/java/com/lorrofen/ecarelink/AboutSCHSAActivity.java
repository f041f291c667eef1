/*
 * Supplies the asset page aboutSCHSA and its title string to AssetPageActivity; the public
 * no-argument constructor is what lets the system create the activity.
 */
package com.lorrofen.ecarelink;

/**
 * Shows the page about SCHSA, the service provider.
 */
public class AboutSCHSAActivity extends AssetPageActivity {

	public AboutSCHSAActivity() {
		super("aboutSCHSA", R.string.aboutSCHSA_title);
	}
}
