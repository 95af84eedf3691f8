/*
 * Builds one push message from its title and JSON text, and links it to a stored account whose
 * serial number matches "SN". The constructor reads the top-level fields, then loads the accounts
 * through AccountStorage and finds the matching one. It saves the page URL onto that account and
 * may update the push key, then reads "CONT" as plain text or decrypts it. Finally it parses the
 * content into a message type, payload and extra fields. decrypt, findAccountIndex and
 * findMessageType are static helpers that callers can also use on their own.
 */
package com.miterio.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.crypto.CipherManager;
import app.crypto.CtrCipher;

import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.g.Account;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields are filled only by the constructor; manual is the one value set afterwards,
 * through setManual.
 */
public class PushMessage implements Serializable
{
    public String sn = null;
    public String pgId = null;
    public String acct = null;
    public String content = null;
    public String payload = null;
    public String url = null;
    public String pushUrl = null;
    /**
     * Seconds between the server's PST value and this device's clock at parse time; it stays 0
     * when PST is absent.
     */
    public long pstOffset = 0;
    public long pstTime = 0;
    public String title;
    public String rawJson;
    public String type;
    public String trno = null;

    /**
     * Boxed Double so JSONObject.getDouble can assign it directly; it stays 0.0 when "VT" is
     * missing.
     */
    public Double validTime = 0.0;
    public int flags = 0;
    /**
     * Masked, not shifted, bits of flags: for FG=5, encFlag is 1, flagBit2 is 0 and flagBit4 is 4,
     * so test flagBit4 against 0, not 1.
     */
    public int encFlag, flagBit2, flagBit4;
    public Account account;
    /**
     * Stays -1 unless the decoded content carries "enableChangeDevice".
     */
    public int changeDeviceFlag = -1;

    private boolean manual = false;
    private Vector<Account> accounts;

    /**
     * Adds a breadcrumb to the Crashlytics log instead of logcat, so the steps of decryption show
     * up alongside recorded exceptions.
     */
    private void logDebug(String msg) {
        FirebaseCrashlytics.getInstance().log(PushMessage.class.getSimpleName() + ": " + msg);
    }

