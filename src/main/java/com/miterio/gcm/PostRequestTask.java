package com.miterio.gcm;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request body over HTTPS and reports success when the response carries code 0.
 */
public class PostRequestTask extends AsyncTask<String, Integer, String> {

    private final int okCode = 200;

    private String url;
    private String requestBody;

    private OnSuccessListener listener;

    public PostRequestTask(final String url, final String body) {
        this.url = url;
        this.requestBody = body;
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(final String... arg0) {
        return doRequest();
    }

    String doRequest() {
        HttpsURLConnection connection = null;
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        StringBuilder result = new StringBuilder();

        try {
            final URL postUrl = new URL(url);

            connection = (HttpsURLConnection) postUrl.openConnection();

            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);

            connection.setConnectTimeout(10 * 1000);

            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            SSLContext sc = SSLContext.getInstance("SSL");

            sc.getServerSessionContext().setSessionTimeout(10 * 1000); // optional

            sc.init(null, null, null);

            // Create the socket factory.
            SSLSocketFactory factory = sc.getSocketFactory();


            // Set the SSLSocketFactory on the current connection
            connection.setSSLSocketFactory(factory);
            writer = new OutputStreamWriter(connection.getOutputStream());
            bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(requestBody);
            bufferedWriter.close();

            if (connection.getResponseCode() == okCode) {
                // Read the response body
                reader = new InputStreamReader(connection.getInputStream());
                bufferedReader = new BufferedReader(reader);
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    result.append(line);
                }
                connection.getInputStream().close();
            }
            connection.getOutputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return result.toString();
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return result.toString();
        } finally {
            closeQuietly(bufferedReader);
            closeQuietly(bufferedWriter);
            closeQuietly(reader);
            closeQuietly(writer);
            if(connection != null) {
                connection.disconnect();
            }
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(final String result) {
        JSONObject obj;
        try {
            if (result != null) {
                obj = new JSONObject(result);
                if (obj.getInt("code") == 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setListener(final OnSuccessListener listener) {
        this.listener = listener;
    }

    public interface OnSuccessListener {
        void onSuccess();
    }
}
