package lib.app.core.codec;

/**
 * A checked exception that carries only a message; no cause is kept.
 */
public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }
}
