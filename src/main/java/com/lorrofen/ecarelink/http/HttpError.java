/*
 * Checked exception carrying the failure message given to HttpRequest error listeners.
 */
package com.lorrofen.ecarelink.http;

public class HttpError extends Exception {
	public HttpError(String error) {
		super(error);
	}

}
