package com.lorrofen.ecarelink.messager;

/**
 * The push text is no valid OTA command.
 */
public class OTACommandParseException extends Exception {
	public OTACommandParseException(String message) {
		super(message);
	}
}
