/*
 * Holds one stored account and converts it to and from its JSON form. Account(JSONObject) reads
 * the keys that AccountStorage.saveRecords writes, and each of them is optional.
 * Account(JSONObject, String) reads a similar object and always ends up with isChange set to true.
 * The push id history maps each push id to the millisecond time it was first recorded:
 * recordPushId adds to it, and prunePushIdHistory drops the entries older than a given id.
 */
package com.miterio.motp.pro.g;

import app.core.Base64Codec;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Serializable {

    public String ik;

    public String ikName;

    public String serialNumber;

    public byte mode;

    public byte[] encKey;

    public String pushUrl;

    /**
     * Defaults to 1 when no flag is given.
     */
    public byte flag = 1;

    public String regUrl;

    private String logoUrl;
    private String oldDeviceId;
    private String rand;
    private String pgUrl;
    private Boolean isChange = false;

    /**
     * Null until it is set, recorded or read from JSON.
     */
    private Map<String, Long> pushIdHistory;

    public Account() {
        ik = null;
        ikName = null;
        serialNumber = null;
        mode = 0;
    }

    public Account(String ik, String ikName, String serialNumber, byte mode) {
        super();
        this.ik = ik;
        this.ikName = ikName;
        this.serialNumber = serialNumber;
        this.mode = mode;
    }

    public Account(String ik, String ikName, String serialNumber, byte mode, byte[] encKey, String pushUrl,
                   byte flag) {
        super();
        this.ik = ik;
        this.ikName = ikName;
        this.serialNumber = serialNumber;
        this.mode = mode;
        this.encKey = encKey;
        this.pushUrl = pushUrl;
        this.flag = flag;
    }

    /**
     * A missing key leaves the field at its default. mode and flag are read as strings and parsed,
     * so a stored number works too, and a value outside byte range wraps on the cast, e.g. 300
     * becomes 44.
     */
    public Account(JSONObject json) throws JSONException {
        super();
        if (json.has("ik")) {
            this.ik = json.getString("ik");
        }
        if (json.has("ikName")) {
            this.ikName = json.getString("ikName");
        }
        if (json.has("sn")) {
            this.serialNumber = json.getString("sn");
        }
        if (json.has("mode")) {
            this.mode = (byte) Integer.parseInt(json.getString("mode"));
        }
        if (json.has("encKey")) {
            String encryptedKey = json.getString("encKey");
            // "none" is the marker saveRecords writes for a null key.
            if (!encryptedKey.equals("none")) {
                this.encKey = Base64Codec.decode(encryptedKey);
            } else {
                this.encKey = null;
            }
        }
        if (json.has("pushUrl")) {
            this.pushUrl = json.getString("pushUrl");
        }
        if (json.has("flag")) {
            this.flag = (byte) Integer.parseInt(json.getString("flag"));
        }
        if (json.has("logoUrl")) {
            this.logoUrl = json.getString("logoUrl");
        }
        if (json.has("oldDeviceId")) {
            this.oldDeviceId = json.getString("oldDeviceId");
        }
        if (json.has("rand")) {
            this.rand = json.getString("rand");
        }
        if (json.has("isChange")) {
            this.isChange = json.getBoolean("isChange");
        }

        if (json.has("regUrl")) {
            this.regUrl = json.getString("regUrl");
        }

        if (json.has("pgUrl")) {
            this.pgUrl = json.getString("pgUrl");
        }

        // The history is stored as a JSON string inside the object and is parsed separately.
        if (json.has("pushIdHistory")) {
            this.pushIdHistory = parseHistory(json.getString("pushIdHistory"));
        }
    }

    /**
     * flag and pushUrl are not read here, so they stay at 1 and null.
     */
    public Account(JSONObject json, String oldDeviceId) throws JSONException {
        super();
        if (json.has("ik")) {
            this.ik = json.getString("ik");
        }
        if (json.has("ikName")) {
            this.ikName = json.getString("ikName");
        }
        if (json.has("sn")) {
            this.serialNumber = json.getString("sn");
        }
        if (json.has("mode")) {
            this.mode = (byte) Integer.parseInt(json.getString("mode"));
        }

        if (json.has("logoUrl")) {
            this.logoUrl = json.getString("logoUrl");
        }
        if (json.has("rand")) {
            this.rand = json.getString("rand");
        }
        if (json.has("encKey")) {
            this.encKey = Base64Codec.decode(json.getString("encKey"));
        }
        if (json.has("isChange")) {
            this.isChange = json.getBoolean("isChange");
        }
        // If the JSON already marks a change, its own oldDeviceId is kept. Otherwise the argument
        // becomes oldDeviceId and isChange is forced to true.
        if (isChange) {
            if (json.has("oldDeviceId")) {
                this.oldDeviceId = json.getString("oldDeviceId");
            }
        } else {
            this.oldDeviceId = oldDeviceId;
            this.isChange = true;
        }

        if (json.has("regUrl")) {
            this.regUrl = json.getString("regUrl");
        }

        if (json.has("pushIdHistory")) {
            this.pushIdHistory = parseHistory(json.getString("pushIdHistory"));
        }

        if (json.has("pgUrl")) {
            this.pgUrl = json.getString("pgUrl");
        }
    }

    /**
     * Turns a JSON object of id-to-number pairs into a map. Bad JSON or a non-numeric value throws
     * JSONException.
     */
    private Map<String, Long> parseHistory(String s) throws JSONException {
        JSONObject json = new JSONObject(s); // Invalid json exception is acceptable for this one.
        Map<String, Long> result = new HashMap<String, Long>();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            result.put(key, json.getLong(key));
        }
        return result;
    }

    public void recordPushId(String pushId) {
        if (pushIdHistory == null) {
            pushIdHistory = new HashMap<String, Long>();
        }
        // An id that is already present keeps its first timestamp.
        if (pushIdHistory.containsKey(pushId)) {
            return;
        }
        pushIdHistory.put(pushId, (new Date()).getTime());
    }

    @Override
    public Account clone() {
        // encKey and the history map are shared with the original rather than copied. logoUrl,
        // oldDeviceId, rand, pgUrl and isChange stay at their defaults.
        Account newAccount = new Account(this.ik, this.ikName, this.serialNumber, this.mode, this.encKey, this.pushUrl, this.flag);
        newAccount.regUrl = this.regUrl;
        newAccount.setPushIdHistory(this.pushIdHistory);
        return newAccount;
    }

    public Boolean getIsChange() {
        return isChange;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getOldDeviceId() {
        return oldDeviceId;
    }

    public String getPgUrl() {
        return pgUrl;
    }

    public Map<String, Long> getPushIdHistory() {
        // A null history returns a new empty map that is not kept, so additions to it are lost.
        // Use recordPushId to add entries.
        if (pushIdHistory == null) {
            return new HashMap<String, Long>();
        }
        return pushIdHistory;
    }

    public String getRand() {
        return rand;
    }

    /**
     * Keeps the entries recorded at or after the given id's time. For example, with a=100, b=200
     * and c=300, pruning b leaves b and c. A null or unknown id changes nothing.
     */
    public void prunePushIdHistory(String pushId) {
        if (pushIdHistory == null) {
            return;
        }
        if (pushId == null) {
            return;
        }
        if (!pushIdHistory.containsKey(pushId)) {
            return;
        }
        Map<String, Long> temp = new HashMap<String, Long>();
        // An id that maps to null is treated as time 0.
        long pushIdTime = (pushIdHistory.get(pushId) == null) ? 0 : pushIdHistory.get(pushId);
        for (Map.Entry<String, Long> entry : pushIdHistory.entrySet()) {
            if (entry.getValue() >= pushIdTime) {
                temp.put(entry.getKey(), entry.getValue());
            }
        }
        pushIdHistory = temp;
    }

    public void setPgUrl(String pgUrl) {
        this.pgUrl = pgUrl;
    }

    public void setPushIdHistory(Map<String, Long> pushIdHistory) {
        this.pushIdHistory = pushIdHistory;
    }

    public String getFormattedOldDeviceId() {
        // Puts a dash after the fifth character, e.g. 12345678 becomes 12345-678. oldDeviceId must
        // be non-null and at least five characters long.
        return oldDeviceId.substring(0, 5) + "-" + oldDeviceId.substring(5);
    }

}
