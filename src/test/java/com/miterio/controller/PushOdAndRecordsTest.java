package com.miterio.controller;

import static com.miterio.controller.service.PushSignInTest.alert;
import static com.miterio.controller.service.PushSignInTest.idle;
import static com.miterio.controller.service.PushSignInTest.now;
import static com.miterio.controller.service.PushSignInTest.text;
import static com.miterio.controller.service.PushSignInTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.controller.fragments.RecordFragment;
import com.miterio.controller.service.PushNotifyActivity;
import com.miterio.controller.service.PushSignInTest;
import com.miterio.gateway.GatewayServer;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Drives the push sign-in, one-time-code and records pages end to end, using PushSignInTest's
 * gateway, app and helpers rather than its own.
 */
public class PushOdAndRecordsTest extends AppTestCase {
    /**
     * This is held rather than extended, so setUp and tearDown must call push's own; otherwise its
     * gateway and app are not made or torn down for each test.
     */
    final PushSignInTest push = new PushSignInTest();

    @Before
    public void setUp() throws Exception {
        push.setUp();
        // The permission is granted and overlays refused up front, so neither a permission screen
        // nor an overlay prompt interrupts the flows under test.
        shadowOf(push.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(false);
        // No "what's new" notice nor overlay prompt on the main screen.
        PreferenceManager.getDefaultSharedPreferences(push.app).edit().putInt("PREF_UPDATE", 390)
                .putBoolean("not_ask_again", true).commit();
    }

    @After
    public void tearDown() {
        push.tearDown();
    }

    /**
     * A null page opens the main screen's default page. The looper is drained so the fragment is
     * in place before any view lookup.
     */
    MOTPActivity mainOn(String page) {
        Intent i = new Intent(push.app, MOTPActivity.class).putExtra("PAGE", page);
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class, i).setup().get();
        idle(Duration.ZERO);
        return main;
    }

