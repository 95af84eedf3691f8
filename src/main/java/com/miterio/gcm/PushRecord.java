/*
 * Holds one stored push notification: receive time, mode, title, text, OTP, status, serial number,
 * flag, transaction number, PST, page URL and id, and whether it was manual. It can cross
 * component boundaries as a Parcelable, written and read field by field in one fixed order.
 * RecordStore turns it to and from JSON for storage.
 */
package com.miterio.gcm;

import android.os.Parcel;
import android.os.Parcelable;

public class PushRecord implements Parcelable
{

    private long recvTime;
    private int mode;
    /**
     * String fields start as "" so records built with the no-argument constructor never carry null
     * text; pgUrl and pgId have no default and start null.
     */
    private String title = "";
    private String plainText = "";
    private String otp = "";
    private int status;
    private String sn = "";
    private int flag;
    private String trno = "";
    private long pst = 0;
    private String pgUrl;
    private boolean isManual;
    private String pgId;

    /**
     * Lets Android rebuild instances and arrays when unparcelling; a Parcelable must expose this
     * field as a public static named CREATOR.
     */
    public static final Parcelable.Creator<PushRecord> CREATOR = new Parcelable.Creator<PushRecord>()
            {
                public PushRecord createFromParcel(Parcel in) {
                    return new PushRecord(in);
                }

                public PushRecord[] newArray(int size) {
                    return new PushRecord[size];
                }
            };

            public PushRecord(){}

            /**
             * Reads in exactly the order writeToParcel writes, because a Parcel has no field
             * names. Reordering or adding a field on one side only shifts every later value.
             * isManual comes back from an int, where any non-zero value means true.
             */
            private PushRecord(Parcel in)
            {
                recvTime = in.readLong();
                mode = in.readInt();
                title  = in.readString();
                plainText = in.readString();
                otp = in.readString();
                status = in.readInt();
                sn = in.readString();
                flag = in.readInt();
                trno = in.readString();
                pst = in.readLong();
                pgUrl = in.readString();
                isManual = in.readInt() != 0;
                pgId = in.readString();
            }

    public int getFlag()
    {
        return flag;
    }

    public int getMode()
    {
        return mode;
    }

    public String getOtp()
    {
        return otp;
    }

    public long getPst()
    {
        return pst;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public String getPgId()
    {
        return pgId;
    }

    public String getPgUrl()
    {
        return pgUrl;
    }

    public String getPlainText()
    {
        return plainText;
    }

    public long getRecvTime()
    {
        return recvTime;
    }

    public String getSn()
    {
        return sn;
    }

    public int getStatus()
    {
        return status;
    }

    public String getTitle()
    {
        return title;
    }

    public String getTrno()
    {
        return trno;
    }

    public boolean isManual()
    {
        return isManual;
    }

    public void setFlag(int i)
    {
        flag = i;
    }

    public void setManual(boolean flag)
    {
        isManual = flag;
    }

    public void setMode(int i)
    {
        mode = i;
    }

    public void setOtp(String s)
    {
        otp = s;
    }

    public void setPst(long l)
    {
        pst = l;
    }

    public void setPgId(String s)
    {
        pgId = s;
    }

    public void setPgUrl(String s)
    {
        pgUrl = s;
    }

    public void setPlainText(String s)
    {
        plainText = s;
    }

    public void setRecvTime(long l)
    {
        recvTime = l;
    }

    public void setSn(String s)
    {
        sn = s;
    }

    public void setStatus(int i)
    {
        status = i;
    }

    public void setTitle(String s)
    {
        title = s;
    }

    public void setTrno(String s)
    {
        trno = s;
    }

    /**
     * Any field added here must be added at the same position in the Parcel constructor; the
     * boolean is stored as 1 or 0 because Parcel is written with ints here.
     */
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeLong(recvTime);
        parcel.writeInt(mode);
        parcel.writeString(title);
        parcel.writeString(plainText);
        parcel.writeString(otp);
        parcel.writeInt(status);
        parcel.writeString(sn);
        parcel.writeInt(flag);
        parcel.writeString(trno);
        parcel.writeLong(pst);
        parcel.writeString(pgUrl);
        parcel.writeInt(isManual ? 1 : 0);
        parcel.writeString(pgId);


    }

}