    /**
     * Throws JSONException for malformed input, and for a missing "CONT" once an account has
     * matched. If loading fails or no account matches, it returns early, leaving account, content,
     * type and payload null.
     */
    public PushMessage(Context c, String title, String jsonStr) throws JSONException
    {
        this.title = title;
        this.rawJson = jsonStr;
        JSONObject json = new JSONObject(jsonStr);

        if (json.has("SN")) {
            this.sn = json.getString("SN");
        }

        if (json.has("Url")) {
            this.url = json.getString("Url");
        }

        if (json.has("PG_ID")) {
            this.pgId = json.getString("PG_ID");
        }

        if (json.has("ACCT")) {
            this.acct = json.getString("ACCT");
        }

        if (json.has("VT")) {
            this.validTime = json.getDouble("VT");
        }

        if (json.has("FG")) {
            this.flags = json.getInt("FG");
        }

        if (json.has("PST")) {
            long curTimeLong = System.currentTimeMillis();
            this.pstTime = json.getLong("PST");
            // Both times are in milliseconds; for example, a PST 30000 ms ahead of now gives a
            // pstOffset of 30, and a past PST gives a negative value.
            this.pstOffset = (this.pstTime - curTimeLong) / 1000;
        }

        try {
            accounts = AccountStorage.loadRecords(c);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        // A missing "SN" leaves sn null, which no serialNumber equals, so such messages stop here
        // with no account.
        int index = findAccountIndex(c, accounts, this.sn);
        if (index == -1) {
            return;
        }
        account = accounts.get(index);
        // Passes the matched index to CipherManager.saveChoiceTarget before anything else is
        // decided about the message.
        CipherManager.saveChoiceTarget(c, index);

        pushUrl = account.pushUrl;

        account.setPgUrl(url);
        // Persists the message's Url onto the account right away, so it is stored even if
        // decryption fails later.
        AccountStorage.saveRecords(c, accounts);

        if (json.has("pushid"))
        {
            String pushId = json.getString("pushid");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

            String saffronPushId = prefs.getString("PREF_PUSH_ID", null);
            String currentPushId = prefs.getString("PREF_PUSH_ID_FCM", null);

            // Acts only when both stored ids exist and the message's pushid equals the FCM id; any
            // other pushid leaves the key unchanged.
            if (saffronPushId != null && currentPushId != null
                    && pushId.equals(currentPushId))
            {
                if (!currentPushId.equals(saffronPushId)) {
                    // need to update
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_PUSH_ID", currentPushId);
                    editor.apply();
                }

                logDebug( "Update Push id");
                // Replaces the account key with one derived from the current FCM id. Because the
                // history is pruned and the accounts are saved right after, later messages decrypt
                // with this new key.
                account.encKey = CipherManager.deriveKeyBlock(account.encKey, currentPushId);
                account.prunePushIdHistory(currentPushId);
                AccountStorage.saveRecords(c, accounts);
            }
        }

        encFlag = this.flags & 1;
        flagBit2 = this.flags & 2;
        flagBit4 = this.flags & 4;

        if (encFlag == 0) {
            // message parts are plain text
            this.content = json.getString("CONT");

        } else {
            // message parts are encrypted
            logDebug("Decrypt Message with push key...");
            this.content = json.getString("CONT");
            // decrypt returns null on any failure, and a null content skips all the parsing below.
            this.content = decrypt(account.encKey, content);
        }

        if (content != null) {
            JSONObject contJson;

            try
            {
                // A parse failure here means the text is not JSON: either plain content that is
                // not an object, or content decrypted with the wrong key.
                contJson = new JSONObject(content);
            }
            catch(JSONException e)
            {
                // Retries with a key derived from the message's own pushid, applied to the raw
                // "CONT" even when encFlag was 0. A missing "pushid" throws a new JSONException,
                // and a failed decrypt rethrows the original one.
                String pushId = json.getString("pushid");
                byte[] pushKey = CipherManager.deriveKeyBlock(account.encKey, pushId);
                logDebug("Decrypt Message with receive key...");
                this.content = json.getString("CONT");
                this.content = decrypt(pushKey, content);
                if (content == null) {
                    throw e;
                }

                contJson = new JSONObject(content);
            }
            logDebug( "Decrypt Message Success.");

            type = findMessageType(contJson);
            // The payload is the string stored under the key that findMessageType chose, so its
            // case ("OD" or "od") follows the sender.
            this.payload = contJson.getString(type);

            if(contJson.has("TRNO"))
                this.trno = contJson.getString("TRNO");

            if (contJson.has("enableChangeDevice"))
                changeDeviceFlag = contJson.getInt("enableChangeDevice");

            // For "SI" messages on an account marked as changed, the stored key is replaced by one
            // derived from PREF_PUSH_ID and the accounts are saved.
            if (type.equals("SI") && account.getIsChange() ) {
                String keyId = PreferenceManager.getDefaultSharedPreferences(c)
                        .getString("PREF_PUSH_ID", null);
                byte[] pushKey = CipherManager.deriveKeyBlock(account.encKey, keyId);
                if (account.encKey != pushKey) {
                    account.encKey = pushKey;
                    AccountStorage.saveRecords(c, accounts);
                }
            }
        }
    }

    /**
     * Base64-decodes s, runs CtrCipher in decrypt mode with key ks and builds the text with the
     * platform default charset. Any exception, including bad Base64 or a bad key, is recorded and
     * turned into null.
     */
    public static String decrypt(byte[] ks, String s) {
        try {
            CtrCipher ctrC = new CtrCipher(ks);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] plain = ctrC.ctrCrypt(Cipher.DECRYPT_MODE, Base64.decode(s,Base64.DEFAULT), os);
            return new String(plain);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Returns the position of the first account whose serialNumber equals sn, or -1 when none
     * matches. For example, sn "B" in [A, B] gives 1. A null list gives 0, not -1.
     */
    public static int findAccountIndex(Context c, Vector<Account> accounts, String sn)
    {
        if (accounts == null)
        {
            return 0;
        }

        for (int i = 0; i < accounts.size(); i++)
        {
            if (accounts.get(i).serialNumber.equals(sn))
            {
                return i;
            }
        }

        return -1;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * Checks in a fixed priority order, OD, CR, SI, then TB, each upper case before lower case,
     * and returns the first key present. Content with both "CR" and "si" gives "CR". It returns
     * null when none of the keys is present.
     */
    public static String findMessageType(JSONObject content)
    {
        if (content.has("OD"))
        {
            return "OD";
        }
        else if (content.has("OD".toLowerCase()))
        {
            return "OD".toLowerCase();
        }
        else if (content.has("CR"))
        {
            return "CR";
        }
        else if (content.has("CR".toLowerCase()))
        {
            return "CR".toLowerCase();
        }
        else if (content.has("SI"))
        {
            return "SI";
        }
        else if (content.has("SI".toLowerCase()))
        {
            return "SI".toLowerCase();
        }
        else if (content.has("TB"))
        {
            return "TB";
        }
        else if (content.has("TB".toLowerCase()))
        {
            return "TB".toLowerCase();
        }
        else
        {
            return null;
        }
    }

}
