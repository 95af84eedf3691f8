package app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests {

    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this should not happen.
            throw new IllegalStateException(e);
        }
    }
}
