/*
 * Loads and saves the app's list of Account records, encrypted through CipherManager. loadRecords
 * first reads a URL-safe Base64 string under the preference key IKRECORD_MOTP, decrypts it and
 * parses a JSON array. If that key is missing or empty, it falls back to an encrypted internal
 * file named IKRECORD, whose first decrypted line names the format version. Version 2 file data is
 * rewritten at once through saveRecords, and version 3 file data is copied into preferences
 * through saveEncrypted, so later loads take the preference path. saveRecords only writes the JSON
 * form, which the Account(JSONObject) constructor reads back.
 */
package com.miterio.motp.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.motp.pro.g.Account;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.crypto.CipherManager;
import app.core.Base64Codec;
import lib.app.core.codec.CodecException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStorage {
    /**
     * Adds a Crashlytics log line with a fixed "Record :" prefix, which is not reported as an
     * error.
     */
    private static void log(String msg) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Record :" + msg);
    }

    /**
     * Throws FileNotFoundException when neither the preference entry nor the IKRECORD file exists,
     * so callers can tell missing storage from an empty list. JSON parse errors propagate to the
     * caller.
     */
    public static Vector<Account> loadRecords(Context context) throws CodecException, IOException, JSONException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        CipherManager cm = new CipherManager(context);
        Vector<Account> data = new Vector<Account>();
        //check if data stores in sharepreference (version 3 data)
        String storedRecords = pref.getString("IKRECORD_MOTP", null);
        // An empty string counts as missing, so an empty preference entry falls through to the
        // file path.
        if (null != storedRecords && storedRecords.length() > 0) {
            // sharepreference only stores data in v3 format.
            byte[] rawEncryptedData = Base64.decode(storedRecords, Base64.URL_SAFE);
            String jsonString = cm.decryptString(rawEncryptedData);
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonEntity = jsonArray.getJSONObject(i);
                data.add(new Account(jsonEntity));
            }
        } else {// else check if data stores in internal file
            File ikRecord = new File(context.getFilesDir(), "IKRECORD");
            if (ikRecord.exists()) {
                // The whole file is read into one buffer and decrypted as a single string.
                FileInputStream inputStream = new FileInputStream(ikRecord);
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                String[] rawStore = cm.decryptString(buffer).split("\n");
                if (rawStore[0].equals("version:1")) {
                    log("Data is in version 1 format.");
                    data.clear();
                    // Version 1 records are 4 lines each: ik, ikName, serial number and mode. For
                    // example, 9 lines give records starting at indexes 1 and 5.
                    for (int i = 1; i < rawStore.length; i += 4) {

                        byte mode = (byte) Integer.parseInt(rawStore[i + 3]);
                        Account acc = new Account(rawStore[i], rawStore[i + 1], rawStore[i + 2], mode);
                        data.addElement(acc);
                    }
                } else if (rawStore[0].equals("version:2")) {
                    log("Data is in version 2 format.");
                    data.clear();
                    // Version 2 records are 7 lines each: ik, ikName, serial number, mode, Base64
                    // key or "none", push URL and flag.
                    for (int i = 1; i < rawStore.length; i += 7) {
                        byte flag = (byte) Integer.parseInt(rawStore[i + 6]);
                        String pushUrl = rawStore[i + 5];
                        String encKey = rawStore[i + 4];
                        byte mode = (byte) Integer.parseInt(rawStore[i + 3]);

                        byte[] decodedEncKey;
                        // "none" marks an account without a key and becomes null, matching the
                        // marker saveRecords writes for a null key.
                        if (encKey.equals("none")) {
                            decodedEncKey = null;
                        } else {
                            decodedEncKey = Base64Codec.decodeStrict(encKey);
                        }
                        Account acc = new Account(rawStore[i], rawStore[i + 1], rawStore[i + 2], mode, decodedEncKey, pushUrl, flag);
                        data.addElement(acc);
                    }
                    // Stores the migrated list as JSON in preferences, so the next load takes the
                    // preference branch.
                    saveRecords(context, data);
                } else if (rawStore[0].equals("version:3")) {
                    log("Data is in version 3 format(JSON).");
                    data.clear();
                    // A version 3 file holds the whole JSON array on its second line.
                    String jsonString = rawStore[1];
                    // Backup it and save it again in shared preference.
                    if (null == storedRecords) {
                        // A failed copy is only reported, and the accounts are still parsed and
                        // returned.
                        try {
                            saveEncrypted(context, jsonString);
                        } catch(Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    // Continue to read the json.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonEntity = jsonArray.getJSONObject(i);
                        data.add(new Account(jsonEntity));
                    }
                } else {
                    log("Data is in unknown version format.");
                    data.clear();
                    for (int i = 0; i < rawStore.length; i += 3) {
                        Account acc = new Account(rawStore[i], rawStore[i + 1], rawStore[i + 2], (byte) 0);
                        data.addElement(acc);
                    }
                }
            } else {
                // No stored records at all.
                throw new FileNotFoundException();
            }

        }
        return data;
    }

    /**
     * Encrypts the string, encodes it as URL-safe Base64 and stores it under IKRECORD_MOTP.
     * apply() writes in the background, so the method can return before the data reaches disk.
     */
    private static void saveEncrypted(Context context, String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        CipherManager cm = new CipherManager(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        byte[] toSaveRecords = cm.encryptString(data);
        String base64data = Base64.encodeToString(toSaveRecords, Base64.URL_SAFE);
        preferences.edit().putString("IKRECORD_MOTP", base64data).apply();// store in shared preference
    }

    /**
     * Failures are printed and sent to Crashlytics instead of being thrown, so callers get no
     * signal that the save failed.
     */
    public static void saveRecords(Context context, Vector<Account> records) {
        log("Stores data in JSON format.");
        try {
            JSONArray jsonArray = new JSONArray();
            for (Account account : records) {
                JSONObject jsonObject = new JSONObject();
                // A null key is written as the "none" marker, which both the version 2 reader and
                // Account(JSONObject) turn back into null.
                String encodedEncKey = "none";
                if (account.encKey != null) {
                    encodedEncKey = Base64Codec.encode(account.encKey);
                }
                jsonObject.put("ik", account.ik);
                jsonObject.put("ikName", account.ikName);
                jsonObject.put("sn", account.serialNumber);
                jsonObject.put("mode", account.mode);
                jsonObject.put("regUrl", account.regUrl);
                jsonObject.put("encKey", encodedEncKey);
                jsonObject.put("pushUrl", account.pushUrl);
                jsonObject.put("flag", account.flag);
                jsonObject.put("isChange", account.getIsChange());
                jsonObject.put("logoUrl", account.getLogoUrl());
                jsonObject.put("pgUrl", account.getPgUrl());
                // oldDeviceId and rand are left out when null or empty, so they come back as null
                // after a reload.
                if (account.getOldDeviceId() != null && account.getOldDeviceId().length() != 0) {
                    jsonObject.put("oldDeviceId", account.getOldDeviceId());
                }
                if (account.getRand() != null && account.getRand().length() != 0) {
                    jsonObject.put("rand", account.getRand());
                }

                // Backup push id history.
                if (account.getPushIdHistory() != null) {
                    // The history is nested as a JSON string, not an object, because
                    // Account.parseHistory reads it with getString and parses it again.
                    String json = (new JSONObject(account.getPushIdHistory())).toString();
                    jsonObject.put("pushIdHistory", json);
                }

                jsonArray.put(jsonObject);
            }

            saveEncrypted(context, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
