/*
 * Callback interface for how one request of the HttpController ended: one method per result or
 * exception kind, each also given the request's extra object, plus onTerminated and onBusy, which
 * carry no data.
 */
package com.lorrofen.common.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Told how a request of the HttpController ended. The calls come on the request's thread.
 */
public interface RequestListener {
	void onComplete(String result, Object extra);

	void onIOException(IOException e, Object extra);

	void onFileNotFoundException(FileNotFoundException e, Object extra);

	void onMalformedURLException(MalformedURLException e, Object extra);

	void onTerminated();

	void onBusy();
}
