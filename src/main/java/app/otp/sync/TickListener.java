/*
 * Gets OtpTicker's updates on each new code: seconds left with the period, and the code string
 * itself.
 */
package app.otp.sync;

public interface TickListener {
    void onTick(long timeLeft, long period);
    void onCode(String otpCode);
}
