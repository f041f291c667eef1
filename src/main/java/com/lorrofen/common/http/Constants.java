package com.lorrofen.common.http;

public class Constants {
	/**
	 * Outcome codes a request can end with, from success through checksum failure.
	 */
	public static enum RequestStatus {
		Success, Timeout, Terminate, EConnection, ECatch, EIncompletePath, EXMLParse, EFileTransfer, ECheckSum
	};

}
