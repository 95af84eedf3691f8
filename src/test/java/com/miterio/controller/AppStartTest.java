package com.miterio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.miterio.controller.fragments.RegisterFragment;
import com.miterio.motp.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class AppStartTest extends AppTestCase {

    @Test
    public void consentThenMainScreenOnRegisterPage() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built; the flow below runs with it already given.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.findViewById(R.id.btn_start_confirm).isShown());
        // Nothing starts until the user confirms.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);

        start.findViewById(R.id.btn_start_confirm).performClick();
        ShadowLooper.idleMainLooper();
        // The click only records the start of MOTPActivity, so the test builds that activity
        // itself from the recorded intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MOTPActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof RegisterFragment);
        // With no account yet, the register page is shown and the bottom bar is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.layout_bottom).getVisibility());
    }
}
