package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionCipherTest {
    /**
     * The 20-byte key the RFC vectors use, written as hex.
     */
    private static final String KEY20 = "3132333435363738393031323334353637383930";
    private final SessionCipher cipher = new SessionCipher();

    @Test
    public void rfc6287Vectors() {
        // computeResponse takes the key in Base64. The time step is given in hex, or null for a
        // suite without T.
        String key = b64(hex(KEY20));
        assertEquals("237653", cipher.computeResponse("OCRA-1:HOTP-SHA1-6:QN08", key, "00000000", null));
        assertEquals("243178", cipher.computeResponse("OCRA-1:HOTP-SHA1-6:QN08", key, "11111111", null));
        // RFC 6287 Appendix C.1, time-based: the 64-byte key, T = 0x132d0b6
        String key64 = b64(hex(KEY20 + KEY20 + KEY20 + "31323334"));
        assertEquals("95209754", cipher.computeResponse("OCRA-1:HOTP-SHA512-8:QN08-T1M", key64, "00000000", "132d0b6"));
        assertEquals("55907591", cipher.computeResponse("OCRA-1:HOTP-SHA512-8:QN08-T1M", key64, "11111111", "132d0b6"));
    }

    @Test
    public void appSuitesAtTheCurrentMinute() throws Exception {
        // The minute is read before and after the call, so a minute boundary between them does not
        // fail the test.
        long before = System.currentTimeMillis() / 60000L;
        String step = cipher.currentTimeStep();
        long after = System.currentTimeMillis() / 60000L;
        long t = Long.parseLong(step, 16);
        assertTrue(t == before || t == after);

        // the app's key: the 20-byte key and 5 serial bytes (MotpGenerator.ocraResponse)
        byte[] key = hex(KEY20 + "0a1b2c3d4e");
        String qn = "OCRA-1:HOTP-SHA1-6:QN06-T1M", qa = "OCRA-1:HOTP-SHA1-6:QA64-T1M";
        // QN: the number in hex, left-aligned (an odd digit count gets a trailing 0, as the RFC pads)
        String qnHex = new BigInteger("123456").toString(16);
        assertEquals(ocra(qn, key, qnHex, t), cipher.computeResponse(qn, b64(key), "123456", step));
        // %x drops leading zero digits, so the text must start with a byte of 0x10 or above for
        // the hex to match its bytes.
        String text = "Pay 100.00 to ACME; ref 7f3a-Q9";
        assertEquals(ocra(qa, key, String.format("%x", new BigInteger(1, text.getBytes("US-ASCII"))), t),
                cipher.computeResponse(qa, b64(key), text, step));

        // A suite without a question part gives null, and so does one with a counter (C).
        assertNull(cipher.computeResponse("OCRA-1:HOTP-SHA1-6", b64(key), "123456", step));
        assertNull(cipher.computeResponse("OCRA-1:HOTP-SHA1-6:C-QN08", b64(key), "123456", step));
    }

    /** RFC 6287 section 5: HMAC over suite | 00 | Q (128 bytes, right-padded) | T (8 bytes), HOTP truncation. */
    private static String ocra(String suite, byte[] key, String questionHex, long step) throws Exception {
        StringBuilder q = new StringBuilder(questionHex);
        // Pad to 256 hex digits, the 128 question bytes.
        while (q.length() < 256) {
            q.append('0');
        }
        // suite.length() counts bytes only because the suite is ASCII.
        ByteBuffer msg = ByteBuffer.allocate(suite.length() + 1 + 128 + 8);
        msg.put(suite.getBytes("US-ASCII")).put((byte) 0).put(hex(q.toString())).putLong(step);
        // Fixed to HMAC-SHA1 and 6 digits, so this helper fits only the SHA1-6 suites.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "RAW"));
        byte[] h = mac.doFinal(msg.array());
        // The low 4 bits of the last byte pick an offset of 0..15. The 4 bytes read there lose
        // their sign bit.
        int o = h[h.length - 1] & 0xf;
        int bin = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
        // Kept to 6 digits and zero-padded: 1234 becomes "001234".
        return String.format("%06d", bin % 1000000);
    }

    private static byte[] hex(String s) {
        // Expects an even number of digits. A trailing odd digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }
}
