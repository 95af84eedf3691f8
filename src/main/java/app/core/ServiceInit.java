package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miterio.motp.pro.g.Account;

import java.util.Vector;

/**
 * The push-token service: fetches the Firebase push token and keeps it in the default preferences.
 */
public class ServiceInit {

    private final Context context;

    public ServiceInit(Context context) {
        // The application context lets the token listener, which may run later, outlive the caller
        // without holding an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Refreshes the stored push token at start.
     */
    public void initialize() {
        registerPush();
    }

    /**
     * Asks for the push token; on success it is stored as "PREF_PUSH_ID_FCM", and as "PREF_PUSH_ID"
     * where none is stored yet.
     */
    public Task<String> registerPush() {
        // The returned task lets callers add their own listeners; on failure nothing is stored.
        return FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (token == null) {
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_PUSH_ID_FCM", token);
                // PREF_PUSH_ID keeps the first token ever stored, while PREF_PUSH_ID_FCM always
                // holds the latest.
                if (prefs.getString("PREF_PUSH_ID", null) == null) {
                    editor.putString("PREF_PUSH_ID", token);
                }
                editor.apply();
            }
        });
    }

    /**
     * Records the current push token in the id history of every account that has a push key.
     */
    public void updateAccounts(Vector<Account> accounts) {
        // Reads the stored token, so nothing is recorded until a registerPush success has been
        // applied.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_PUSH_ID_FCM", null);
        if (token == null || accounts == null) {
            return;
        }
        for (Account account : accounts) {
            if (account.encKey != null && account.encKey.length != 0) {
                account.recordPushId(token);
            }
        }
    }
}
