/*
 * Lays a full-screen translucent overlay, inflated from view_block_ui, over other apps as a
 * system-alert window, and takes it down again; isUIBlocking is true from blockUI until
 * releaseBlockedUI.
 */
package com.lorrofen.ecarelink.emergency;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorrofen.ecarelink.R;

public class UIBlocker {

	private View mCover;
	private WindowManager mWindowManager;
	
	public void blockUI(Context context){
		// FLAG_NOT_FOCUSABLE keeps key input away from the cover, and this window type needs the
		// overlay permission, or addView throws.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
		        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
		        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		        PixelFormat.TRANSLUCENT);

		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCover = inflater.inflate(R.layout.view_block_ui, null);
		mCover.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves each touch unconsumed by this listener.
				return false;
				}
			});
		mWindowManager.addView(mCover, params);
	}
	
	public void releaseBlockedUI(){
		if(mWindowManager != null){
			mWindowManager.removeView(mCover);
			mWindowManager = null;
			mCover = null;
		}
	}
	
	public boolean isUIBlocking(){
		return mWindowManager != null;
	}
	
}
