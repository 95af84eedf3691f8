/*
 * Computes truncated HMAC one-time passwords. generateOtp keys an HMAC with key followed by uuid
 * and hashes data with SHA-1 or SHA-512 through the helper methods. It then cuts four bytes out of
 * the MAC and reduces them to a zero-padded decimal string.
 */
package app.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpCalculator {

    /**
     * Index n holds 10^n, so passLen must be 0 through 8.
     */
    private static final int[] POWERS_OF_TEN = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
    };

    public static String generateOtp(byte[] key, byte[] uuid, final byte[] data, final int truncationOffset, final int passLen, int hashAlg) {
        if (key == null || uuid == null || data == null) {
            throw new NullPointerException("parameter missing");
        }
        byte[] hmacKey = new byte[key.length + uuid.length];
        System.arraycopy(key, 0, hmacKey, 0, key.length);
        System.arraycopy(uuid, 0, hmacKey, key.length, uuid.length);
        byte[] mac;
        // 8 selects HMAC-SHA1, anything else HMAC-SHA512
        if(hashAlg == 8) {
            mac = hmacSha1(hmacKey, data);
        } else {
            mac = hmacSha512(hmacKey, data);
        }
        // The default offset is the low four bits of the last MAC byte, 0 to 15; a
        // truncationOffset in 0 to 15 overrides it, and the four bytes read stay inside even a
        // 20-byte SHA-1 MAC.
        int offset = mac[mac.length - 1] & 0xf;
        if(truncationOffset >=0 && truncationOffset < 16) {
            offset = truncationOffset;
        }
        // Masking the top byte with 0x7f keeps the value non-negative before the modulo.
        int binary =
                ((mac[offset] & 0x7f) << 24) |
                        ((mac[offset + 1] & 0xff) << 16) |
                        ((mac[offset + 2] & 0xff) << 8) |
                        (mac[offset + 3] & 0xff);
        // For binary 123456789 and passLen 6 this gives 456789; a result of 42 with passLen 8 is
        // padded below to 00000042.
        int otp = binary % POWERS_OF_TEN[passLen];

        String result = Integer.toString(otp);
        while (result.length() < passLen) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Returns null on failure, which makes generateOtp throw NullPointerException; an empty
     * combined key makes SecretKeySpec throw IllegalArgumentException, which is not caught.
     */
    public static byte[] hmacSha1(byte[] keyBytes, byte[] text){
        try {
            Mac hmac;
            hmac = Mac.getInstance("HmacSHA1");
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] hmacSha512(byte[] keyBytes, byte[] text) {
        try {
            Mac hmac;
            hmac = Mac.getInstance("HmacSHA512");
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "HmacSHA512");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }
}
