/*
 * Parses a pipe-separated registration string into 2FA or push fields and chooses the layout by
 * the number of fields. Callers construct it with the raw text, call parse, and then read the
 * getters. Before parse, status is -1 and the fields are null.
 */
package com.miterio.motp.pro;

import app.core.Base64Codec;
import lib.app.core.codec.CodecException;

public class RawRegistrationRecord {
    private String rawRecord;

    private int status = -1; // -1 : unknown, 0: 2FA, 1: Push service
    // 2FA fields
    private String regUrl;// regurl
    private String logoUrl;
    private String account;
    private String ik;
    private byte[] serverNonce;
    private String serverName;
    // Push service fields
    private String pgUrl;
    private byte[] pushKey;
    private String pushUrl;
    private String psAccountId;
    /**
     * Stays -1 unless an 11-field record supplies a value.
     */
    private int sequence = -1;

    /**
     * Starts at 1 and is set to 1 again for push records, so it is 1 in every case.
     */
    private byte flag = 1;

    public RawRegistrationRecord(String rawRecord) {
        this.rawRecord = rawRecord;
    }

    public int getStatus() {
        return status;
    }

    public int getSequence() {
        return sequence;
    }

    public byte getFlag() {
        return flag;
    }

    public String getIk() {
        return ik;
    }

    public String getPsAccountId() {
        return psAccountId;
    }

    public byte[] getPushKeyBytes() {
        return pushKey;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getServerName() {
        return serverName;
    }

    public byte[] getServerNonceBytes() {
        return serverNonce;
    }

    public String getRegUrl() {
        return regUrl;
    }

    public String getAccount() {
        return account;
    }

    // parse str to registration data bytes
    public int parse() {
        // Pipe-separated fields: regUrl|account|logoUrl|ik, optionally followed by more fields
        String[] infos = rawRecord.split("\\|");
        // Four fields give a plain 2FA record: regUrl, account, logoUrl and ik.
        if ((infos != null) && infos.length == 4) {
            regUrl = infos[0];
            account = infos[1];//account
            logoUrl = infos[2];
            ik = infos[3];
            status = 0;
            return 0;
        } else if ((infos != null) && infos.length == 5) {
            regUrl = infos[0];
            account = infos[1];//account
            logoUrl = infos[2];
            ik = infos[3];
            // The fifth field is the Base64 server nonce. If it fails to decode, the nonce stays
            // null and the record still counts as 2FA.
            String str = infos[4];
            try {
                serverNonce = Base64Codec.decodeStrict(str);
            } catch (CodecException e) {
                e.printStackTrace();
            }
            status = 0;
            return 0;

        } else if ((infos != null) && infos.length >= 9) {
            regUrl = infos[0];
            account = infos[1];
            logoUrl = infos[2];
            ik = infos[3];

            // Push record: key, push url, server name, push account id, and an optional sequence at index 10
            try {
                // A bad Base64 key or sequence returns -1, but by then the four leading fields are
                // already set.
                pushKey = Base64Codec.decodeStrict(infos[5]);
                pushUrl = infos[6];
                serverName = infos[7];
                psAccountId = infos[8];
                if (infos.length == 11) {
                    // Only an 11-field record carries a sequence; 9 or 10 fields leave it at -1.
                    sequence = Integer.parseInt(infos[10]);
                }
                flag = 1;
                status = 1;
            } catch (CodecException | NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }
        return -1;
    }
}
