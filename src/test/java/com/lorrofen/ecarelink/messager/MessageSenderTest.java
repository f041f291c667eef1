package com.lorrofen.ecarelink.messager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.lorrofen.ecarelink.utilities.Command.Commands;
import com.lorrofen.ecarelink.utilities.Ultilities;
import com.lorrofen.host.EcareLinkHost;
import com.lorrofen.standin.ServiceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MessageSender's two posts against the service stand-in, each sent the way the callers send them:
 * the instance is lost right after the call, and the answer still arrives on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {
	private ServiceStandIn server;
	private Application app;
	/**
	 * Holds the success value or the error from the most recent post; null means no answer yet.
	 */
	private final Object[] answer = new Object[1];

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		EcareLinkHost.setUp(app, false);
		server = EcareLinkHost.server;
		// The static context is set for the code under test and cleared in tearDown, so it does
		// not leak the application into other tests.
		Ultilities.applicationContext = app;
	}

	@After
	public void tearDown() {
		EcareLinkHost.tearDown();
		Ultilities.applicationContext = null;
	}

	private void postJSON(JSONObject json) {
		// Cleared before each post, so a second call in the same test waits for its own answer
		// instead of seeing the first one.
		answer[0] = null;
		MessageSender sender = MessageSender.getInstance(app);
		sender.requestPostJSON(server.serviceAddress(), json, r -> answer[0] = r, e -> answer[0] = e);
		// The instance is dropped right after the request is queued, so the wait below proves the
		// answer is still delivered without it.
		MessageSender.loseInstance();
		// Runs queued main-looper work until the predicate holds or 15000 ms pass.
		assertTrue(ServiceStandIn.idleMainLooperUntil(() -> answer[0] != null, 15000));
	}

	@Test
	public void jsonPostAnswersThroughTheListeners() throws Exception {
		Bundle b = new Bundle();
		b.putInt("commands_index", Commands.CHECK_BTN.ordinal());
		b.putString("btsnBeforRegister", "00:11:22:33:44:55");
		JSONObject json = new MessageGeneratorHttp().getJSONContent(b, app);

		postJSON(json);
		assertEquals(ServiceStandIn.HARDWARE_VERSION, ((JSONObject) answer[0]).getJSONObject("data").getString("response"));
		assertEquals("00:11:22:33:44:55", server.last("CHECK_REMOTE_VALIDATE").get("btsn"));

		// With the endpoint answering 500, the same body now reaches the error listener as a
		// VolleyError; the assertion message prints whatever did arrive.
		server.setStatus("CHECK_REMOTE_VALIDATE", 500);
		postJSON(json);
		assertTrue(String.valueOf(answer[0]), answer[0] instanceof com.android.volley.VolleyError);
	}

	@Test
	public void multipartPostCarriesFieldsAndFile() throws Exception {
		File log = new File(app.getFilesDir(), "20240301101010.txt");
		byte[] bytes = "{\"type\":\"Log\",\"msg\":\"one\"}\n{\"type\":\"Log\",\"msg\":\"two\"}\n".getBytes("UTF-8");
		Files.write(log.toPath(), bytes);

		Bundle b = new Bundle();
		b.putInt("commands_index", Commands.LOG_REQUEST.ordinal());
		// The checksum is the lowercase hex MD5 of the file bytes, with the suffix appended, then
		// hashed again as UTF-8.
		b.putString("checksum", md5(md5(bytes) + "eCareLinkiOS"));
		b.putString("requestDt", "2024-03-05 10:20:30");
		b.putString("logDt", "2024-03-01 10:10:10");
		b.putString("msg", "log submit");
		Map<String, String> params = new HashMap<String, String>();
		params.put("param", new MessageGeneratorHttp().getJSONContent(b, app).toString());

		// This multipart call hands its success listener the raw NetworkResponse, so status and
		// body are decoded by hand below.
		MessageSender.getInstance(app).requestPost(server.serviceAddress(), r -> answer[0] = r, e -> answer[0] = e,
				params, log);
		assertTrue(ServiceStandIn.idleMainLooperUntil(() -> answer[0] != null, 15000));

		NetworkResponse response = (NetworkResponse) answer[0];
		assertEquals(200, response.statusCode);
		// the stand-in answers ack only when the checksum matches the file it received
		assertEquals("ack", new JSONObject(new String(response.data, "UTF-8")).getJSONObject("data").getString("response"));
		ServiceStandIn.Received r = server.last("LOG_RESPONSE");
		assertEquals("20240301101010.txt", r.fileName);
		assertArrayEquals(bytes, r.file);
		assertEquals("2024-03-05 10:20:30", r.get("requestDt"));
	}

	/** Where the decimal separator is a comma, the fix still goes out with points, in both forms. */
	@Test
	public void healthCheckNumbersIgnoreTheLocale() throws Exception {
		Bundle b = new Bundle();
		b.putInt("commands_index", Commands.GET_SIGNAL.ordinal());
		b.putDouble("latitude", 22.5);
		b.putDouble("longitude", 114.25);
		b.putDouble("accuracy", 7.5);
		b.putString("time", "2024-03-05 10:20:30");
		// The previous default is saved and put back in the finally block, so the comma locale
		// cannot leak into later tests even when an assertion fails.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The text form is comma-separated, so a comma decimal would also break the fields:
			// "22,500000" would split into two and shift every later index.
			String[] text = new MessageGeneratorHttp().getContent(b, app).split(",");
			assertEquals("22.500000", text[6]);
			postJSON(new MessageGeneratorHttp().getJSONContent(b, app));
		} finally {
			Locale.setDefault(locale);
		}
		// Checked after the locale is restored, but the body it inspects was built and posted
		// while the German locale was the default.
		assertEquals("114.250000", server.last("ALIVE").get("long"));
	}

	private static String md5(String s) throws Exception {
		return md5(s.getBytes("UTF-8"));
	}

	private static String md5(byte[] bytes) throws Exception {
		// BigInteger(1, ...) reads the digest as positive, and %032x pads with leading zeros; a
		// digest starting with byte 0x0a keeps its "0a" instead of turning into a 31-digit string.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
