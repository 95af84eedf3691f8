/*
 * Lazily created process-wide singleton holding one cached thread pool, shared by the socket
 * classes to run connect, read and write tasks off the calling thread.
 */
package app.otp.socket;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorHelper {

    private static ExecutorHelper sInstance;
    private static ThreadPoolExecutor sExecutor;

    private ExecutorHelper() {
    }

    /**
     * synchronized so the pool is created only once, even when several threads make the first
     * call.
     */
    public synchronized static ExecutorHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ExecutorHelper();
            sExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
            sExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        }
        return sInstance;
    }

    public void execute(Runnable command) {
        sExecutor.execute(command);
    }
}
