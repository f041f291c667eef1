package com.lorrofen.ecarelink.messager;

/**
 * One pushed command: action, value ("" when the push has none, so the parsers that read the value
 * refuse it), the push's system time and its effective time.
 */
public class OTACommand implements Command {
	private String mAction;
	private String mValue = "";
	private String mSysTime;
	private String mEffectTime;

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		mAction = action;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getSysTime() {
		return mSysTime;
	}

	public void setSysTime(String sysTime) {
		mSysTime = sysTime;
	}

	public void setEffectTime(String effectTime) {
		mEffectTime = effectTime;
	}
}
