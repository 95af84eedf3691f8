package app.core;

import com.miterio.gcm.PostRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form body over HTTPS in the background and hands the JSON reply to the callback
 * when its "code" is 0; any other code, or a reply that is not JSON, goes to the error listener.
 */
public class AsyncRequest extends PostRequestTask {

    private final ResponseCallback callback;
    private ErrorListener errorListener;

    public AsyncRequest(String url, String body, ResponseCallback callback) {
        super(url, body);
        this.callback = callback;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    protected void onPostExecute(final String result) {
        // Stays -1 when the reply is null, empty or not JSON, or has no integer "code"; msg is
        // then the raw reply.
        int code = -1;
        String msg = result;
        try {
            if (result != null && result.length() > 0) {
                JSONObject obj = new JSONObject(result);
                code = obj.getInt("code");
                // An absent "msg" gives an empty string, not null.
                msg = obj.optString("msg");
                if (code == 0) {
                    if (callback != null) {
                        callback.onResponse(obj);
                    }
                    // Success returns here, so the error listener is never called as well.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (errorListener != null) {
            errorListener.onError(code, msg);
        }
    }

    public interface ResponseCallback {
        void onResponse(JSONObject response);
    }

    public interface ErrorListener {
        void onError(int code, String msg);
    }

    public interface ResultListener {
        void onResult(int code, String msg);
    }
}
