/*
 * Keeps an app-wide AES-128 key in the private file KEYOBJ, hidden among random filler bytes and
 * optionally encrypted under a PIN, and uses it to encrypt and decrypt data such as the file
 * PWFILE. The constructor loads or creates that key. When a PIN hash is stored and
 * MOTPActivity.currentPin is set, it then runs checkPin, which on a match unwraps encKey in place
 * through decryptEncKey. encryptBytes and decryptBytes first strip the filler with compressKey,
 * while setPin and removePin rewrite KEYOBJ and the stored PIN hash. encryptAesCbc and
 * decryptAesCbc read the static prefs through loadIv, so an instance must have been constructed
 * before they run.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.core.Base64Codec;

import com.miterio.controller.MOTPActivity;
import com.miterio.motp.pro.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherManager {

	private Context	context = null;
	/**
	 * Holds the key as read from KEYOBJ. When generated, it is 64 to 128 bytes with the 16 real
	 * key bytes at the positions from makeIndexPattern. While a PIN is set and not yet checked, it
	 * holds that array AES-CBC-encrypted under the PIN's SHA-256 digest.
	 */
	private byte[]  encKey;
	private String  fileName = "PWFILE";

	/**
	 * Shared by every instance and reassigned by each constructor; loadIv and createAndStoreIv
	 * read it.
	 */
	private static SharedPreferences prefs;

	/**
	 * Fixed 16-byte IV that loadIv falls back to when a PIN hash is stored but no IV has been
	 * saved.
	 */
	private static byte[] zeroIv = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 ,0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

	/**
	 * 選択対象を保存する
	 * @param context　アプリケーションコンテキスト
	 * @param choiceTarget 選択対象
	 */
	public static void saveChoiceTarget(Context context,int choiceTarget) {
		// Writes to the default preferences under the key named by the choice_target string
		// resource, the same key getChoiceTarget and setChoiceTarget use; apply() saves
		// asynchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(context.getString(R.string.choice_target), choiceTarget);
		editor.apply();
	}

	public CipherManager(Context context) {
		this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
		log("by " + this.context.getClass().getSimpleName());

		try {
			try {
				// 初回実行時に暗号鍵を生成する
				log("load file...");
				// A missing KEYOBJ is the only case that creates a new key; any other IOException
				// is recorded and leaves encKey null, so later encrypt calls throw and decrypt
				// calls return null.
				FileInputStream fin = context.openFileInput("KEYOBJ");
				// available() is taken as the whole file length, so the file is read with one read
				// call.
				encKey = new byte[fin.available()];
				fin.read(encKey);
				fin.close();
			} catch (java.io.FileNotFoundException fe) {
				log("no file, generate a.");
				SecretKey key;
				try {
					KeyGenerator keyGen = KeyGenerator.getInstance("AES");
					keyGen.init(128);
					key = keyGen.generateKey();

					FileOutputStream fout = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
					// x is the stored length, 64 to 128 inclusive, chosen at random, so the file
					// size varies from key to key.
					int x = randomInRange(64, 128, new SecureRandom());
					this.encKey = spreadKey(key.getEncoded(), x);
					fout.write(this.encKey);
					fout.flush();
					fout.close();
				} catch (NoSuchAlgorithmException e) {
					// Should never occur.
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		//PIN設定時の初回復号
		if(isPinEnabled()){
			// The PIN comes from a static field; when it is null, encKey stays in its
			// PIN-encrypted form until checkPin is called with the right PIN.
			String pin = MOTPActivity.currentPin;
			if(pin != null){
				checkPin(pin);
			}
		}
	}

	private void log(String message) {
		FirebaseCrashlytics.getInstance().log("CipherManager: " + message);
	}

	/**
	 * Returns 16 positions spaced keyLength/16 apart from 0; for keyLength 100 the step is 6,
	 * giving 0, 6, ..., 90. Values are bytes, so keyLength must stay below 144 so that 15 steps of
	 * at most 8 stay under 128.
	 */
	private byte[] makeIndexPattern(int keyBits, int keyLength) {
		byte[] result = new byte[keyBits / 8];
		byte b = (byte) (keyLength / result.length);
		byte counter = 0;
		for (int i = 0; i < result.length; i++) {
			result[i] = counter;
			counter += b;
		}
		return result;
	}

	/**
	 * Builds a keyLength array holding key[j] at pattern[j] and random bytes everywhere else; with
	 * keyLength 64 the key bytes sit at 0, 4, 8, ..., 60, and compressKey reads them back with the
	 * same pattern.
	 */
	private byte[] spreadKey(byte[] key, int keyLength) {
		byte[] result = new byte[keyLength];
		byte[] pattern = makeIndexPattern(128, keyLength);
		SecureRandom random = new SecureRandom();
		int j = 0;
		for (int i = 0; i < result.length; i++) {
			if (i == pattern[j]) {
				result[i] = key[j];
				// j stops at the last pattern entry, so after the sixteenth key byte no later
				// index matches and the rest is filler.
				if (j < pattern.length - 1) {
					j++;
				}
			} else {
				result[i] = (byte) random.nextInt();
			}
		}
		return result;
	}

	/**
	 * Scales nextDouble into the long range end - start + 1, so 64 to 128 gives 65 possible
	 * values, 64 through 128.
	 */
	private int randomInRange(int start, int end, SecureRandom random) {
		if (start > end) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		long range = (long) end - (long) start + 1;
		long fraction = (long) (range * random.nextDouble());
		int randomNumber = (int) (fraction + start);
		// Guards against rounding pushing the result past end.
		if (randomNumber < start || randomNumber > end) {
			randomNumber = end;
		}
		return randomNumber;
	}

	/**
	 * Reverses spreadKey: it recomputes the pattern from key.length alone and copies
	 * key[pattern[j]] into result[j]; for a 64-byte input it takes indexes 0, 4, ..., 60, so the
	 * spread length never needs storing.
	 */
	private byte[] compressKey(byte[] key) {
		byte[] result = new byte[128 / 8];
		byte[] pattern = makeIndexPattern(128, key.length);
		int j = 0;
		for (int i = 0; i < key.length; i++) {
			if (i == pattern[j]) {
				result[j] = key[i];
				if (j < pattern.length - 1) {
					j++;
				} else {
					// Stops once the sixteenth byte is copied; the remaining filler is ignored.
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when decryptBytes fails, which readStoredPassword uses to fall back to the raw
	 * bytes.
	 */
	public String decryptString(byte[] input) throws UnsupportedEncodingException {
		byte[] b = decryptBytes(input);
		return b == null ? null : new String(b, "utf-8");
	}

	/**
	 * Every failure, including a still PIN-encrypted key or bad padding, is recorded and turned
	 * into null instead of thrown.
	 */
	public byte[] decryptBytes(byte[] input) {
		try {
			byte[] key = this.encKey;
			// Only a spread key longer than 16 bytes is compressed; a 16-byte array is used as the
			// key directly.
			if (key.length > 128 / 8) {
				key = compressKey(key);
			}
			return runCipher(key, input, Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", "AES");
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return null;
	}

	public byte[] encryptString(String input) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] b = input.getBytes("utf-8");
		return encryptBytes(b);
	}

	public byte[] encryptBytes(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] key = this.encKey;
		// Must match decryptBytes in compression and transformation so that data from one reads
		// back with the other.
		if (key.length > 128 / 8) {
			key = compressKey(key);
		}
		return runCipher(key, input, Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", "AES");
	}

	/**
	 * CBC with a caller-supplied IV, unlike runCipher, which picks its IV through loadIv.
	 */
	private static byte[] cryptCbc(byte[] keyBytes, byte[] ivBytes, byte[] buf, int mode, String keyType)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keyspec = new SecretKeySpec(keyBytes, keyType);
		IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
		cipher.init(mode, keyspec, ivspec);
		byte[] out = cipher.doFinal(buf);
		return out;
	}

	public static byte[] encryptAesCbc(byte[] keyBytes, byte[] buf)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The IV comes from loadIv, so decryptAesCbc only reverses this when both calls get the
		// same stored IV or the same fallback.
		return runCipher(keyBytes, buf, Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", "AES");
	}

	public static byte[] decryptAesCbc(byte[] keyBytes, byte[] buf)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		return runCipher(keyBytes, buf, Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", "AES");
	}

	private static byte[] runCipher(byte[] keyBytes, byte[] buf, int mode, String alg, String keyType)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(alg);
		SecretKeySpec keyspec = new SecretKeySpec(keyBytes, keyType);
		// Only this exact transformation string gets an IV; any other is initialised with the key
		// alone.
		if (alg.equals("AES/CBC/PKCS5Padding")) {
			IvParameterSpec ivspec = loadIv(zeroIv);
			cipher.init(mode, keyspec, ivspec); // AES CBC
		} else {
			cipher.init(mode, keyspec);
		}
		byte[] out = cipher.doFinal(buf);
		return out;
	}

	/**
	 * Joins the first 16 bytes of pushKey with the first 16 of the SHA-1 digest of pushId (default
	 * charset) into 32 bytes. A pushKey shorter than 16 bytes throws
	 * ArrayIndexOutOfBoundsException, and null is returned only if SHA-1 is unavailable.
	 */
	public static byte[] deriveKeyBlock(byte[] pushKey, String pushId) {
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
			byte[] pushIdHash = sha1Digest.digest(pushId.getBytes());
			byte[] offsetKey = new byte[32];
			System.arraycopy(pushKey, 0, offsetKey, 0, 16);
			System.arraycopy(pushIdHash, 0, offsetKey, 16, 16);
			return offsetKey;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return null;
	}

	/**
	 * Same layout as deriveKeyBlock: SHA-1 of pin, then SHA-1 of pwKey, 16 bytes each; digest()
	 * resets the MessageDigest, so the second hash does not include the pin.
	 */
	public static byte[] deriveKeyMaterial(byte[] pin, String pwKey) {
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
			byte[] pinHash = sha1Digest.digest(pin);
			byte[] pwKeyHash = sha1Digest.digest(pwKey.getBytes());
			byte[] keyMaterial = new byte[32];
			System.arraycopy(pinHash, 0, keyMaterial, 0, 16);
			System.arraycopy(pwKeyHash, 0, keyMaterial, 16, 16);
			return keyMaterial;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return null;
	}

	/**
	 * A Base64 IV saved under CIPHER_MANAGER_IV wins, and an empty string counts as none. Without
	 * one, zeroIv is used if a PIN hash is stored; otherwise a new IV is created and saved.
	 */
	private static IvParameterSpec loadIv(byte[] defaultIv) {
		String storedIv = prefs.getString("CIPHER_MANAGER_IV", null);
		String pin = prefs.getString(PinPrefKeys.pinKey, null);
		if (storedIv != null && !storedIv.equals("")) {
			byte[] ivb = Base64Codec.decode(storedIv);
			return new IvParameterSpec(ivb);
		} else {
			if (pin != null) {
				return new IvParameterSpec(defaultIv);
			} else {
				return createAndStoreIv();
			}
		}
	}

	private static IvParameterSpec createAndStoreIv() {
		SecureRandom random = new SecureRandom();
		// setSeed adds to the generator's own seed rather than replacing it.
		random.setSeed(random.generateSeed(16));
		byte[] iv = new byte[16];
		random.nextBytes(iv);

		// apply() writes to disk asynchronously, but the in-memory preferences hold the IV at
		// once, so a decrypt in the same process finds it.
		prefs.edit().putString("CIPHER_MANAGER_IV", Base64Codec.encode(iv)).apply();
		return new IvParameterSpec(iv);
	}

	public static String decryptToString(byte[] pwKey, byte[] ivBytes, byte[] buf) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Decrypts with the caller's key and IV and decodes the plaintext as UTF-8.
		return new String(cryptCbc(pwKey, ivBytes, buf, Cipher.DECRYPT_MODE, "AES"), "UTF-8");
	}

	public static String encryptToBase64(byte[] pwKey, byte[] ivBytes, byte[] buf) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Encodes as URL-safe Base64 without line breaks, the same encoding as the stored PIN
		// hash.
		return Base64.encodeToString(cryptCbc(pwKey, ivBytes, buf, Cipher.ENCRYPT_MODE, "AES"), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * Hashes the PIN with SHA-512, encodes it as URL-safe Base64 without wrapping and compares it
	 * with the stored hash; a null or empty PIN or an absent hash returns false without touching
	 * encKey.
	 */
	public boolean checkPin(String pin) {
		System.out.println("checkPin");
		if (pin != null && !pin.isEmpty()) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-512");
				byte[] b1 = md.digest(pin.getBytes());
				String pw = Base64.encodeToString(b1, Base64.NO_WRAP | Base64.URL_SAFE);
				String pinkey = prefs.getString(PinPrefKeys.pinKey, null);
				if (pinkey == null)
					return false;
				if (pw.equals(pinkey)) {
					System.out.println("Check OK");
					decryptEncKey(pin);
					return true;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		return false;
	}

	/**
	 * Replaces encKey with its AES-CBC decryption under the 32-byte SHA-256 digest of pin, so it
	 * expects encKey still to hold the blob written by setPin; on any failure encKey is left
	 * unchanged.
	 */
	public void decryptEncKey(String pin) {
		if (this.encKey == null || !isPinEnabled()) {
			log("No action");
			return;
		}
		try {
			byte[] b = MessageDigest.getInstance("SHA-256").digest(pin.getBytes());
			this.encKey = decryptAesCbc(b, this.encKey);
			log("decryptEncKey success");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public boolean isPinEnabled() {
		String pinkey = prefs.getString(PinPrefKeys.pinKey, null);
		// Any stored value, even an empty string, counts as a PIN being set.
		if (pinkey == null)
			return false;
		log("enable PIN");
		return true;
	}

	/**
	 * 選択をアプリケーションから呼び出す
	 * @return choiceTarget 選択対象
	 */
	public int getChoiceTarget() {
		// Returns 0 when nothing has been saved.
		int choiceTarget = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.choice_target), 0);
		return choiceTarget;
	}

	/**
	 * Reads PWFILE whole and decrypts it; if decryption gives null the bytes are returned as UTF-8
	 * text, and a missing file or any other error yields the string "0".
	 */
	public String readStoredPassword() {
		try (FileInputStream fin = context.openFileInput(fileName)) {
			byte[] buf = new byte[fin.available()];
			fin.read(buf);
			String res = decryptString(buf);
			if (res == null) {
				res = new String(buf, "utf-8");
			}
			return res;
		} catch (java.io.FileNotFoundException fe) {
			fe.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(fe);
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return "0";
	}

	/**
	 * Writes encKey as it stands back to KEYOBJ and deletes the PIN hash, so encKey must already
	 * hold the plain spread key, as a successful checkPin or setPin leaves it.
	 */
	public void removePin() {
        System.out.println("removePin");
        try {
            FileOutputStream fout = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
            fout.write(this.encKey);
            fout.close();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PinPrefKeys.pinKey);
            // commit() saves synchronously, so the hash is gone before the method returns.
            editor.commit();
        } catch (java.io.FileNotFoundException fe) {
            fe.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(fe);
        } catch (java.io.IOException e) {
            e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

	/**
	 * Wraps encKey with AES-CBC under the SHA-256 digest of pin and writes that to KEYOBJ, leaving
	 * encKey unwrapped in memory. It returns 0 on success and -1 after any recorded failure,
	 * including a null pin.
	 */
	public int setPin(String pin) {
		System.out.println("setPIN");
		try {
			byte[] b = MessageDigest.getInstance("SHA-256").digest(pin.getBytes());
			// Runs before the PIN hash is stored, so loadIv still sees no PIN and creates and
			// saves an IV if none exists, which later decryption then finds.
			byte[] encBuff = encryptAesCbc(b, this.encKey);

			FileOutputStream fout = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
			fout.write(encBuff);
			fout.close();

			MessageDigest md = MessageDigest.getInstance("SHA-512");
			byte[] b1 = md.digest(pin.getBytes());
			// Produces the same encoding checkPin compares against.
			String pw = Base64.encodeToString(b1, Base64.NO_WRAP | Base64.URL_SAFE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PinPrefKeys.pinKey, pw);
			editor.commit();
			return 0;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return -1;
	}

	/**
	 * 選択対象を設定する
	 * @param choiceTarget 選択対象
	 */
	public void setChoiceTarget(int choiceTarget) {
		// Same key and asynchronous apply() as the static saveChoiceTarget, using this instance's
		// context.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(context.getString(R.string.choice_target), choiceTarget);
		editor.apply();
	}
}
