package com.lorrofen.ecarelink;

/**
 * Shows the terms and conditions of the service.
 */
public class TermsAndConditionsActivity extends AssetPageActivity {

	public TermsAndConditionsActivity() {
		super("termsAndConditions", R.string.termsAndConditions_title);
	}
}
