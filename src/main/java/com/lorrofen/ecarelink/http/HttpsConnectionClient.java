package com.lorrofen.ecarelink.http;

import android.util.Log;

import com.lorrofen.ecarelink.utilities.Ultilities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The HTTPS form of HttpConnectionClient: the same multipart post, over HttpsURLConnection, trusting
 * the certificate in Params.Cert when one is given. Runs on a worker thread; every checked
 * exception, and every non-200 response, is reported through errListener.
 */
public class HttpsConnectionClient implements Runnable {
	public HttpsRequest.Params mParams;
	private HttpsURLConnection mConn;
	protected static final String BOUNDARY = "*****";
	protected static final String LINEEND = "\r\n";
	protected static final String TWOHYPHENS = "--";

	public HttpsConnectionClient(HttpsRequest.Params params) {
		mParams = params;
	}

	public void run() {
		try {
			doFileUpload();
		} catch (KeyManagementException e) {
			mParams.errListener.onError(new HttpsError(e.getMessage()));
			e.printStackTrace();
		} catch (CertificateException e) {
			mParams.errListener.onError(new HttpsError(e.getMessage()));
			e.printStackTrace();
		} catch (KeyStoreException e) {
			mParams.errListener.onError(new HttpsError(e.getMessage()));
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			mParams.errListener.onError(new HttpsError(e.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			mParams.errListener.onError(new HttpsError(e.getMessage()));
			e.printStackTrace();
		} finally {
			// closes the connection's streams too, also after a failed write or read
			if (mConn != null) {
				mConn.disconnect();
			}
		}
	}

	private void doFileUpload() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		int maxBufferSize = 1 * 1024 * 1024;
		URL url = new URL(mParams.url);

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		mConn = conn;
		// trust the given certificate (e.g. the service's own CA)
		if (mParams.Cert != null) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca = cf.generateCertificate(mParams.Cert);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			conn.setSSLSocketFactory(context.getSocketFactory());
		}
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

		// opening boundary, encoded form fields, an optional file part, then a closing boundary
		dos.write((TWOHYPHENS + BOUNDARY + LINEEND).getBytes());
		dos.write((Ultilities.encodePostBody(mParams.params, BOUNDARY) + LINEEND).getBytes());

		if (mParams.dataParams != null) {
			String fileName = mParams.dataParams.getString("fileName");
			byte[] bytes = mParams.dataParams.getByteArray("data");
			InputStream is = new ByteArrayInputStream(bytes);
			dos.writeBytes(TWOHYPHENS + BOUNDARY + LINEEND);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + LINEEND);
			dos.writeBytes(LINEEND);

			byte[] buffer = new byte[Math.min(is.available(), maxBufferSize)];
			int bytesRead;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
				dos.write(buffer, 0, bytesRead);
			}
			is.close();
		}
		dos.writeBytes(LINEEND);
		dos.writeBytes(TWOHYPHENS + BOUNDARY + TWOHYPHENS + LINEEND);
		dos.flush();
		dos.close();

		// only status 200 counts as success
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			DataInputStream inStream = new DataInputStream(conn.getInputStream());
			String str;
			StringBuffer strbuf = new StringBuffer();
			while ((str = inStream.readLine()) != null) {
				strbuf.append(str);
			}
			inStream.close();
			Log.i("HttpsConnectionClient", "Server Response " + strbuf);
			mParams.listener.onResponse(strbuf.toString());
		} else {
			mParams.errListener.onError(new HttpsError("Response Error" + conn.getResponseCode()));
		}
	}
}
