/*
 * Keeps two values in a private SharedPreferences file named after this class: the last stored app
 * version code and a string set under UPDATE_LIST. getAppVersionCode reads the installed version
 * from PackageManager, so a caller can compare it with getStoredVersion and then record it with
 * setStoredVersion.
 */
package com.miterio.motp.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class MachineCodeStore {
    private final static String APP_VERSION_KEY = "APP_VERSION_KEY";
    private final static String UPDATE_LIST = "UPDATE_LIST";

    /**
     * Throws a RuntimeException if PackageManager cannot find this app's own package.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int getStoredVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences(MachineCodeStore.class.getSimpleName(), Context.MODE_PRIVATE);
        // Integer.MIN_VALUE means nothing has been stored yet, and it differs from any positive
        // version code.
        return settings.getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
    }

    public static void setStoredVersion(Context context, int version) {
        SharedPreferences settings = context.getSharedPreferences(MachineCodeStore.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(APP_VERSION_KEY, version);
        editor.apply();
    }

    public static Set<String> getUpdateList(Context context) {
        SharedPreferences settings = context.getSharedPreferences(MachineCodeStore.class.getSimpleName(), Context.MODE_PRIVATE);
        Set<String> list = new HashSet<String>();
        // String sets exist only from Honeycomb on, so older systems always get an empty set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            list = settings.getStringSet(UPDATE_LIST, new HashSet<String>());
        }
        return list;
    }

    public static void setUpdateList(Context context, Set<String> list) {
        // Does nothing below Honeycomb, which matches the empty result of getUpdateList there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SharedPreferences settings = context.getSharedPreferences(MachineCodeStore.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putStringSet(UPDATE_LIST, list);
            // commit() writes synchronously, unlike the apply() call in setStoredVersion.
            editor.commit();
        }
    }
}
