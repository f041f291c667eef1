/*
 * Checked exception carrying the failure message given to HttpsRequest error listeners.
 */
package com.lorrofen.ecarelink.http;

public class HttpsError extends Exception {
	public HttpsError(String error) {
		super(error);
	}

}
