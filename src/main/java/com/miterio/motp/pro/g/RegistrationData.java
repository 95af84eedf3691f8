package com.miterio.motp.pro.g;

import android.util.Base64;

import com.miterio.motp.pro.RawRegistrationRecord;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationData {
    public String label;
    public int attempts;
    public String account;
    public String ik;
    public String registerId;
    public String serverName;
    public String serverNonce;
    public String psAccountId;
    public String pushKey;
    public String pushUrl;
    public String flag;
    public String regUrl;
    public String logoUrl;

    // Legacy pipe-separated registration data
    public RegistrationData(String rawRegData) throws Exception {
        // Throws when RawRegistrationRecord rejects the text. Byte fields become strings in the
        // platform charset, and flag becomes its decimal text, e.g. byte 1 gives "1".
        super();
        attempts = 0;
        RawRegistrationRecord rawData = new RawRegistrationRecord(rawRegData);
        if (rawData.parse() == -1) {
            throw new Exception();
        }

        regUrl = rawData.getRegUrl();
        logoUrl = rawData.getLogoUrl();
        account = rawData.getAccount();
        ik = rawData.getIk();
        serverName = rawData.getServerName();

        if (rawData.getServerNonceBytes() != null) {
            serverNonce = new String(rawData.getServerNonceBytes());
        }

        psAccountId = rawData.getPsAccountId();
        if (rawData.getPushKeyBytes() != null) {
            pushKey = new String(rawData.getPushKeyBytes());
        }
        pushUrl = rawData.getPushUrl();
        flag = Integer.valueOf(rawData.getFlag()).toString();
    }

    // JSON registration data
    public RegistrationData(JSONObject rawData) throws JSONException {
        // regUrl, logoUrl, account, ik, serverName and flag are required, and a missing one throws
        // JSONException. The other fields stay null when absent. The account id key is spelled
        // psAccountID.
        super();
        regUrl = rawData.getString("regUrl");
        logoUrl = rawData.getString("logoUrl");
        account = rawData.getString("account");
        ik = rawData.getString("ik");
        serverName = rawData.getString("serverName");
        if (rawData.has("serverNonce")) {
            serverNonce = rawData.getString("serverNonce");
        }
        if (rawData.has("psAccountID")) {
            psAccountId = rawData.getString("psAccountID");
        }
        if (rawData.has("pushKey")) {
            pushKey = rawData.getString("pushKey");
        }
        if (rawData.has("pushUrl")) {
            pushUrl = rawData.getString("pushUrl");
        }
        flag = rawData.getString("flag");
        if (rawData.has("registerId")) {
            registerId = rawData.getString("registerId");
        }
    }

    public static RegistrationData parse(String url) {
        final String header = "cgmotp://";
        final String tail = "#";
        // replace removes every occurrence, not just the prefix and suffix, so a '#' inside the
        // data is dropped too.
        String tmp = url.replace(header, "");
        tmp = tmp.replace(tail, "");


        // Base64.decode throws IllegalArgumentException on bad input, and this method does not
        // catch it.
        byte[] decoded = Base64.decode(tmp, Base64.DEFAULT);

        String decodedJson = new String(decoded);
        RegistrationData registrationData = null;
        // Text that is not a JSON object, or that lacks a required key, throws JSONException and
        // is retried as legacy data.
        try {
            JSONObject obj = new JSONObject(decodedJson);
            registrationData = new RegistrationData(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            // Not JSON data, fall back to the legacy pipe-separated format
            try {
                registrationData = new RegistrationData(decodedJson);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return registrationData;
    }

    public String getRegUrlHost() throws MalformedURLException {
        // Throws MalformedURLException when regUrl cannot be parsed as a URL.
        URL url = new URL(regUrl);
        return url.getHost();
    }

}
