/*
 * Asks for the camera runtime permission and reports back to the activity that launched it.
 * onCreate reads the request id, which defaults to 1, the only value acted on, and the entry code,
 * which defaults to 21. It then either asks directly or first shows a rationale dialog. When the
 * system answers request 1, the activity sets result code 20 if the entry code was 20 and 21
 * otherwise, echoes the entry code as an extra, and finishes. The grant outcome itself is not
 * passed back.
 */
package com.miterio.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import app.core.DialogHelper;
import app.core.RequestUtils;

import com.miterio.motp.pro.R;

public class PermissionActivity extends Activity {
    private DialogHelper dialogHelper;
    public static String PERMISSION_REQUEST_KEY = "Q_PERMISSION";
    public static String ENTER_ACTIVITY_KEY = "ENTER_ACTIVITY";
    /**
     * Entry code from the launching intent, echoed back as an extra in the result.
     */
    private int enterActivity;
    private boolean requesting = false;
    private boolean checked = false;

    private void requestPermission(String permission, int permissionId) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, permissionId);
    }

    /**
     * Always true below API 23, where permissions are granted at install. For an app targeting
     * below API 23 on a newer device, PermissionChecker also consults app ops, because the plain
     * check reports granted there. Otherwise Context.checkSelfPermission decides.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * OK asks the system for the permission. Cancel finishes without setting a result, so the
     * launching activity receives RESULT_CANCELED.
     */
    private void showRationale(String title, String message, final String permission, final int requestId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permission, requestId);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the rationale first when the system says one is due, typically after an earlier
     * denial, and otherwise asks at once. Either way the answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestCameraPermission() {
        // request code 1: camera permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            showRationale("", this.getString(R.string.privacy_camera), Manifest.permission.CAMERA, 1);
        } else {
            requestPermission(Manifest.permission.CAMERA, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!RequestUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_permission);
        dialogHelper = new DialogHelper(this);
        Intent i = getIntent();
        int requestId = i.getIntExtra(PERMISSION_REQUEST_KEY, 1);

        enterActivity = i.getIntExtra(ENTER_ACTIVITY_KEY, 21);

        if (requestId == 1) {
            this.requestCameraPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permission, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestId, permission, grantResults);
        // A request id other than 1 leaves this activity open.
        requesting = false;

        if (requestId == 1) {
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt(ENTER_ACTIVITY_KEY, enterActivity);
            i.putExtras(bundle);

            // Example: entering with 20 yields result code 20; entering with the default 21, or
            // any other value, yields 21.
            if (enterActivity == 20) {
                setResult(20, i);
            } else {
                setResult(21, i);
            }

            finish();
        }

    }
}
