/*
 * Holds a device-bound one-time-password key record and produces codes from it. loadFromFile reads
 * a fixed 134-byte record, from the private file or else the bundled raw resource, into the byte
 * fields. It then calls loadVerifiedKey, which checks a per-device key against a value derived
 * from the ANDROID_ID kept under "checkId" and sets status; serialNumber is taken from that key.
 * activate and resetKey delete the private file, reload from the resource, derive activeKey from
 * seedKey with OtpCalculator.hmacSha1, and write the record back. The generate methods fill
 * otpWindow, and they need a prior load because activeKey and serialNumber start null.
 */
package com.miterio.motp.pro;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.core.Base64Codec;
import app.core.Digests;
import app.otp.sync.OtpTicker;
import app.crypto.CipherManager;
import app.crypto.OtpCalculator;
import app.crypto.SessionCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public class MotpGenerator {
	public static String USER_NAME_FILE = "UFNAME";
	public static String NEW_FILE_NAME = "motp_new";

	private Context context = null;
	private byte[] keyHeader = null;
	private byte[] keyPart1 = null;
	private byte[] keyPart2 = null;
	private byte[] identityProof = null;
	private byte[] protectedKey = null;
	private byte[] sharedSecret = null;
	private byte[] seedKey = null;
	private byte[] activeKey = null;
	private byte[] otpMessage = null;
	private byte[] counterData = null;
	private byte[] verifiedKey = null;
	private byte[] serialNumber = null;
	/**
	 * Holds three codes from the last generate call, one per counter offset; index 0 is returned,
	 * index 1 is read by getLastOtp.
	 */
	private String[] otpWindow = new String[3];
	private String deviceSerial = "";
	private CipherManager cipher = null;
	/**
	 * Set by loadVerifiedKey: 0 when the key matched, 1 on mismatch, 2 when no ANDROID_ID was
	 * available.
	 */
	private int status = 0;

	private long timeValue;

	public MotpGenerator(Context context) throws IOException {
		this.context = context;
		cipher = new CipherManager(context);
	}

	// Takes the first 10 digest bytes and replaces the low nibble of the last byte with a check digit.
	private byte[] buildKeyBytes(String identity) {
		byte[] keyBytes = new byte[10];
		byte[] digest = Digests.sha1(identity.getBytes());
		System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
		// The last 10 hex characters are bytes 5 to 9; the loop skips the final nibble, which is
		// the one being replaced. If the weighted sum is 37, then 37 % 16 = 5 and the check nibble
		// is (16 - 5) % 16 = 11 (B).
		char[] nibbles = toHex(keyBytes).substring(keyBytes.length).toCharArray();

		long parity = 0;
		for (int i = 0; i < nibbles.length - 1; i++) {
			long value;
			if (i % 2 == 0) {
				value = hexDigitValue(nibbles[i]) * 2;
			} else {
				value = hexDigitValue(nibbles[i]);
			}
			if (value > 15) {
				value -= 15;
			}
			parity += value;
		}

		long high = (keyBytes[9] & 0xF0);
		keyBytes[9] = (byte) (((16 - parity % 16) % 16 & 0x0F) | high);
		return keyBytes;
	}

	private String toHex(byte[] value) {
		if (value == null)
			return null;
		StringBuilder hex = new StringBuilder(value.length * 2);
		for (byte b : value) {
			hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
			hex.append("0123456789ABCDEF".charAt(b & 0x0F));
		}
		return hex.toString();
	}

	private byte[] loadVerifiedKey() {
		status = 0;
		byte[] expectedCheck = getOrCreateCheckId();
		if (expectedCheck == null) {
			status = 2;
			return new byte[10];
		}

		byte[] storedKey = null;
		try {
			InputStream stream = context.openFileInput(USER_NAME_FILE);
			byte[] encrypted = new byte[stream.available()];
			stream.read(encrypted);
			stream.close();
			storedKey = cipher.decryptBytes(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				imei = manager.getDeviceId();
			} catch (SecurityException ignored) {
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String androidId = prefs.getString("checkId", null);

		// If a decrypted key exists, it is checked against the IMEI when readable, or else against
		// the check value from "checkId". Without a stored key, one is built from "checkId". On
		// mismatch the key is still returned, with status 1.
		if (storedKey != null && storedKey.length != 0) {
			boolean matches = imei != null
					? Arrays.equals(storedKey, buildKeyBytes(imei))
					: Arrays.equals(buildKeyBytes(androidId), expectedCheck);
			if (matches) {
				return storedKey;
			}
		} else {
			storedKey = buildKeyBytes(androidId);
			if (Arrays.equals(storedKey, expectedCheck)) {
				return storedKey;
			}
		}

		status = 1;
		return storedKey;
	}

	private byte[] getOrCreateCheckId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String checkId = prefs.getString("checkId", null);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (checkId == null) {
			prefs.edit().putString("checkId", androidId).apply();
			checkId = androidId;
		}
		return checkId == null ? null : buildKeyBytes(checkId);
	}

	// Reads the 134-byte key record from the private file, falling back to the bundled resource.
	private void loadFromFile() throws IOException {
		InputStream stream;
		try {
			stream = context.openFileInput(NEW_FILE_NAME);
		} catch (Exception e) {
			stream = context.getResources().openRawResource(R.raw.motp);
		}

		stream.available();
		byte[] data = new byte[134];
		try {
			// A file of any length other than 134 bytes is rejected with an IOException.
			if (stream.available() != 134)
				throw new IOException();

			if (stream.read(data) != 134) {
				throw new IOException();
			}
		} finally {
			stream.close();
		}

		// Record layout by offset: header 0-3, part1 4-7, part2 8-23, identityProof 24-47,
		// protectedKey 48-49, sharedSecret 50-85, seed 86-105, message slot 106-125, counter
		// 126-133.
		keyHeader = new byte[4];
		System.arraycopy(data, 0, keyHeader, 0, keyHeader.length);
		int offset = keyHeader.length;

		keyPart1 = new byte[4];
		System.arraycopy(data, offset, keyPart1, 0, keyPart1.length);
		offset += keyPart1.length;

		keyPart2 = new byte[16];
		System.arraycopy(data, offset, keyPart2, 0, keyPart2.length);
		offset += keyPart2.length;

		identityProof = new byte[24];
		System.arraycopy(data, offset, identityProof, 0, identityProof.length);
		offset += identityProof.length;

		protectedKey = new byte[2];
		System.arraycopy(data, offset, protectedKey, 0, protectedKey.length);
		offset += protectedKey.length;

		sharedSecret = new byte[36];
		System.arraycopy(data, offset, sharedSecret, 0, sharedSecret.length);
		offset += sharedSecret.length;

		seedKey = new byte[20];
		activeKey = new byte[20];
		System.arraycopy(data, offset, seedKey, 0, seedKey.length);
		System.arraycopy(seedKey, 0, activeKey, 0, activeKey.length);
		offset += seedKey.length;

		// The stored slot is skipped; otpMessage always starts zeroed.
		otpMessage = new byte[20];
		offset += otpMessage.length;

		counterData = new byte[8];
		System.arraycopy(data, offset, counterData, 0, counterData.length);
		offset += counterData.length;

		verifiedKey = loadVerifiedKey();
		serialNumber = new byte[5];
		// These are the bytes whose hex buildKeyBytes checksums, so the serial's last nibble is
		// the check digit; with status 2 the key is all zeros and the serial is "0000000000".
		System.arraycopy(verifiedKey, 5, serialNumber, 0, serialNumber.length);
	}

	private void saveToFile() {
		// MODE_PRIVATE overwrites the file. The write order must match the
		// read order in loadFromFile.
		try (OutputStream stream = context.openFileOutput(NEW_FILE_NAME, Context.MODE_PRIVATE)) {
			stream.write(keyHeader);
			stream.write(keyPart1);
			stream.write(keyPart2);
			stream.write(identityProof);
			stream.write(protectedKey);
			stream.write(sharedSecret);
			// activeKey goes into the slot that loadFromFile reads as seedKey, so after a save a
			// reload starts with the derived key as both seedKey and activeKey.
			stream.write(activeKey);
			stream.write(otpMessage);
			stream.write(counterData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Validates the code with a Luhn-style checksum; on success the key is derived from it and saved.
	public long activate(String code) {
		// Returns -1 for a null code or one that is not 8 or 10 characters long; otherwise it
		// returns the weighted digit sum.
		if (code == null || (code.length() != 8 && code.length() != 10)) {
			return -1;
		}

		char[] digits = code.toCharArray();
		long parity = 0;
		for (int i = 0; i < digits.length; i++) {
			long value;
			// Digits at even indexes are doubled and reduced by 9 when over 9. For "18000000": 1*2
			// = 2, plus 8, gives 10, and 10 % 10 == 0 passes.
			if (i % 2 == 0) {
				value = hexDigitValue(digits[i]) * 2;
			} else {
				value = hexDigitValue(digits[i]);
			}
			if (value > 9) {
				value -= 9;
			}
			parity += value;
		}

		if (parity % 10 == 0) {
			// Deleting the private file makes loadFromFile fall back to the bundled resource, so
			// the derivation always starts from the resource seed.
			context.deleteFile(NEW_FILE_NAME);
			try {
				loadFromFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			activeKey = OtpCalculator.hmacSha1(seedKey, code.getBytes());
			saveToFile();
		}
		return parity;
	}

	private void updateCounterBytes(String hexValue) {
		// Expects at least 16 hex characters and fills the 8 bytes big-endian; "000000000000001a"
		// leaves only the last byte as 0x1A.
		for (int i = 0; i < counterData.length; i++) {
			int start = i * 2;
			counterData[i] = (byte) Integer.parseInt(hexValue.substring(start, start + 2), 16);
		}
	}

	public String getFormattedSerial(boolean withDash) {
		String hex = toHex(serialNumber);
		if (withDash) {
			// Splits the 10 hex characters five and five, as in "01234-56789".
			return hex.substring(0, 5) + "-" + hex.substring(5, 10);
		}
		return hex;
	}

	public int getStatus() {
		return status;
	}

	public String getSerialNumber() {
		// Reloads the record on each call, which also refreshes status.
		try {
			loadFromFile();
			String hex = toHex(serialNumber);
			return hex.substring(0, 5) + "-" + hex.substring(5, 10);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String generateHotp(long counter, int digitOption, OtpTicker.CodeCallback callback) {
		// The counter is cut to an int. Integer.toHexString gives at most 8 characters, so the
		// padding to 16 leaves the top four counter bytes zero; 26 becomes "000000000000001a".
		int baseCounter = (int) counter;
		int[] offsets = {0, 1, -5000000};

		for (int i = 0; i < 3; i++) {
			int current = baseCounter + offsets[i];
			String hex = Integer.toHexString(current);
			hex = "0000000000000000".substring(hex.length()) + hex;
			// Each pass overwrites counterData, so after the loop it holds the counter of the
			// third offset.
			updateCounterBytes(hex);
			otpWindow[i] = OtpCalculator.generateOtp(activeKey, serialNumber, counterData, -1, 6, digitOption);
		}

		if (callback != null) {
			callback.onResult(otpWindow[0]);
		}

		return otpWindow[0];
	}

	public String generateTotp(Date date, int adjSec, int digitOption) {
		int[] offsets = {0, 1, -5000000};
		timeValue = date.getTime();
		timeValue = timeValue / 1000;
		timeValue = timeValue + adjSec;
		// The cast comes before the division, and the step is then rounded down to an even number,
		// so the code changes every 60 seconds: 1,000,000,000 s gives 33,333,333, which becomes
		// 33,333,332.
		int counter = (int) timeValue / 30;
		counter = counter - (counter % 2);

		for (int i = 0; i < 3; i++) {
			int current = counter + offsets[i];
			String hex = Integer.toHexString(current);
			hex = "0000000000000000".substring(hex.length()) + hex;
			updateCounterBytes(hex);
			otpWindow[i] = OtpCalculator.generateOtp(activeKey, serialNumber, counterData, -1, 6, digitOption);
		}

		return otpWindow[0];
	}

	public String generateChallengeHotp(String challengeB64, String shared, long counter, int digitOption, OtpTicker.CodeCallback callback) {
		// Same counter handling as generateHotp, but the decoded challenge and shared values
		// replace activeKey and serialNumber as the OTP inputs.
		byte[] challengeBytes = Base64Codec.decode(challengeB64);
		byte[] sharedBytes = Base64Codec.decode(shared);
		int baseCounter = (int) counter;
		int[] offsets = {0, 1, -5000000};

		for (int i = 0; i < 3; i++) {
			int current = baseCounter + offsets[i];
			String hex = Integer.toHexString(current);
			hex = "0000000000000000".substring(hex.length()) + hex;
			updateCounterBytes(hex);
			otpWindow[i] = OtpCalculator.generateOtp(challengeBytes, sharedBytes, counterData, -1, 6, digitOption);
		}

		if (callback != null) {
			callback.onResult(otpWindow[0]);
		}

		return otpWindow[0];
	}

	/**
	 * Time variant of generateChallengeHotp, using the even 30-second step from generateTotp.
	 */
	public String generateChallengeTotp(String challengeB64, String shared, Date date, int adjSec, int digitOption) {
		byte[] challengeBytes = Base64Codec.decode(challengeB64);
		byte[] sharedBytes = Base64Codec.decode(shared);
		int[] offsets = {0, 1, -5000000};

		timeValue = date.getTime();
		timeValue = timeValue / 1000;
		timeValue = timeValue + adjSec;
		int counter = (int) timeValue / 30;
		counter = counter - (counter % 2);

		for (int i = 0; i < 3; i++) {
			int current = counter + offsets[i];
			String hex = Integer.toHexString(current);
			hex = "0000000000000000".substring(hex.length()) + hex;
			updateCounterBytes(hex);
			otpWindow[i] = OtpCalculator.generateOtp(challengeBytes, sharedBytes, counterData, -1, 6, digitOption);
		}

		return otpWindow[0];
	}

	public String getLastOtp() {
		return otpWindow[1];
	}

	public String ocraResponse(String suite, String question) {
		SessionCipher sessionCipher = new SessionCipher();
		String timeStep = sessionCipher.currentTimeStep();
		// The key passed on is the 20-byte activeKey followed by the 5-byte serialNumber, 25 bytes
		// in all, Base64-encoded.
		byte[] combined = new byte[activeKey.length + serialNumber.length];
		System.arraycopy(activeKey, 0, combined, 0, activeKey.length);
		System.arraycopy(serialNumber, 0, combined, activeKey.length, serialNumber.length);
		String keyB64 = Base64Codec.encode(combined);
		return sessionCipher.computeResponse(suite, keyB64, question, timeStep);
	}

	public String ocraResponseWithKeys(String key1, String key2, String suite, String question) {
		SessionCipher sessionCipher = new SessionCipher();
		String timeStep = sessionCipher.currentTimeStep();
		byte[] part1 = Base64Codec.decode(key1);
		byte[] part2 = Base64Codec.decode(key2);
		byte[] combined = new byte[part1.length + part2.length];
		System.arraycopy(part1, 0, combined, 0, part1.length);
		System.arraycopy(part2, 0, combined, part1.length, part2.length);
		String keyB64 = Base64Codec.encode(combined);
		return sessionCipher.computeResponse(suite, keyB64, question, timeStep);
	}

	/**
	 * Returns the field array itself, so changes made by the caller affect later codes.
	 */
	public byte[] getKey() {
		return activeKey;
	}

	public String getDeviceSerial() {
		byte[] digest = Digests.sha1(activeKey);
		byte[] input = new byte[5];
		// The last four digest bytes go after a zero leading byte so BigInteger stays
		// non-negative. Bytes 00 0A 1B 2C 3D give "A1B2C3D", which is padded and cut to
		// "0A1B2C3D".
		System.arraycopy(digest, digest.length - 4, input, 1, 4);
		String hash = new BigInteger(input).toString(16).toUpperCase();
		deviceSerial = "0000000000" + hash;
		deviceSerial = deviceSerial.substring(deviceSerial.length() - 8);
		return deviceSerial;
	}

	/**
	 * Adjusted seconds from the last time-based call; 0 if none was made.
	 */
	public int getTimeSeconds() {
		return (int) timeValue;
	}

	public String extractPin(String value) {
		// Returns digest bytes 5 to 9 as 10 uppercase hex characters, the same bytes buildKeyBytes
		// uses before it replaces the check nibble.
		byte[] digest = Digests.sha1(value.getBytes());
		byte[] pin = null;
		try {
			pin = new byte[5];
			System.arraycopy(digest, 5, pin, 0, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toHex(pin);
	}

	/**
	 * Non-hex characters give -1, which callers still add into their checksums.
	 */
	long hexDigitValue(char key) {
		if (key >= '0' && key <= '9') {
			return key - '0';
		} else if (key >= 'A' && key <= 'F') {
			return key - 'A' + 10;
		} else if (key >= 'a' && key <= 'f') {
			return key - 'a' + 10;
		} else {
			return -1;
		}
	}

	public void reload() {
		try {
			loadFromFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same derivation as activate but without the checksum test; a null value throws on getBytes.
	 */
	public void resetKey(String value) {
		context.deleteFile(NEW_FILE_NAME);
		try {
			loadFromFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		activeKey = OtpCalculator.hmacSha1(seedKey, value.getBytes());
		saveToFile();
	}
}
