package com.lorrofen.ecarelink.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorrofen.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HttpsRequest posts its form fields and bytes through HttpsConnectionClient, trusting the
 * certificate it is given; an answer other than 200 reaches the error listener.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsRequestTest {
	private ServiceStandIn server;
	/**
	 * One slot serves both listeners: it holds the response String on success or the HttpsError on
	 * failure, and is read only after the latch opens.
	 */
	private final Object[] result = new Object[1];
	private CountDownLatch done;

	@Before
	public void setUp() throws Exception {
		server = ServiceStandIn.startLocal();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void post(byte[] photo) throws Exception {
		Bundle params = new Bundle();
		params.putString("param", "{\"data\":{\"type\":\"PHOTO_HTTPS\",\"imei\":\"356938035643809\"}}");
		Bundle data = new Bundle();
		data.putString("fileName", "ecphoto_20240305102030.jpg");
		data.putByteArray("data", photo);
		// A fresh latch for each post, so the second post in a test waits for its own answer
		// rather than passing on the first one's count.
		done = new CountDownLatch(1);
		HttpsRequest request = new HttpsRequest();
		request.setParams(server.serviceAddress(), response -> {
			result[0] = response;
			done.countDown();
		}, error -> {
			result[0] = error;
			done.countDown();
		}, params, data, new FileInputStream("stubs/service/standin.crt"));
		request.request();
		// The test fails here if neither listener fires within 15 s.
		assertTrue(done.await(15, TimeUnit.SECONDS));
	}

	@Test
	public void postsFieldsAndFileOverHttps() throws Exception {
		// Every byte value from 0 to 255 appears in the payload, repeating about 12 times over
		// 3000 bytes, so a corrupted or truncated body fails the array comparison.
		byte[] photo = new byte[3000];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) i;
		}
		post(photo);
		assertEquals("{\"data\":{\"response\":\"ack\"}}", result[0]);
		ServiceStandIn.Received r = server.last("PHOTO_HTTPS");
		assertEquals("356938035643809", r.get("imei"));
		assertEquals("ecphoto_20240305102030.jpg", r.fileName);
		assertArrayEquals(photo, r.file);

		server.setStatus("PHOTO_HTTPS", 503);
		post(photo);
		assertEquals("Response Error503", ((HttpsError) result[0]).getMessage());
	}
}
