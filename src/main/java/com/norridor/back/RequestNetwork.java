/*
 * Runs one HTTP request per call on a fresh thread with HttpURLConnection, reads the whole body
 * and the headers, and hands the outcome to the listener on the activity's UI thread. The tag is
 * passed back so that one listener can tell its calls apart. Calls share nothing but the activity,
 * so several requests may run at once, and their callbacks arrive in the order the requests
 * complete.
 */
package com.norridor.back;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestNetwork {

    private final Activity activity;

    public RequestNetwork(Activity activity) {
        this.activity = activity;
    }

    /**
     * Makes the request on a background thread and calls the listener on the UI thread: a response
     * of any HTTP status goes to onResponse with its body; only a request that fails to connect or
     * read goes to onErrorResponse.
     */
    public void startRequestNetwork(String method, String url, String tag, RequestListener requestListener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A status of 400 or more makes getInputStream throw, so the error stream is read
                // instead. It can be null when there is no body, hence the check below.
                InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, read);
                    }
                    in.close();
                }
                HashMap<String, Object> responseHeaders = new HashMap<>();
                // HttpURLConnection lists the status line under a null key, so that entry is
                // skipped. Repeated headers are joined: two values "a" and "b" become "a, b".
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                    }
                }
                // The body is always decoded as UTF-8, whatever charset the response names.
                String response = body.toString(StandardCharsets.UTF_8.name());
                activity.runOnUiThread(() -> requestListener.onResponse(tag, response, responseHeaders));
            } catch (IOException e) {
                // getMessage can be null; String.valueOf turns that into the text "null", so the
                // listener never receives a null message.
                activity.runOnUiThread(() -> requestListener.onErrorResponse(tag, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public interface RequestListener {
        void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

        void onErrorResponse(String tag, String message);
    }
}
