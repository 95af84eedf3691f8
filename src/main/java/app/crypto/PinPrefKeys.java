package app.crypto;

/**
 * Names of the preferences that belong to the PIN.
 */
public class PinPrefKeys {

	/** The key of the stored PIN hash (Base64 of SHA-512 of the PIN), written by CipherManager.setPin. */
	public static final String pinKey = "PREF_PIN";
}
