/*
 * Keeps all PushRecords as one encrypted string under "recordStore" in the default
 * SharedPreferences. Saving turns the list into a JSON array, encrypts it with a fixed
 * SHA-256-derived key through CtrCipher.cbcCrypt and Base64-encodes it. Loading reverses these
 * steps and sorts the records newest first. The records field caches the full list from the last
 * load. Add, update, hasRecord and setRecordStatus reload it themselves, while deleteRecord and
 * deleteRecords only work on a list an earlier call has loaded.
 */
package com.miterio.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.crypto.CtrCipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordStore
{
    private CtrCipher cipher;
    /**
     * Always the full, unfiltered list from the latest load, even when a caller asked for one
     * serial number; null before any successful load and after clearAll.
     */
    private List<PushRecord> records;
    private Context context;

    public RecordStore(Context context)
    {
        this.context = context;

        MessageDigest sha256;
        try
        {
            sha256 = MessageDigest.getInstance("SHA-256");
            byte[] keySrc = "PUSH_RECORD_KEY_SEED".getBytes();
            // Only the first 19 bytes of the seed are hashed; the count is part of the key, so
            // changing it makes stored records unreadable.
            sha256.update(keySrc, 0, 19);
            byte[] password = sha256.digest();
            cipher = new CtrCipher(password);
        }
        catch (NoSuchAlgorithmException e)
        {
            // A failure here leaves cipher null; later loads then return null and saves store
            // nothing, because the resulting exceptions are caught.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the records whose sn equals the argument, or all of them when sn is null. It returns
     * null when nothing is stored, or when decrypting or parsing fails anywhere, so one bad entry
     * loses the whole list.
     */
    private List<PushRecord> loadRecords(String sn)
    {
        String recordStore = PreferenceManager.getDefaultSharedPreferences(context).getString("recordStore", null);

        if (recordStore != null)
        {
            try
            {
                byte[] decData = Base64.decode(recordStore, Base64.DEFAULT);
                decData = cipher.cbcCrypt(Cipher.DECRYPT_MODE, null, decData);

                JSONArray allRecs = new JSONArray(new String(decData));
                int size = allRecs.length();
                PushRecord[] recArray = new PushRecord[size];

                for (int i = 0; i < allRecs.length(); i++)
                {
                    JSONObject r = allRecs.getJSONObject(i);
                    PushRecord pr = new PushRecord();
                    // recvTime, mode, status, flag and pst are read with get methods and must be
                    // present, while the text fields use optString and default to "".
                    pr.setRecvTime(r.getLong("recvTime"));
                    pr.setMode(r.getInt("mode"));
                    pr.setTitle(r.optString("title"));
                    pr.setPlainText(r.optString("plainText"));
                    pr.setOtp(r.optString("otp"));
                    pr.setStatus(r.getInt("status"));
                    pr.setSn(r.optString("sn"));
                    pr.setFlag(r.getInt("flag"));
                    pr.setTrno(r.optString("trno"));
                    pr.setPst(r.getLong("pst"));

                    if (r.has("pgUrl"))
                    {
                        pr.setPgUrl(r.getString("pgUrl"));
                    }

                    if (r.has("isManual"))
                    {
                        pr.setManual(r.getBoolean("isManual"));
                    }

                    if (r.has("pgId"))
                    {
                        pr.setPgId(r.getString("pgId"));
                    }

                    recArray[i] = pr;
                }

                // Sorts newest first: receive times 100, 300, 200 come out as 300, 200, 100.
                Arrays.sort(recArray, new RecordTimeComparator());

                records = new ArrayList<PushRecord>();
                List<PushRecord> toRet = new ArrayList<PushRecord>();
                for (int i = 0; i < recArray.length; i++)
                {
                    PushRecord rec = recArray[i];
                    records.add(rec);

                    if (sn == null || sn.equals(rec.getSn()))
                    {
                        toRet.add(rec);
                    }
                }

                return toRet;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Rewrites the whole list every time; an encryption or JSON error is only printed, and the
     * earlier stored value stays in place.
     */
    private void saveRecords(List<PushRecord> recs)
    {

        try
        {
            JSONArray allRecs = new JSONArray();
            for (PushRecord rec : recs)
            {
                JSONObject r = new JSONObject();
                r.put("recvTime", rec.getRecvTime());
                r.put("mode", rec.getMode());
                r.put("title", rec.getTitle());
                r.put("plainText", rec.getPlainText());
                r.put("otp", rec.getOtp());
                r.put("status", rec.getStatus());
                r.put("sn", rec.getSn());
                r.put("flag", rec.getFlag());
                r.put("trno", rec.getTrno());
                r.put("pst", rec.getPst());
                // JSONObject.put with a null value leaves the key out, so a null pgUrl or pgId is
                // simply absent, and loading keeps it null through the has checks.
                r.put("pgUrl", rec.getPgUrl());
                r.put("isManual", rec.isManual());
                r.put("pgId", rec.getPgId());

                allRecs.put(r);
            }

            String saveStr = allRecs.toString();
            byte[] encData = cipher.cbcCrypt(Cipher.ENCRYPT_MODE, null, saveStr.getBytes());

            String encStr = Base64.encodeToString(encData, Base64.DEFAULT);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("recordStore", encStr);
            // commit writes synchronously, so the new data is on disk before the caller continues.
            editor.commit();

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Uses the Context passed in rather than the stored one, and drops the cache, so deleteRecord
     * then returns -1 until something reloads.
     */
    public int clearAll(Context activity)
    {
        records = null;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.remove("recordStore");
        editor.commit();
        return 0;
    }

    public int deleteRecord(PushRecord rec)
    {
        if(records == null)
        {
        	System.out.println("deleteRecord, no record");
            return -1;
        }

        // Matches by receive time alone, so every cached record with the same recvTime is removed.
        records.removeIf(r -> r.getRecvTime() == rec.getRecvTime());
        saveRecords(records);
        return 0;
    }

    public int deleteRecords(List<PushRecord> recs)
    {
        if(records == null)
        {
        	System.out.println("deleteRecord, no record");
            return -1;
        }

        // removeAll relies on equals, which PushRecord does not override here, so only the same
        // objects returned by an earlier load are removed.
        records.removeAll(recs);
        saveRecords(records);
        return 0;
    }

    public List<PushRecord> getAllRecords()
    {

        return loadRecords(null);
    }

    public List<PushRecord> getRecords(String sn)
    {
        return loadRecords(sn);
    }

    /**
     * Reloads the full list and matches only by a non-empty pgId; records without a pgId never
     * match.
     */
    public boolean hasRecord(PushRecord rec)
    {
        records = getAllRecords();

        if (records == null)
        {
        	System.out.println("no record");
            records = new ArrayList<PushRecord>();
        }

        for(int i=0; i<records.size(); i++)
        {
            String recPgId = records.get(i).getPgId();

            if(recPgId != null && recPgId.length() > 0 && recPgId.equals(rec.getPgId()))
            {
                return true;
            }
        }

        return false;
    }

    public int addRecord(PushRecord rec)
    {
        records = getAllRecords();

        if (records == null)
        {
        	System.out.println("no record");
            records = new ArrayList<PushRecord>();
        }

        // Appends at the end; the next load re-sorts by receive time.
        records.add(rec);
        saveRecords(records);
        return 0;
    }

    public int updateRecord(PushRecord rec)
    {
        records = getAllRecords();

        if (records == null)
        {
        	System.out.println("no record");
            records = new ArrayList<PushRecord>();
        }

        // Replaces every record with the same non-empty pgId, in place, and saves even when
        // nothing matched.
        for(int i=0; i<records.size(); i++)
        {
            String recPgId = records.get(i).getPgId();

            if(recPgId != null && recPgId.length() > 0 && recPgId.equals(rec.getPgId()))
            {
                records.remove(i);
                records.add(i, rec);
            }
        }

        saveRecords(records);
        return 0;
    }

    public boolean setRecordStatus(PushRecord r, int status)
    {
        records = getAllRecords();

        if (records == null)
        {
            return false;
        }

        for (PushRecord rec : records)
        {
            String pgId = rec.getPgId();
            long recvTime = rec.getRecvTime();
            String otp = rec.getOtp();

            // Matches by non-empty pgId, or else by equal receive time and OTP; only the first
            // match in newest-first order gets the new status.
            if ((pgId != null && pgId.length() > 0 && pgId.equals(r.getPgId())) ||
                (recvTime == r.getRecvTime() && otp.equals(r.getOtp())))
            {
                rec.setStatus(status);
                saveRecords(records);
                return true;
            }
        }

        saveRecords(records);
        return false;
    }
}
