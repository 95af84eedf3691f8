/*
 * Shared base for the socket client and server. It builds JSON messages with "status" and "data"
 * fields and forwards received text to the listener on the main thread through a Handler. close
 * removes pending deliveries and drops the listener.
 */
package app.otp.socket;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import com.miterio.motp.util.p2p.P2pMessageType;

public abstract class SocketEndpoint {

    protected static final String DEVICE_INFO = Build.BRAND + " - " + Build.MODEL;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg != null && msg.obj != null && listener != null) {
                listener.onMessage(msg.obj.toString());
            }
        }
    };

    private MessageListener listener;

    public SocketEndpoint(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        listener = null;
    }

    /**
     * status comes from type.getMessage() and data is stored as given.
     */
    public String buildMessage(P2pMessageType type, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("status", type.getMessage());
        object.put("data", data);
        return object.toString();
    }

    /**
     * Called from pool threads; sending through handler moves the onMessage call onto the main
     * thread.
     */
    protected void dispatch(String message) {
        Message msg = Message.obtain(handler);
        msg.obj = message;
        msg.sendToTarget();
    }

    public interface MessageListener {
        void onMessage(String message);
    }
}
