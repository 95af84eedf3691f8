package app.core;

import android.util.Base64;

import lib.app.core.codec.CodecException;

public class Base64Codec {

    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line; the DEFAULT decoding below still accepts line
        // breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Null and malformed input both surface as CodecException.
     */
    public static byte[] decodeStrict(String data) throws CodecException {
        if (data == null) {
            throw new CodecException("no Base64 data");
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodecException(e.getMessage());
        }
    }
}
