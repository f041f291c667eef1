/*
 * Runs one HttpRequestSet as a POST through Apache HttpClient. httpRequest swaps in a client with
 * its own scheme registry. doRequest checks the path and the file, builds a form or multipart body
 * depending on the type, executes the request, reads the whole answer and hands the result to the
 * inherited httpRequestComplete. Failures leave doRequest as the declared exceptions.
 */
package com.lorrofen.common.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The POST of the HttpController: POST sends the attributes as a form; FILE and BYTES send them
 * as multipart text parts with the file as the part "file". Any answer but 200 is an IOException;
 * a completed FILE request reports the file's path, the others the answer.
 */
public class CommonFileHttpRequest extends HttpRequest {

	/**
	 * mHttpRequestSet and m_HttpClient are fields of HttpRequest.
	 */
	public CommonFileHttpRequest(HttpRequestSet httpRequestSet) {
		super();
		mHttpRequestSet = httpRequestSet;
	}

	/**
	 * The platform's own Apache classes hold the TLS socket factory, so the schemes are given
	 * through the interfaces it shares with the client instead of the client's default ones.
	 */
	@Override
	public void httpRequest(HttpRequestSet httpRequestSet) {
		// super runs first so that m_HttpClient exists; the new client takes over its parameters
		// and drops only its connection manager.
		super.httpRequest(httpRequestSet);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// BasicClientConnectionManager holds a single connection, which fits one request per
		// client.
		m_HttpClient = new DefaultHttpClient(new BasicClientConnectionManager(registry), m_HttpClient.getParams());
	}

	@Override
	public void doRequest() throws FileNotFoundException, MalformedURLException, IOException {
		String path = mHttpRequestSet.getPath();
		// a path that is no URL is reported as MalformedURLException
		new URL(path);
		HttpPost post = new HttpPost(path);
		File file = mHttpRequestSet.getFile();
		HttpRequestSet.HttpRequestType type = mHttpRequestSet.getHttpRequestType();
		// FILE and BYTES both need an existing regular file. A directory or a missing file gives
		// FileNotFoundException naming it, or "null" when there is none, before any network use.
		if (type != HttpRequestSet.HttpRequestType.POST && (file == null || !file.isFile())) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		if (type == HttpRequestSet.HttpRequestType.POST) {
			// A POST with null attributes is sent without a body.
			if (mHttpRequestSet.getAttrs() != null) {
				post.setEntity(new UrlEncodedFormEntity(mHttpRequestSet.getAttrs(), CHARSET_UTF8));
			}
		} else {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			if (mHttpRequestSet.getAttrs() != null) {
				for (NameValuePair attr : mHttpRequestSet.getAttrs()) {
					builder.addTextBody(attr.getName(), attr.getValue(),
							ContentType.create("text/plain", Charset.forName(CHARSET_UTF8)));
				}
			}
			// The file goes in as a binary part named file, carrying the file's own name.
			builder.addBinaryBody("file", file);
			post.setEntity(builder.build());
		}

		HttpResponse response = m_HttpClient.execute(post);
		HttpEntity entity = response.getEntity();
		// The body is read before the status check so that the error can carry it. Trace: status
		// 500 with body busy gives IOException "HTTP 500 busy". Reading the body also consumes the
		// entity and frees the connection.
		String result = entity == null ? "" : EntityUtils.toString(entity, CHARSET_UTF8);
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			throw new IOException("HTTP " + status + " " + result);
		}
		// For FILE the local path is reported in place of the server's answer.
		httpRequestComplete(type == HttpRequestSet.HttpRequestType.FILE ? file.getAbsolutePath() : result);
	}

}
