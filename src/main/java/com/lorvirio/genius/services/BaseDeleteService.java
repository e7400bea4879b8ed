/*
 * Runs one HTTP DELETE off the main thread with OkHttp: doInBackground builds the request from a
 * URL and a DeviceInfo, and onPostExecute hands a non-null body to the listener. Failures reach
 * the listener from doInBackground, so onRequestFailed runs on the worker thread and
 * onRequestCompleted on the main thread.
 */
package com.lorvirio.genius.services;

import android.os.AsyncTask;
import android.util.Log;

import com.lorvirio.genius.models.DeviceInfo;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseDeleteService extends AsyncTask<Object, Void, String> {

    private static final String TAG = "BaseDeleteService";
    private final BaseServiceTaskCompletedListener listener;
    /**
     * Shared by every instance, so calls reuse one client's connections.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public BaseDeleteService(BaseServiceTaskCompletedListener listener) {
        this.listener = listener;
    }

    protected String doInBackground(Object... params) {
        if (params.length < 2) {
            // A short argument list yields this message rather than an exception, and
            // onPostExecute passes any non-null string to onRequestCompleted.
            return "Error: Request incomplete. Please pass url and deviceInfoJson";
        }
        String url = (String) params[0];
        // The second argument must be a DeviceInfo object, not JSON; any other type fails this
        // cast.
        DeviceInfo deviceInfo = (DeviceInfo) params[1];
        Request request = new Request.Builder()
                .url(url)
                .addHeader("deviceId", deviceInfo.getDeviceId())
                .addHeader("src", deviceInfo.getOperatingSystem())
                .addHeader("appVersion", deviceInfo.getAppVersion())
                .addHeader("Content-Type", "application/json")
                .delete()
                .build();

        // The response is closed on leaving this block, so the body must be read inside it.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Err: request failed. ");
                if (listener != null) {
                    listener.onRequestFailed(response.code());
                }
                return null;
            }

            return response.body().string();

        } catch (IOException ex) {
            Log.e(TAG, "Unable to send http request with error: " + ex.getMessage());
            if (listener != null) {
                // Any IOException, such as having no connection, is reported as status 503.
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
        if (listener != null) {
            listener.onRequestCompleted(response);
        }
        Log.i(TAG, "Response: " + response);
    }

    public interface BaseServiceTaskCompletedListener {
        void onRequestCompleted(String postExecute);

        void onRequestFailed(int errorCode);
    }
}
