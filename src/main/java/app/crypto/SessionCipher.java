package app.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OCRA challenge-response (RFC 6287) for the suites the app uses, such as
 * "OCRA-1:HOTP-SHA1-6:QN06-T1M" and "OCRA-1:HOTP-SHA1-6:QA64-T1M".
 */
public class SessionCipher {

	/**
	 * Modulus per digit count; a suite asking for more than 8 digits is outside this table.
	 */
	private static final int[] POWERS_OF_TEN = {
			1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
	};

	/**
	 * The current T1M time step (whole minutes since the epoch), as a hex string.
	 */
	public String currentTimeStep() {
		long minutes = System.currentTimeMillis() / 60000L;
		return Long.toHexString(minutes);
	}

	/**
	 * Computes the OCRA response.
	 *
	 * @param suite     the OCRA suite, e.g. "OCRA-1:HOTP-SHA1-6:QN06-T1M"
	 * @param keyB64    the HMAC key, Base64
	 * @param question  the challenge: decimal digits for QN, text for QA, hex for QH
	 * @param timeStep  the time step as a hex string (currentTimeStep), used when the suite has T
	 * @return the response digits, or null when the suite or input cannot be used
	 */
	public String computeResponse(String suite, String keyB64, String question, String timeStep) {
		String[] parts = suite.split(":");
		if (parts.length != 3) {
			return null;
		}
		String[] function = parts[1].split("-");
		if (function.length != 3 || !function[0].equals("HOTP")) {
			return null;
		}
		String algorithm = "Hmac" + function[1];
		// e.g. "HOTP-SHA1-6" gives HmacSHA1 and 6 digits.
		int digits = Integer.parseInt(function[2]);

		byte[] suiteBytes = suite.getBytes();
		byte[] questionBytes = new byte[0];
		byte[] timeBytes = new byte[0];
		// Only Q and T inputs are handled; a counter, password or session input returns null.
		for (String input : parts[2].split("-")) {
			char type = input.charAt(0);
			if (type == 'Q') {
				questionBytes = encodeQuestion(input.charAt(1), question);
				if (questionBytes == null) {
					return null;
				}
			} else if (type == 'T') {
				// The step as 8 bytes big-endian, e.g. 0x1A2B becomes 00 00 00 00 00 00 1A 2B.
				timeBytes = new byte[8];
				long step = new BigInteger(timeStep, 16).longValue();
				for (int i = 7; i >= 0; i--) {
					timeBytes[i] = (byte) step;
					step >>>= 8;
				}
			} else {
				return null;
			}
		}

		// Message: suite bytes, one 0x00 separator, the 128-byte question, then the 8 time bytes
		// when present.
		byte[] msg = new byte[suiteBytes.length + 1 + questionBytes.length + timeBytes.length];
		System.arraycopy(suiteBytes, 0, msg, 0, suiteBytes.length);
		msg[suiteBytes.length] = 0;
		System.arraycopy(questionBytes, 0, msg, suiteBytes.length + 1, questionBytes.length);
		System.arraycopy(timeBytes, 0, msg, suiteBytes.length + 1 + questionBytes.length, timeBytes.length);

		byte[] hash;
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(Base64.decode(keyB64, Base64.DEFAULT), "RAW"));
			hash = mac.doFinal(msg);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		// The low nibble picks 4 bytes and the top bit is cleared; e.g. 1357872921 with 6 digits
		// gives 872921.
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		String result = Integer.toString(binary % POWERS_OF_TEN[digits]);
		// Left-pads with zeros, e.g. 4321 becomes "004321".
		while (result.length() < digits) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * The question as 128 bytes, left-aligned and zero-padded: QN is the decimal number in hex,
	 * QA the text's bytes, QH the hex digits.
	 */
	private static byte[] encodeQuestion(char format, String question) {
		byte[] out = new byte[128];
		byte[] raw;
		if (format == 'A') {
			raw = question.getBytes();
		} else {
			// e.g. QN "123456" is hex 1e240; odd, so a 0 is appended, giving bytes 1E 24 00.
			String hex = format == 'N' ? new BigInteger(question, 10).toString(16) : question;
			if (hex.length() % 2 != 0) {
				hex = hex + "0";
			}
			raw = new byte[hex.length() / 2];
			for (int i = 0; i < raw.length; i++) {
				raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}
		// A question over 128 bytes makes the response null.
		if (raw.length > out.length) {
			return null;
		}
		System.arraycopy(raw, 0, out, 0, raw.length);
		return out;
	}
}
