/*
 * Application start-up: runs ServiceInit first, then tags crash reports with the MOTP serial
 * number as the user id. If reading the serial throws IOException, the error is printed and
 * recorded with Crashlytics instead.
 */
package com.miterio.controller;

import android.app.Application;

import app.core.ServiceInit;

import com.miterio.motp.pro.MotpGenerator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public class MOTPApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ServiceInit init = new ServiceInit(this);
        init.initialize();

        // set up serial number
        try {
            MotpGenerator motp = new MotpGenerator(this);
            String serial = motp.getSerialNumber();

            FirebaseCrashlytics.getInstance().setUserId(serial);
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
