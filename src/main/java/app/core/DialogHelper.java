package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.miterio.motp.pro.R;

/**
 * The app's dialogs, built with AlertDialog.Builder on the given activity.
 */
public class DialogHelper {

    private final Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void showAlert(String msg, DialogInterface.OnClickListener listener) {
        showTitledAlert(null, msg, listener);
    }

    /**
     * Not cancelable, so back and outside taps do nothing and only the button closes it; a null
     * listener just dismisses.
     */
    public void showTitledAlert(String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Returned so the caller can close it with dismissProgressDialog; until then back does not
     * close it.
     */
    public ProgressDialog showProgressDialog(String title, String msg) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public void dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                // dismiss throws IllegalArgumentException when the dialog's window is already
                // detached, as after its activity is gone; it is logged and ignored.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void showConfirmDialog(String msg, String positiveText, DialogInterface.OnClickListener positive,
                                  String negativeText, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .show();
    }

    public void showConfirmDialog(String msg, DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative) {
        showTitledConfirmDialog(null, msg, positive, negative);
    }

    public void showTitledConfirmDialog(String title, String msg, DialogInterface.OnClickListener positive,
                                        DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative)
                .show();
    }

    /**
     * Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public void showChoiceDialog(int msg, int positiveText, int negativeText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .show();
    }

    /**
     * Takes string resource ids, resolved against the activity.
     */
    public void showInfoDialog(int title, int msg, DialogInterface.OnClickListener listener) {
        showTitledAlert(activity.getString(title), activity.getString(msg), listener);
    }

    public void showYesNoDialog(int title, int msg, DialogInterface.OnClickListener yes,
                                DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, no)
                .show();
    }

    /**
     * One listener for all three buttons; the neutral "not ask again" choice arrives as
     * BUTTON_NEUTRAL.
     */
    public void showOptionsDialog(int title, int msg, DialogInterface.OnClickListener listener, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setNeutralButton(R.string.not_ask_again, listener)
                .show();
    }

    /**
     * Created but not shown; the listener's which is the index of the tapped entry in items.
     */
    public Dialog createListDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, listener)
                .create();
    }

    /**
     * Created but not shown. The cancel listener comes before the ok listener here.
     */
    public Dialog createViewDialog(String title, View view, DialogInterface.OnClickListener cancel,
                                   DialogInterface.OnClickListener ok) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .create();
    }

    /**
     * Uses the view's window token; a null view or a missing service does nothing.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
