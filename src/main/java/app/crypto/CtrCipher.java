/*
 * Wraps AES in CTR mode for chunked transforms of byte arrays, plus a one-shot AES-CBC helper. The
 * constructor fixes the key, an IV built from ivSeed and one shared Cipher. ctrCrypt reinitialises
 * that cipher for each 4096-byte chunk and appends each result to the caller's stream.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CtrCipher {

	Cipher cipher;
	SecretKeySpec key;
	IvParameterSpec iv;
	byte defaultKey[];
	/**
	 * Reused chunk buffer, shared across ctrCrypt calls.
	 */
	byte[] buffer = new byte[4096];

	byte[] ivSeed = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public CtrCipher(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException {
		this.key = new SecretKeySpec(key, "AES");
		this.iv = makeIv(ivSeed);
		cipher = Cipher.getInstance("AES/CTR/NoPadding");
		this.defaultKey = key;
	}
	
	private IvParameterSpec makeIv(byte[] ivBytes) {
		return new IvParameterSpec(ivBytes);
	}

	public byte[] cbcCrypt(int mode, byte[] key, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// A null key falls back to the constructor's key; a fresh fixed IV and Cipher are made on
		// each call, so the shared CTR cipher is not touched.
		if(key == null) key = defaultKey;
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

		byte[] IV = new byte[16];
		Arrays.fill(IV, (byte)0);        
		IvParameterSpec ivSpec = new IvParameterSpec(IV);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, secretKey, ivSpec);

		byte[] output = cipher.doFinal(input);
		return output;
	}

	public byte[] ctrCrypt(int mode, byte[] data, ByteArrayOutputStream out) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// For 10000 bytes, proc is 2 and remain is 1808: two full chunks, then one short one.
		int proc = data.length / 4096;
		int remain = data.length % 4096;
		for(int i = 0; i < proc; i++) {
			// Reinitialising restarts the keystream from the same IV, so each chunk is transformed
			// independently of its position.
			cipher.init(mode, key, iv);
			System.arraycopy(data, i*4096, buffer, 0, 4096);
			out.write(cipher.doFinal(buffer));
		}
		if(remain > 0) {
			byte[] remBuf = new byte[remain];
			// The tail always uses DECRYPT_MODE; CTR encryption and decryption are the same XOR
			// with the keystream, so the output matches either mode.
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			System.arraycopy(data, proc*4096, remBuf, 0, remain);
			out.write(cipher.doFinal(remBuf));
		}
		// Returns everything in out, including bytes written before this call.
		return out.toByteArray();
	}
}
