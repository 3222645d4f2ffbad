/*
 * Sends a form-encoded POST request on a background thread and reports the outcome through a
 * PostResponseCallback, tagged with the caller's taskCode. onPreExecute checks connectivity first
 * and, if there is none, reports an error and cancels the task. doInBackground encodes the
 * parameter map with getEncodedData, posts it to the URL passed to execute, and collects the body
 * only when the server replies HTTP 200. onPostExecute then counts the request as successful only
 * if that body is JSON whose "status" is 0. The callback is used without a null check, so
 * setResponseCallback must be called before execute.
 */
package com.melvarex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task used to connect to remote servers and send POST requests.
 */
public class PostTask extends AsyncTask<String, Void, String> {

    private PostResponseCallback responseCallback;

    /**
     * Callback interface used to notify the calling activity or fragment of the result of a request.
     */
    public interface PostResponseCallback {
        void onRequestSuccess(int taskCode, String response);
        void onRequestError(int taskCode);
    }

    public void setResponseCallback(PostResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    private Context context;
    /**
     * Handed back unchanged in every callback, so one callback can tell several concurrent tasks
     * apart.
     */
    private int taskCode;
    private Map<String, String> parameters;

    public PostTask(Context context, Map<String, String> parameters, int taskCode) {
        this.context = context;
        this.parameters = parameters;
        this.taskCode = taskCode;
    }

    @Override
    protected void onPreExecute() {
        boolean networkReachable = isNetworkReachable(context);

        if (!networkReachable) {
            // Notify that the request has failed
            responseCallback.onRequestError(taskCode);
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the error
            // reported just above is the only callback for this run.
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(String... androidServerURL) {
        // Stays empty on a failure or a non-200 code, and onPostExecute treats an empty string as
        // an error.
        String response = "";
        HttpURLConnection httpURLConnection = null;
        Scanner sc = null;

        try {
            // Only the first URL passed to execute is used, and the others are ignored.
            URL url = new URL(androidServerURL[0]);

            String encodedData = getEncodedData(parameters);

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(50000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            // The declared length must match the bytes the PrintWriter writes, or the request
            // fails, so both are measured from the same encoded string.
            httpURLConnection.setFixedLengthStreamingMode(encodedData.getBytes().length);


            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("connection", "close");
            httpURLConnection.connect();
            PrintWriter out = new PrintWriter(httpURLConnection.getOutputStream());
            out.print(encodedData);

            // Closing the writer flushes the body, and that must happen before getResponseCode
            // waits for the reply.
            out.close();

            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                sc = new Scanner(httpURLConnection.getInputStream(), "UTF-8");

                while (sc.hasNextLine()) {
                    // Line breaks are dropped, which is harmless for the JSON that onPostExecute
                    // parses.
                    response += (sc.nextLine());
                }
            }
        } catch (Exception e) {
            // Any failure only ends the request here, and the task returns whatever was read
            // before it, usually the empty string.
            e.printStackTrace();
        } finally {
            if (sc != null) {
                sc.close();
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return response;
    }

    /**
     * Encodes the given map of parameters in a way that can be used by POST requests.
     */
    private String getEncodedData(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        // Pairs are joined with '&' in the map's iteration order, and only values are URL-encoded,
        // e.g. {"q": "a b"} gives "q=a+b".
        for (String key : data.keySet()) {
            String value = null;
            try {
                value = URLEncoder.encode(data.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (sb.length() > 0) {
                sb.append("&");
            }

            sb.append(key + "=" + value);
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        boolean success = false;

        if (!TextUtils.equals(result, "")) {
            try {
                JSONObject responseJSON = new JSONObject(result);
                // A missing "status", a non-integer value or a body that is not JSON throws and
                // leaves success false, e.g. {"status":0} succeeds while {"status":1} reports an
                // error.
                success = responseJSON.getInt("status") == 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            responseCallback.onRequestSuccess(taskCode, result);
        } else {
            responseCallback.onRequestError(taskCode);
        }
    }

    /**
     * Checks if there is a network connection.
     */
    boolean isNetworkReachable(Context context) {
        boolean isReachable;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, which the check below treats as
        // unreachable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) {
            isReachable = false;
        } else {
            isReachable = activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
        }

        return isReachable;
    }

}
