/*
 * TCP client for a peer on port 65432. start records the host, queues connect and readLoop as
 * separate pool tasks, and schedules a SEND_TEST message. connect opens the socket and announces
 * this device with a CONNECTED message, and readLoop polls for bytes and hands them to dispatch.
 * sendMessage waits one second on a Handler and then writes on a pool thread. The socket and
 * streams are volatile because one pool thread sets them and other threads read them.
 */
package app.otp.socket;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;

import com.miterio.motp.util.p2p.P2pMessageType;

public class SocketClient extends SocketEndpoint {

    private String host;

    private volatile Socket socket = null;
    private volatile InputStream input = null;
    private volatile OutputStream output = null;

    /**
     * Set only by close; readLoop stops on its next pass.
     */
    private volatile boolean closed;

    public SocketClient(MessageListener listener) {
        super(listener);
    }

    private void connect() {
        try {
            socket = new Socket(host, 65432);
            input = socket.getInputStream();
            output = socket.getOutputStream();

            final String msg = buildMessage(P2pMessageType.CONNECTED, DEVICE_INFO);
            SocketStreams.writeString(output, msg);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void readLoop() {
        try {
            String receiveMessage;
            while (!closed) {
                // connect runs at the same time, so input may still be null here; readAvailable
                // returns null for that, and the loop tries again after the next sleep.
                Thread.sleep(500);
                receiveMessage = SocketStreams.readAvailable(input);
                if (TextUtils.isEmpty(receiveMessage)) {
                    continue;
                }
                dispatch(receiveMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        closed = true;
        SocketStreams.closeOutput(output);
        SocketStreams.closeInput(input);
        SocketStreams.closeSocket(socket);
    }

    public void start(String ip, final SendCallback callback) throws JSONException {
        if (TextUtils.isEmpty(ip)) {
            return;
        }

        this.host = ip;

        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });

        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        });

        // The write happens after a one-second delay, which gives connect time to set output; if
        // output is still null by then, the message is dropped and callback is not called.
        sendMessage(P2pMessageType.SEND_TEST, "", callback);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be a thread that has
     * one, such as the main thread.
     */
    public void sendMessage(P2pMessageType type, String data, final SendCallback callback) throws JSONException {
        // delay 1 second
        final String message = buildMessage(type, data);

        // 建立一個Handler物件
        Handler postHandler = new Handler();
        // 呼叫postDelayed方法，這個Runnable物件的內容會在指定的延遲時間後執行
        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(output == null) {
                    return;
                }

                ExecutorHelper.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if(output == null) {
                            return;
                        }

                        try {
                            SocketStreams.writeString(output, message);
                            callback.onSent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }, 1000);
    }

    public interface SendCallback {
        void onSent();
    }
}