    /**
     * Fails here if another page is shown, rather than later on a null list.
     */
    static ViewGroup rows(MOTPActivity main) {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof RecordFragment);
        return main.findViewById(R.id.listRecord);
    }

    static String cell(ViewGroup rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Clicks a DialogInterface.BUTTON_* button of the newest alert, then idles so its handler has
     * run.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(Duration.ZERO);
    }

    @Test
    public void newUserConfirmsOneLetsOneTimeOutAndGetsAnOtp() throws Exception {
        // The app is open: each push opens at once; answered, the sign-in screen returns to the records.
        mainOn(null);
        Activity si = push.open(push.deliver("Sign-in", push.msg("pg1", "SI", "Sign in?", 6, now(), true)));
        si.findViewById(R.id.btnYes).performClick();
        // Polled because the status is not set by the click itself but only once the answer has
        // gone through.
        waitFor(() -> push.record("pg1").getStatus() == 1);
        // The sign-in screen goes back to the records only after a delay, so its started intent is
        // read after 1.5 s.
        idle(Duration.ofMillis(1500));
        assertEquals("PAGE_RECORD", shadowOf(si).getNextStartedActivity().getStringExtra("PAGE"));

        push.open(push.deliver("Sign-in", push.msg("pg2", "SI", "Sign in again?", 6, now(), true)));
        // Left unanswered for over a minute, pg2 must end up reported by the gateway as TIMED_OUT.
        idle(Duration.ofSeconds(61));
        waitFor(() -> GatewayServer.TIMED_OUT.equals(push.gw.pgState("pg2")));

        Activity od = push.open(push.deliver("Your code", push.msg("od1", "OD", "482913", 0, now(), true)));
        assertEquals(od.getString(R.string.otp) + "482913", text(od, R.id.tvOTP));
        // Index 0 is the newest record, the code just opened; a code is stored with mode 0.
        assertEquals(0, new RecordStore(push.app).getAllRecords().get(0).getMode());
        od.findViewById(R.id.btnBackRecord).performClick();
        Intent records = shadowOf(od).getNextStartedActivity();
        assertEquals("PAGE_RECORD", records.getStringExtra("PAGE"));

        // The main screen is built from the exact intent the code screen started, so its PAGE
        // extra alone picks the records page.
        ViewGroup rows = rows(Robolectric.buildActivity(MOTPActivity.class, records).setup().get());
        // Newest first: the code, the timed-out pg2, then the confirmed pg1.
        assertEquals(3, rows.getChildCount());
        assertEquals("Your code", cell(rows, 0, R.id.tvTitle));
        assertEquals(od.getString(R.string.record_status_timeout), cell(rows, 1, R.id.tvStatus));
        assertEquals(od.getString(R.string.record_status_comfirm), cell(rows, 2, R.id.tvStatus));
    }

    @Test
    public void fetchingByHandWalksTheHistoryAndShowsTheLastError() throws Exception {
        Vector<Account> accounts = AccountStorage.loadRecords(push.app);
        // With the current id, these two make three ids in the history to fetch under.
        accounts.get(0).getPushIdHistory().put("old-1", 1000L);
        accounts.get(0).getPushIdHistory().put("old-2", 2000L);
        AccountStorage.saveRecords(push.app, accounts);
        // Read back after saving, so the order is the stored one; index 2 is the last id asked.
        List<String> ids = new ArrayList<>(AccountStorage.loadRecords(push.app).get(0).getPushIdHistory().keySet());

        // Nothing waiting: every id is asked, and the last one's 66003 is shown in words.
        MOTPActivity main = mainOn(null);
        main.findViewById(R.id.btnGetPush).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.manually_error_66003), alert());
        // Only requests carrying a pushId are counted, one for each id in the history.
        assertEquals(3, push.gw.requests().stream().filter(r -> r.get("pushId") != null).count());

        // A push waiting under the last id: the earlier ids' 66003 are passed by, the push opens.
        push.queueUnder = ids.get(2);
        // Here msg only queues the push under queueUnder; nothing is delivered yet.
        push.msg("pgm", "SI", "Fetched by hand?", 6, now(), true);
        // Dismisses the earlier 66003 alert before fetching again.
        press(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.btnGetPush).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent notify = shadowOf(main).getNextStartedActivity();
        assertEquals(PushNotifyActivity.class.getName(), notify.getComponent().getClassName());
        assertTrue(notify.getBooleanExtra("isManual", false));
        push.open(notify).findViewById(R.id.btnYes).performClick();
        waitFor(() -> push.record("pgm").getStatus() == 1);
        // Although fetched under an older id, the answer reports the current token as
        // latestPushId.
        assertEquals(push.token, push.gw.answer("pgm").get("latestPushId"));
        assertTrue(push.record("pgm").isManual());
    }

    @Test
    public void recordsPageListsOpensDeletesAndClears() throws Exception {
        // The four times are a second apart and added oldest first, so the list shows them in
        // reverse.
        long t = now();
        add(1, 1, "Confirmed one", t - 4000);
        add(1, 3, "Timed out one", t - 3000);
        add(1, 2, "Rejected one", t - 2000);
        add(0, 0, "Code", t - 1000);
        MOTPActivity main = mainOn("PAGE_RECORD");
        ViewGroup rows = rows(main);
        String[] titles = {"Code", "Rejected one", "Timed out one", "Confirmed one"};
        // The code row has no status text and no icon, so index 0 skips both checks.
        int[] statuses = {0, R.string.record_status_cancel, R.string.record_status_timeout,
                R.string.record_status_comfirm};
        int[] icons = {0, R.drawable.record_cancel, R.drawable.record_timeout, R.drawable.record_confirm};
        assertEquals(4, rows.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], cell(rows, i, R.id.tvTitle));
            assertEquals(i == 0 ? "" : main.getString(statuses[i]), cell(rows, i, R.id.tvStatus));
            if (i > 0) {
                assertEquals(icons[i], shadowOf(((ImageView) rows.getChildAt(i).findViewById(R.id.imgStatus))
                        .getDrawable()).getCreatedFromResId());
            }
        }

        // Row 3 is the confirmed sign-in (mode 1) and opens RecordSIActivity. Row 0 is a code and
        // opens RecordODActivity.
        rows.getChildAt(3).performClick();
        Activity rec = Robolectric.buildActivity(RecordSIActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals(main.getString(R.string.record_status_comfirm), text(rec, R.id.tvState));
        rows.getChildAt(0).performClick();
        rec = Robolectric.buildActivity(RecordODActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("OTP : 111111", text(rec, R.id.tvOTP));

        // A long press deletes one, the remove button all, each only once confirmed.
        longPress(rows.getChildAt(1));
        assertEquals(main.getString(R.string.delete) + " Rejected one", alert());
        assertNull(shadowOf(main).getNextStartedActivity()); // the press does not also open it
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, new RecordStore(push.app).getAllRecords().size());
        rows.getChildAt(1).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The list updates in place, so the next older record moves up to row 1.
        assertEquals(3, rows.getChildCount());
        assertEquals("Timed out one", cell(rows, 1, R.id.tvTitle));
        assertEquals(3, new RecordStore(push.app).getAllRecords().size());

        main.findViewById(R.id.btnRemove).performClick();
        assertEquals(main.getString(R.string.remove_all_record), alert());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, rows.getChildCount());
        main.findViewById(R.id.btnRemove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows.getChildCount());
        // Once every record is cleared the store returns null, not an empty list.
        assertNull(new RecordStore(push.app).getAllRecords());

        // With no accounts left, the page's buttons still work.
        AccountStorage.saveRecords(push.app, new Vector<>());
        main = mainOn("PAGE_RECORD");
        main.findViewById(R.id.btnBack).performClick();
        idle(Duration.ZERO);
        assertTrue(main.isFinishing()); // the main page has nothing to show
    }

    /** A finger held on a view past the long-press time, then lifted. */
    static void longPress(View v) {
        // Down and up both fall at 0,0 so the up lands on the view. The up's 1000 ms event time
        // matches the idle between.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // One second is well past the long-press timeout.
        idle(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(Duration.ZERO);
    }

    @Test
    public void untitledRecordKeepsTheOthersAndAnEarlierLoadsRecordDeletes() {
        // A record with a null title must not keep the others from loading.
        add(0, 0, null, now() - 1000);
        add(0, 0, "Code", now());
        RecordStore store = new RecordStore(push.app);
        List<PushRecord> earlier = store.getAllRecords();
        assertEquals(2, earlier.size());
        // A second load between reading and deleting must not stop the object from the earlier
        // load from finding its stored record.
        store.getAllRecords();
        store.deleteRecord(earlier.get(0));
        assertEquals(1, new RecordStore(push.app).getAllRecords().size());
    }

    /** A record as PushSIActivity (mode 1, with its pg_id) or PushODActivity (mode 0) stores it. */
    void add(int mode, int status, String title, long time) {
        PushRecord r = new PushRecord();
        r.setRecvTime(time);
        r.setSn(push.sn);
        r.setMode(mode);
        r.setTitle(title);
        r.setOtp("111111");
        // Only sign-in records carry a pg id. Building it from the time keeps each one distinct.
        r.setPgId(mode == 1 ? "pg-" + time : null);
        r.setStatus(status);
        new RecordStore(push.app).addRecord(r);
    }
}
