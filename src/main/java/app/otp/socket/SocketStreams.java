/*
 * Static stream helpers for the socket classes. The close methods accept null and print
 * IOExceptions instead of throwing them, and the read and write methods move raw text with no
 * message framing.
 */
package app.otp.socket;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class SocketStreams {

    public static void closeInput(InputStream in) {
        if (in == null) {
            return;
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeOutput(OutputStream out) {
        if (out == null) {
            return;
        }

        // Flush and close are tried separately, so close still runs when flush fails.
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeServer(ServerSocket server) {
        if (server == null) {
            return;
        }

        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }

        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only bytes already buffered, since available() sizes the array; with nothing pending
     * it returns "". There is no delimiter, so one call may return part of a message or several
     * merged. Decoding uses the platform default charset, as getBytes() in writeString does.
     */
    public static String readAvailable(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }

        final byte[] bytes = new byte[in.available()];
        final int length = in.read(bytes);
        return new String(bytes, 0, length, Charset.defaultCharset());
    }

    public static void writeString(OutputStream out, String message) throws IOException {
        // Null streams and empty messages are ignored without error.
        if (out == null || TextUtils.isEmpty(message)) {
            return;
        }

        out.write(message.getBytes());
    }
}
