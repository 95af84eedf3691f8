package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.miterio.controller.AppTestCase;
import com.miterio.motp.pro.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ErrorMessagesTest extends AppTestCase {

    @Test
    public void knownCodesGetTheirTextOthersPassThrough() {
        Context c = RuntimeEnvironment.getApplication();
        // The code and text arrays run in parallel: the same index pairs a code with its string.
        String[] codes = {"5505", "66211", "66003", "66002", "66001", "66203"};
        int[] texts = {R.string.error_FS_RTN_SOCKET_CLOSED, R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS,
                R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE, R.string.error_SERVER_RTN_ARGUMENT_MISSING,
                R.string.error_SERVER_RTN_GENERAL_ERROR, R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i] + ":" + c.getString(texts[i]), ErrorMessages.translate(codes[i], c));
            // A code preceded by other text is still found. The result is "code:text" either way.
            assertEquals(codes[i] + ":" + c.getString(texts[i]), ErrorMessages.translate("failed: " + codes[i], c));
        }
        // Unknown codes pass through unchanged, and null stays null.
        assertEquals("12345", ErrorMessages.translate("12345", c));
        assertNull(ErrorMessages.translate(null, c));
    }
}
