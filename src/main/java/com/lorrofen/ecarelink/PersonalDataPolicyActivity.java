package com.lorrofen.ecarelink;

/**
 * Shows the personal data policy.
 */
public class PersonalDataPolicyActivity extends AssetPageActivity {

	public PersonalDataPolicyActivity() {
		super("personalDataPolicy", R.string.personalDataPolicy_title);
	}
}
