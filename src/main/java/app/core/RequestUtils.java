package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.miterio.controller.ScannerActivity;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class RequestUtils {

    /** The request code the QR scanner is started with (ZXing's IntentIntegrator code). */
    public static final int SCAN_REQUEST_CODE = 0x0000c0de;

    /**
     * Posts the parameters as an application/x-www-form-urlencoded form and returns the reply body,
     * or null when the request fails or the server answers with an error status.
     */
    public static String postForm(List<NameValuePair> parameters, String url) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined as name=value&...; a null value sends the name with an empty value,
            // e.g. "a=1&b=".
            for (NameValuePair pair : parameters) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // URLEncoder does form encoding, so a space becomes '+' and '&' becomes %26.
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) {
                    form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 30 s between reads; a timeout is an IOException and yields null.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Declares Content-Length as the UTF-8 byte count, so exactly body.length bytes must
            // be written.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // Statuses of 400 and up return null without reading the error body, so callers cannot
            // tell them from network failures.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers a null parameter list and a URL whose connection is not
            // HTTP, such as file:.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The "SCREENSHOT" flag of the default preferences, toggled by the hidden ten-tap switch of the
     * device info page; off unless set.
     */
    public static boolean isScreenshotEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SCREENSHOT", false);
    }

    /**
     * A heuristic over build properties; any one match counts as an emulator.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /**
     * Opens the QR scanner; its result (the "data" extra) comes back to the activity's
     * onActivityResult.
     */
    public static void launchQrScanner(Activity activity) {
        Intent intent = new Intent(activity, ScannerActivity.class);
        activity.startActivityForResult(intent, SCAN_REQUEST_CODE);
    }
}
