package com.miterio.controller.fragments;

import static com.miterio.controller.fragments.OtpPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.widget.EditText;
import com.miterio.controller.*;
import com.miterio.motp.pro.*;
import com.miterio.motp.pro.g.Account;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChallengeTest extends AppTestCase {
    /**
     * HOTP-SHA1-6 gives six digits, QN06 a numeric question, QA64 an alphanumeric one of up to 64
     * characters, and T1M a one-minute time step.
     */
    static final String QN06 = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
    static final String QA64 = "OCRA-1:HOTP-SHA1-6:QA64-T1M";
    private Context app;

    @Before
    public void setUp() {
        app = quiet();
    }

    /** The RFC 6287 OCRA response at the current minute, computed the way the RFC's reference code does. */
    static String ocra(byte[] key, String suite, String question) throws Exception {
        // A numeric question becomes the hex of its value ("123456" gives 1e240); others become
        // the hex of their bytes. Either is padded on the right with '0' to 256 hex digits, which
        // is 128 bytes.
        StringBuilder q = new StringBuilder(suite.contains(":QN") ? new BigInteger(question).toString(16)
                : new BigInteger(1, question.getBytes()).toString(16));
        while (q.length() < 256) {
            q.append('0');
        }
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(suite.getBytes());
        msg.write(0);
        // The leading "1" keeps leading zero nibbles. toByteArray gives 129 bytes with 0x01 first,
        // so bytes 1 to 128 are the question.
        msg.write(new BigInteger("1" + q, 16).toByteArray(), 1, 128);
        // T is whole minutes since the epoch as 8 big-endian bytes, so the response changes every
        // minute.
        msg.write(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 60000).array());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(msg.toByteArray());
        // The low nibble of the last byte picks an offset from 0 to 15. Four bytes taken there,
        // masked to 31 bits and reduced mod 1000000, are zero-padded to six digits.
        int o = h[h.length - 1] & 0xf;
        return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
    }

    /** An account's device key: the key derived from its ik, then this phone's 5 serial bytes. */
    static byte[] deviceKey(Context app, String ik) throws Exception {
        MotpGenerator generator = new MotpGenerator(app);
        generator.resetKey(ik);
        // The same "1" prefix keeps leading zeros. The serial needs 10 hex digits for five bytes
        // to follow the 0x01.
        byte[] serial = new BigInteger("1" + generator.getFormattedSerial(false), 16).toByteArray();
        // getKey() must return at most 20 bytes, or it overflows the 25-byte buffer.
        return ByteBuffer.allocate(25).put(generator.getKey()).put(serial, 1, 5).array();
    }

    /** From page 0: the CR button, then the challenge typed. */
    static void answer(MOTPActivity main, String challenge) {
        main.findViewById(R.id.btnCR).performClick();
        page(main);
        ((EditText) main.findViewById(R.id.etCROTP)).setText(challenge);
    }

    private static void scan(MOTPActivity main, Intent request, String contents) {
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", contents));
    }

    @Test
    public void typedChallengeShowsResponseForSixtySecondsThenOtpPage() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        MOTPActivity main = start();
        clearOfBoundary();
        answer(main, "12345");
        assertTrue(page(main) instanceof ChallengePageFragment);
        assertEquals("Server: Alpha", text(main, R.id.tvChoiceChallengePage));
        assertEquals(R.drawable.motp_logo, logo(main));

        ((EditText) main.findViewById(R.id.etCROTP)).setText("123456");
        assertTrue(page(main) instanceof ChallengeOtpFragment);
        assertEquals(ocra(deviceKey(app, account.ik), QN06, "123456"), text(main, R.id.tvOTPOcra));
        assertEquals("Challenge code: 123456", text(main, R.id.tvChallengeCode));
        assertEquals("Server: Alpha", text(main, R.id.tvChoiceChallengeOTP));
        // Counts down from 60 and is already at 59 right after showing.
        assertEquals(60, countdown(main, "maxProgress"));
        assertEquals(59, countdown(main, "progress"));
        idle(59);
        assertEquals(0, countdown(main, "progress"));
        assertTrue(page(main) instanceof ChallengeOtpFragment);
        // The page stays at 0 and only returns to the OTP page one second later.
        idle(1);
        assertTrue(page(main) instanceof OtpFragment);
    }

    @Test
    public void scannedChallengeIsCheckedThenAnswered() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MOTPActivity main = start();
        clearOfBoundary();
        main.findViewById(R.id.btnCR).performClick();
        page(main);
        main.findViewById(R.id.btnCamera).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(2, main.scanMode);

        // Refused inputs: a letter in a numeric question, 7 digits for QN06, 65 characters for
        // QA64, and no suite at all. Each leaves the challenge page in place.
        String[][] refused = {
                {QN06 + "|12a456", app.getString(R.string.dataParseError)},
                {QN06 + "|1234567", app.getString(R.string.validChallengeLength)},
                {QA64 + "|" + new String(new char[65]).replace('\0', 'x'), app.getString(R.string.validPlainTextLength)},
                {"123456", app.getString(R.string.dataParseError)},
        };
        for (String[] c : refused) {
            scan(main, request, c[0]);
            assertEquals(c[0], c[1], message());
            latest().dismiss();
            assertTrue(page(main) instanceof ChallengePageFragment);
        }

        scan(main, request, QA64 + "|Pay 100 to Bob");
        assertTrue(page(main) instanceof ChallengeOtpFragment);
        assertEquals(ocra(deviceKey(app, account.ik), QA64, "Pay 100 to Bob"), text(main, R.id.tvOTPOcra));
        assertEquals("Challenge code: Pay 100 to Bob", text(main, R.id.tvChallengeCode));
    }
}
