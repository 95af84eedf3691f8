package com.miterio.controller;

import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Base of the tests that run the app: the Application is created on first use, after the device's
 * ANDROID_ID is set (a device has one before any app starts; Robolectric's settings start empty).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {

    @Before
    public void setUpDevice() {
        // Runs before each test. With the application loaded lazily, this happens before the
        // Application is created on first use.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f2c7a19d04be3a1");
    }
}
