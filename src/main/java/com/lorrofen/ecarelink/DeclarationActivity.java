/*
 * Passes the registration extras through to pairing without reading or storing them itself.
 * Agreeing starts NewPairingActivity and leaves this screen on the back stack; declining, Up or
 * back finish it.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Shows the declaration between registration and remote-button pairing. RegistrationActivity
 * opens it with the "name", "mrt" and "email" extras. Agreeing opens NewPairingActivity with the
 * same extras, which it reads when it registers in mode 0. Declining, up or back returns to
 * registration.
 */
public class DeclarationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_declaration);

		// Up is enabled here and handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle(R.string.declaration_title);

		Button agreeBtn = (Button) findViewById(R.id.button_declaration_agree);
		agreeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// All extras of the intent that opened this screen are copied, so name, mrt and
				// email reach NewPairingActivity unchanged; any that are missing stay missing.
				intent.putExtras(getIntent());
				intent.setClass(DeclarationActivity.this, NewPairingActivity.class);
				// finish is not called, so back from pairing returns to this declaration.
				startActivity(intent);
			}
		});

		Button declineBtn = (Button) findViewById(R.id.button_declaration_decline);
		declineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration lies below this screen on the stack, so finishing shows it again.
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		// Up behaves like decline.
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
