package com.lorrofen.ecarelink.sms;

import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends a text message, in as many parts as it needs.
 */
public class SMSSender {

	public void sendSMS(String text, String receiver) throws SMSException {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = smsManager.divideMessage(text);
			smsManager.sendMultipartTextMessage(receiver, null, parts, null, null);
		} catch (RuntimeException e) {
			throw new SMSException(e.getMessage());
		}
	}
}
