/*
 * TCP server on port 65432 that starts at construction, when acceptLoop and readLoop are queued on
 * the shared pool. acceptLoop takes clients one after another, each replacing the current client,
 * input and output, and greets each with a CONNECTED message carrying this device's brand and
 * model. readLoop polls whichever input is current every 500 ms and dispatches received text.
 * sendMessage writes after a one-second Handler delay on a pool thread. close sets both loop flags
 * and closes the streams, client and server socket.
 */
package app.otp.socket;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;

import com.miterio.motp.util.p2p.P2pMessageType;

public class SocketServer extends SocketEndpoint {

    private volatile ServerSocket serverSocket = null;
    private volatile Socket client = null;
    private volatile InputStream input = null;
    private volatile OutputStream output = null;

    private volatile boolean closed;
    /**
     * stopped ends acceptLoop and closed ends readLoop; close sets both.
     */
    private volatile boolean stopped;

    public SocketServer(MessageListener listener) {
        super(listener);

        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });

        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        });
    }

    private void acceptLoop() {
        try {
            serverSocket = new ServerSocket(65432);

            while (!stopped) {
                // accept blocks, so stopped is checked again only after a client arrives. Closing
                // serverSocket in close makes accept throw, which ends the loop through the catch.
                client = serverSocket.accept();
                input = client.getInputStream();
                output = client.getOutputStream();

                final String msg = buildMessage(P2pMessageType.CONNECTED, DEVICE_INFO);
                SocketStreams.writeString(output, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readLoop() {
        try {
            String receiveMessage;
            while (!closed) {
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
        stopped = true;
        SocketStreams.closeOutput(output);
        SocketStreams.closeInput(input);
        SocketStreams.closeSocket(client);
        SocketStreams.closeServer(serverSocket);
    }

    public void sendMessage(P2pMessageType type, String data, final ServerSendCallback callback) throws JSONException {
        // delay 1 second
        final String message = buildMessage(type, data);

        // With no client connected yet, the message is dropped and callback is not called.
        if(output == null)
            return;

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

    public interface ServerSendCallback {
        void onSent();
    }

}
