/*
 * Runs OTA push JSON through JsonOTAParseStrategy into an OTACommand, then offers that command to
 * all seven parsers and collects every non-null Bundle. Commands that parse correctly must give
 * exactly one Bundle with the expected commands_index. Refused values or unknown actions must give
 * none. Malformed JSON, a type other than OTA, or missing fields must make the strategy throw
 * OTACommandParseException.
 */
package com.lorrofen.ecarelink.messager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lorrofen.ecarelink.utilities.Command.Commands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A push's JSON through JsonOTAParseStrategy and the seven command parsers: each command comes out
 * of exactly one parser; values the parsers refuse and malformed pushes give nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class OTACommandParseTest {
	/**
	 * Every parser sees every command; the tests rely on at most one of them returning a Bundle.
	 */
	private static final OTACommandParser[] PARSERS = { new BuzzerCommandParser(), new CCNChangeCommandParser(),
			new CallHangUpCommandParser(), new CallVolumnCommandParser(), new GPSCommandParser(),
			new HealthCheckIntervalCommandParser(), new LogRequestCommandParser() };

	/**
	 * Builds a push with fixed system_time and effective_time; a null value leaves the value key
	 * out entirely, while an empty string would send "value":"".
	 */
	private static String push(String action, String value) {
		return "{\"type\":\"OTA\",\"action\":\"" + action + "\"" + (value == null ? "" : ",\"value\":\"" + value + "\"")
				+ ",\"system_time\":\"2024-03-05 10:20:30\",\"effective_time\":\"1800000\"}";
	}

	/** The bundles of every parser that takes the push. */
	private static List<Bundle> parse(String json) throws OTACommandParseException {
		// A malformed push throws here, before any parser runs, and the exception propagates out
		// of parse.
		OTACommand command = new JsonOTAParseStrategy().getCommand(json, RuntimeEnvironment.getApplication());
		List<Bundle> out = new ArrayList<Bundle>();
		for (OTACommandParser parser : PARSERS) {
			// A null Bundle means this parser does not take the command.
			Bundle b = parser.getCommand(command);
			if (b != null) {
				out.add(b);
			}
		}
		return out;
	}

	private static Bundle only(String action, String value, Commands expected) throws OTACommandParseException {
		List<Bundle> bundles = parse(push(action, value));
		// The action and value go into the message, so a failure names the push that went wrong.
		assertEquals(action + " " + value, 1, bundles.size());
		assertEquals(action + " " + value, expected.ordinal(), bundles.get(0).getInt("commands_index"));
		return bundles.get(0);
	}

	@Test
	public void eachCommandComesOutOfOneParser() throws Exception {
		only("PLAY", "START", Commands.PLAY_BUZZER);
		// Lowercase action and value still give STOP_BUZZER, so matching here ignores case.
		only("play", "stop", Commands.STOP_BUZZER);
		only("HANGUP", null, Commands.HANG_UP_EMERGENCY_CALL);
		only("VOLUME_HIGH", null, Commands.VOLUME_HIGH);
		// VOLUME_MID with an arbitrary value, and the other volume and HANGUP pushes with no
		// value, are all taken: those parsers never look at the value.
		only("VOLUME_MID", "x", Commands.VOLUME_MID);
		only("VOLUME_LOW", null, Commands.VOLUME_LOW);
		only("GET", "STATUS", Commands.GET_SIGNAL);

		Bundle set = only("SET", "5", Commands.HEALTH_CHECK_TIME_CHANGE);
		// "5" comes out as the float 5 under health_check_interval, with the original text kept in
		// command_record.
		assertEquals(5f, set.getFloat("health_check_interval"), 0f);
		assertEquals("5", set.getString("command_record"));

		Bundle ccn = only("CCN", "23456789", Commands.CHANGE_CALL_CENTER_NUMBER);
		assertEquals("23456789", ccn.getString("change_ccn"));

		Bundle log = only("LOG_REQUEST", "2024-03-01|2024-03-04", Commands.LOG_REQUEST);
		assertEquals("2024-03-01", log.getString("startDt"));
		assertEquals("2024-03-04", log.getString("endDt"));
		assertEquals("2024-03-05 10:20:30", log.getString("otaDt"));
		// A single date with no bar is accepted and becomes startDt.
		assertEquals("2024-03-02", only("LOG_REQUEST", "2024-03-02", Commands.LOG_REQUEST).getString("startDt"));
	}

	@Test
	public void refusedValuesGiveNoCommand() throws Exception {
		// A fraction, a word, an unknown PLAY value, GET without STATUS, a bad or empty second
		// date, and MESSAGE are each refused by every parser.
		assertEquals(0, parse(push("SET", "1.5")).size());
		assertEquals(0, parse(push("SET", "often")).size());
		assertEquals(0, parse(push("PLAY", "LOUD")).size());
		assertEquals(0, parse(push("GET", "GPS")).size());
		assertEquals(0, parse(push("LOG_REQUEST", "2024-03-01|March")).size());
		assertEquals(0, parse(push("LOG_REQUEST", "2024-03-01|")).size());
		assertEquals(0, parse(push("MESSAGE", "hello")).size());
		// without a value
		assertEquals(0, parse(push("PLAY", null)).size());
		assertEquals(0, parse(push("GET", null)).size());
		assertEquals(0, parse(push("LOG_REQUEST", null)).size());
	}

	@Test
	public void malformedPushesAreParseErrors() {
		// In order: text that is not JSON, a type other than OTA, a push without system_time, and
		// one without action and value.
		String[] bad = { "not json", "{\"type\":\"GCM\",\"action\":\"PLAY\",\"value\":\"START\"}",
				"{\"type\":\"OTA\",\"action\":\"PLAY\",\"value\":\"START\",\"effective_time\":\"1\"}",
				"{\"type\":\"OTA\",\"system_time\":\"2024-03-05 10:20:30\",\"effective_time\":\"1\"}" };
		for (String json : bad) {
			try {
				new JsonOTAParseStrategy().getCommand(json, RuntimeEnvironment.getApplication());
				fail("parsed: " + json);
			} catch (OTACommandParseException expected) {
			}
		}
	}
}
