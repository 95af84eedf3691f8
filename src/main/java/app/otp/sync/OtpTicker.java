/*
 * Keeps an OTP counter based on 30-second time windows and makes a new code every second through a
 * Handler. start syncs the counter to a caller-given value, makes a first code and starts the
 * ticker. Each tick advances the counter, asks the generator for a challenge HOTP when the account
 * has a device id and rand (a plain HOTP otherwise), and passes the code and seconds left to the
 * listener. remaining counts how many windows the counter runs ahead of the clock, and nextCounter
 * can raise it. setAccount must come before start because isAccountReady reads the account.
 */
package app.otp.sync;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.g.Account;

public class OtpTicker {
    private Account account;
    private MotpGenerator generator;
    private int digits = 6;
    /**
     * Window index is Unix seconds divided by 30, so 90 seconds after the epoch is window 3.
     */
    private long window = (new Date()).getTime() / 1000 / 30;
    private Date lastUpdate = new Date();
    /**
     * How many windows counter leads the current window; never negative.
     */
    private int remaining = 0;
    private long counter = (new Date()).getTime() / 1000 / 30 + remaining;
    private final long period = 30;
    /**
     * Passed to the listener as its period: 30, plus 30 for each pending step.
     */
    private long delay = period;

    private Handler handler;
    private TickListener listener;

    /**
     * Seconds field of the date in UTC, from 0 to 59.
     */
    private int getSecondOfMinute(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Integer.valueOf(format.format(date));
    }

    private boolean isAccountReady() {
        boolean retVal = true;
        if( account.getOldDeviceId() == null || account.getOldDeviceId().length() == 0) {
            retVal = false;
        }
        else if(account.getRand() == null || account.getRand().length() == 0){
            retVal = false;
        }

        return retVal;
    }

    private long currentWindow() {
        if (frozen)
            return window;

        // Also stores the result in window, which advanceCounter and syncTo read afterwards.
        return window = (new Date()).getTime() / 1000 / 30;
    }

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            advanceCounter();

            if(isAccountReady()) {
                generator.generateChallengeHotp(account.getRand(), account.getOldDeviceId(), counter, digits, new CodeCallback() {
                    @Override
                    public void onResult(String code) {
                        onCodeReceived(code);
                    }
                });
            }
            else {
                generator.generateHotp(counter, digits, new CodeCallback() {
                    @Override
                    public void onResult(String code) {
                        onCodeReceived(code);
                    }
                });
            }

            // Reschedules itself every second until stop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Recomputes how far counter leads the clock; once time catches up, the lead drops to 0 and
     * counter follows the current window. Counter 1005 at window 1003 gives remaining 2; at window
     * 1006 remaining becomes 0 and counter 1006.
     */
    private long advanceCounter() {
        remaining = (int) (counter - currentWindow());
        if (remaining < 0) {
            remaining = 0;
            delay = period;
        }

        lastUpdate = new Date();
        return counter = window + remaining;
    }

    private void startTicker() {
        if (frozen)
            return;

        // A non-null handler means the ticker is already running, so calling start again does not
        // schedule a second chain.
        if(handler != null) {
            return;
        }

        handler = new Handler();
        handler.post(ticker);
    }

    private void onCodeReceived(final String code) {
        if (listener != null) {
            notifyTick(getSecondOfMinute(lastUpdate));
            listener.onCode(code);
        }
    }

    /**
     * Seconds left in the current half-minute plus 30 per pending step: second 12 with remaining 1
     * reports 18 + 30 = 48. At second 30, neither branch applies and 30 is reported.
     */
    private void notifyTick(long second) {
        if(listener == null) {
            return;
        }

        long secondsLeft = second;
        if(second < 30l){
            secondsLeft = 30 - second;
        }
        else if(second > 30){
            secondsLeft = 60 - second;
        }

        listener.onTick( secondsLeft +   remaining  * 30, delay);
    }

    public interface CodeCallback {
        void onResult(String code);
    }



    /**
     * If counter is ahead of the current window, it is kept and the lead recorded: counter 1002 at
     * window 1000 gives remaining 2 and delay 90. Otherwise counter falls back to the current
     * window and expiryCallback, which must then be non-null, is called.
     */
    private void syncTo(long counter, ExpiryCallback expiryCallback) {
        if (frozen) {
            this.counter = counter; // remaining is left unchanged
            return;
        }

        long diff = counter - currentWindow();
        if (diff > 0) {
            remaining = (int) diff;
            this.counter = counter;
            delay = period + remaining * period;
        } else {
            remaining = 0;
            this.counter = window;
            delay = period;
            expiryCallback.onExpired();
        }
    }

    /**
     * based on the latest update time
     */
    private long baseWindow() {
        if (frozen)
            return 1;

        // Uses the window of the last tick, not the current clock.
        return lastUpdate.getTime() / 1000 / 30;
    }

    private boolean frozen = false;

    public OtpTicker(MotpGenerator generator, int digits) {
        this.generator = generator;
        this.digits = digits;
    }

    public void start(long counter, ExpiryCallback expiryCallback) {
        syncTo(counter, expiryCallback);

        // Without a generator, the counter is still synced but no code is made and the ticker does
        // not start.
        if(generator == null)
            return;

        if(isAccountReady()) {
            generator.generateChallengeHotp(account.getRand(), account.getOldDeviceId(), this.counter, digits, new CodeCallback() {
                @Override
                public void onResult(String code) {
                    onCodeReceived(code);
                }
            });
        }
        else {
            generator.generateHotp(this.counter, digits, new CodeCallback() {
                @Override
                public void onResult(String code) {
                    onCodeReceived(code);
                }
            });
        }

        startTicker();
    }

    /**
     * Removing ticker and clearing handler lets a later start begin a new chain.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(ticker);
            handler = null;
        }
    }

    public int getRemaining() {
        return remaining;
    }
    /**
     * advance the counter by one step unless more than one step is already pending
     * return updated counter
     */
    public long nextCounter() {
        // At most two steps can be pending. With remaining 0 or 1 it grows by one, so going from 1
        // to 2 gives counter baseWindow() + 2 and delay 90.
        if (remaining > 1)
            return counter;

        remaining += 1;
        delay = period + remaining * period;
        return counter = baseWindow() + remaining;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public void setAccount(Account acc) {
        this.account = acc;
    }

    private final int[] powersOfTen = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
    };
}
