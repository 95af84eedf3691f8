package app.core;

/**
 * Process-wide session state: whether a push arrived since the last clear.
 */
public class AppSession {

    /**
     * Created with the class, so getInstance never returns null and needs no locking.
     */
    private static final AppSession INSTANCE = new AppSession();

    /**
     * Read and written only under the instance lock, so a value set on one thread is seen by the
     * others.
     */
    private boolean pushReceived;

    private AppSession() {
    }

    public static AppSession getInstance() {
        return INSTANCE;
    }

    public synchronized void setPushReceived(boolean received) {
        this.pushReceived = received;
    }

    public synchronized boolean isPushReceived() {
        return pushReceived;
    }

    public synchronized void clear() {
        pushReceived = false;
    }
}
