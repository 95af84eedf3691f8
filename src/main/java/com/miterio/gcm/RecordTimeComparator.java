/*
 * Orders push records by receive time, newest first, for RecordStore's sort.
 */
package com.miterio.gcm;

import java.util.Comparator;

public class RecordTimeComparator implements Comparator<PushRecord>
{
    public int compare(PushRecord r1, PushRecord r2)
    {
        long t1 = r1.getRecvTime();
        long t2 = r2.getRecvTime();

        // Explicit comparisons avoid the overflow that subtracting two long times could cause.
        if (t1 < t2)
        {
            return 1;
        }
        else if (t1 > t2)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
