package com.lorrofen.ecarelink.sms;

/**
 * An SMS could not be sent.
 */
public class SMSException extends Exception {
	public SMSException(String message) {
		super(message);
	}
}
