/*
 * Runs one JSON POST off the main thread with OkHttp, taking the URL, body string and DeviceInfo
 * as execute arguments in that order. doInBackground sends the request and returns the body, or
 * returns null after telling the listener of the failure; onPostExecute then passes non-null
 * bodies to the listener on the main thread. The listener may be null, and every callback is
 * guarded for that case.
 */
package com.lorvirio.genius.services;

import android.os.AsyncTask;
import android.util.Log;

import com.lorvirio.genius.models.DeviceInfo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BasePostService extends AsyncTask<Object, Void, String> {

    private static final String TAG = "BasePostService";
    private final BaseServiceTaskCompletedListener listener;

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public BasePostService(BaseServiceTaskCompletedListener listener) {
        this.listener = listener;
    }

    protected String doInBackground(Object... params) {
        if (params.length < 3) {
            // Fewer than three arguments fail here before any request is built, so neither
            // listener callback runs.
            throw new IllegalArgumentException("Error: Request incomplete. Please pass url, bodyJson and deviceInfoJson");
        }
        String url = (String) params[0];
        String jsonToPost = (String) params[1];
        DeviceInfo deviceInfo = (DeviceInfo) params[2];
        Log.i(TAG, "Body json: " + jsonToPost);
        // The string is encoded as UTF-8, the charset named in JSON_TYPE.
        RequestBody body = RequestBody.create(jsonToPost, JSON_TYPE);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("deviceId", deviceInfo.getDeviceId())
                .addHeader("src", deviceInfo.getOperatingSystem())
                .addHeader("appVersion", deviceInfo.getAppVersion())
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Err: request failed. ");
                if (listener != null) {
                    // A reply outside 200 to 299, for example 404, is passed on with its own code.
                    listener.onRequestFailed(response.code());
                }
                return null;
            }
            // The body is read while the response is still open, before the try block closes it.
            return response.body().string();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to send http request with error: " + ex.getMessage());
            if (listener != null) {
                // Transport errors have no HTTP status, so 503 is reported for them.
                listener.onRequestFailed(503);
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // null means the request did not succeed; doInBackground has already told the listener
        // why (the status, or 503 for an IOException).
        if (response == null) {
            Log.e(TAG, "Request failed.");
            return;
        }
        Log.i(TAG, "Response: " + response);
        if (listener != null) {
            listener.onRequestCompleted(response);
        }
    }

    public interface BaseServiceTaskCompletedListener {
        void onRequestCompleted(String postExecute);

        void onRequestFailed(int errorCode);
    }
}
