package app.core;

import android.content.Context;

import com.miterio.motp.pro.R;

/**
 * Turns a server reply carrying a known error code into "code:text", as MOTPActivity does for
 * registration results; any other reply is returned as it is.
 */
public class ErrorMessages {

    /**
     * CODES and TEXTS are parallel: the text for CODES[i] is TEXTS[i], so change both together.
     */
    private static final String[] CODES = {"5505", "66211", "66003", "66002", "66001", "66203"};

    private static final int[] TEXTS = {R.string.error_FS_RTN_SOCKET_CLOSED,
            R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS, R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE,
            R.string.error_SERVER_RTN_ARGUMENT_MISSING, R.string.error_SERVER_RTN_GENERAL_ERROR,
            R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST};

    public static String translate(String result, Context context) {
        if (result == null) {
            return null;
        }
        for (int i = 0; i < CODES.length; i++) {
            // The first listed code found anywhere in the reply wins, even inside a longer number.
            if (result.indexOf(CODES[i]) >= 0) {
                return CODES[i] + ":" + context.getString(TEXTS[i]);
            }
        }
        return result;
    }
}
