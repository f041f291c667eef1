/*
 * Checked exception for reads with an unknown resource type or a store that has no reader.
 */
package com.lorrofen.ecarelink.file;

public class FileReadableException extends Exception {
	public FileReadableException(String detailMessage) {
		super(detailMessage);
	}
}
