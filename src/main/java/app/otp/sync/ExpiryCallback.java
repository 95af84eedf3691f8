/*
 * Callback that OtpTicker calls when a requested counter is not ahead of the current 30-second
 * window.
 */
package app.otp.sync;

public interface ExpiryCallback {
    void onExpired();
}
