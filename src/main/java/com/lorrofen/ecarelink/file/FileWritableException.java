/*
 * Checked exception for an unknown resource type, a store with no writer, or a write error.
 */
package com.lorrofen.ecarelink.file;

public class FileWritableException extends Exception {
	public FileWritableException(String detailMessage) {
		super(detailMessage);
	}
}
