/*
 * Test screen whose first button starts TestBlockUIService with the "blockUI" action, which blocks
 * the UI for a fixed time. The second button uses the same listener but its id matches no case.
 */
package com.lorrofen.ecarelink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lorrofen.ecarelink.utilities.AudioUtils;

public class TestBlockUI extends Activity implements View.OnClickListener {
	
	private static final String TAG = "Test Block UI";
	private Button mStartBlockUI;
	private Button mNoAction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_block_ui);
		AudioUtils.initialize(this);
		
		mStartBlockUI = (Button) findViewById(R.id.button1);
		mStartBlockUI.setOnClickListener(this);
		mNoAction = (Button) findViewById(R.id.button2);
		mNoAction.setOnClickListener(this);
	}	
	
	public void startBlockUI() {
		Intent intent = new Intent();
		// The service compares this action case-insensitively and does nothing for any other
		// action.
		intent.setAction("blockUI");
		intent.setClass(this, TestBlockUIService.class);		
		startService(intent);
	}
	
	public void showLog() {
		Log.i(TAG, "block UI fail");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button1:
				startBlockUI();
				break;
			default:
				break;
		}
	}

}
