/*
 * Pins down three Ultilities helpers by their output. compareVersionNum is called as the OS
 * version check calls it, encodePostBody is placed inside the multipart frame the HTTP client
 * builds, and addCheckSumAndClosing adds its checksum suffix.
 */
package com.lorrofen.ecarelink.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Ultilities rules the diagnosis, the multipart uploads and the SMS body rest on. */
@RunWith(RobolectricTestRunner.class)
public class UltilitiesTest {

	/** OSVersionDiagnosis fails a phone only when compareVersionNum(release, "4.0.4", ".") is -1. */
	@Test
	public void compareVersionNum_asTheOsVersionDiagnosisCallsIt() {
		// 4.0.3 against 4.0.4 differs first in the third part, where 3 < 4, giving -1.
		assertEquals(-1, Ultilities.compareVersionNum("4.0.3", "4.0.4", "."));
		// "4" is read as 4.0.0, which is lower than 4.0.4.
		assertEquals(-1, Ultilities.compareVersionNum("4", "4.0.4", "."));
		assertEquals(0, Ultilities.compareVersionNum("4.0.4", "4.0.4", "."));
		// The extra trailing 0 equals a missing part, so the two are equal.
		assertEquals(0, Ultilities.compareVersionNum("4.0.4.0", "4.0.4", "."));
		// parts compare as numbers, missing parts count as 0, "." is no regex
		assertEquals(1, Ultilities.compareVersionNum("15", "4.0.4", "."));
		assertEquals(1, Ultilities.compareVersionNum("4.0.10", "4.0.4", "."));
		assertEquals(1, Ultilities.compareVersionNum("5", "4.0.4", "."));
		// a release with letters does not throw
		assertEquals(1, Ultilities.compareVersionNum("VanillaIceCream.1", "0.0.4", "."));
	}

	/** The body as HttpConnectionClient writes it with a file part: each field is a whole part. */
	@Test
	public void encodePostBody_givesWholePartsInHttpConnectionClientsFrame() {
		String boundary = "*****";
		Bundle params = new Bundle();
		params.putString("param", "{\"type\":\"LOG_RESPONSE\"}");
		params.putString("imei", "356938035643809");
		// encodePostBody's output sits between the opening delimiter and the file part. So it must
		// start with a part's headers, join its parts with delimiters and end without a CRLF of
		// its own.
		String body = "--" + boundary + "\r\n"
				+ Ultilities.encodePostBody(params, boundary) + "\r\n"
				+ "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\";filename=\"a.txt\"\r\n\r\nDATA"
				+ "\r\n--" + boundary + "--\r\n";

		// a multipart reader: parts lie between CRLF--boundary delimiters
		List<String> parts = new ArrayList<String>(Arrays.asList(
				("\r\n" + body).split("\r\n--" + java.util.regex.Pattern.quote(boundary))));
		// The split ran on CRLF--boundary, with Pattern.quote keeping the asterisks literal. A
		// CRLF was put before the body so the first delimiter matches too, which leaves an empty
		// first piece; the last piece is the closing "--" and CRLF.
		assertEquals("", parts.remove(0));
		assertEquals("--\r\n", parts.remove(parts.size() - 1));
		// Three parts: param, imei and the file.
		assertEquals(3, parts.size());
		// contains is used, so the check does not depend on the order in which the Bundle yields
		// the two fields.
		assertTrue(parts.contains("\r\nContent-Disposition: form-data; name=\"param\"\r\n\r\n{\"type\":\"LOG_RESPONSE\"}"));
		assertTrue(parts.contains("\r\nContent-Disposition: form-data; name=\"imei\"\r\n\r\n356938035643809"));
	}

	/** XOR of all chars in two upper-case hex digits, then the closing format ("%s%s#"). */
	@Test
	public void addCheckSumAndClosing_appendsTwoDigitUpperCaseXor() {
		// 'A' (0x41) XOR 'B' (0x42) is 0x03, written as "03". A lone 'J' gives its own code, 4A.
		// For "#P,1,2," the XOR steps are 0x23, 0x73, 0x5F, 0x6E, 0x42, 0x70 and finally 0x5C.
		assertEquals("AB03#", Ultilities.addCheckSumAndClosing(new StringBuffer("AB"), "%s%s#").toString());
		assertEquals("J4A#", Ultilities.addCheckSumAndClosing(new StringBuffer("J"), "%s%s#").toString());
		assertEquals("#P,1,2,5C#", Ultilities.addCheckSumAndClosing(new StringBuffer("#P,1,2,"), "%s%s#").toString());
		// An empty buffer XORs to 0 and still gets two digits.
		assertEquals("00#", Ultilities.addCheckSumAndClosing(new StringBuffer(), "%s%s#").toString());
	}
}
