/*
 * Stand-in for the com.androidnetworking library's GET request (see AndroidNetworking): an HTTP GET
 * on a thread of its own, the body read as a JSONObject, the answer delivered on the main thread.
 */
package com.androidnetworking;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ANRequest {

    private final String url;

    private ANRequest(String url) {
        this.url = url;
    }

    public static class GetRequestBuilder {
        private final String url;

        GetRequestBuilder(String url) {
            this.url = url;
        }

        /** Each request runs on its own thread at once, so there is no queue to order. */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url);
        }
    }

    /**
     * onError gets no connection, a status other than 2xx and a body that is not a JSON object.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final JSONObject response = new JSONObject(fetch());
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    };
                } catch (IOException | JSONException e) {
                    final ANError error = new ANError(e);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    };
                }
                AndroidNetworking.deliver(result);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private String fetch() throws IOException {
        URL target = new URL(url);
        String base = System.getProperty(AndroidNetworking.BASE_URL_PROPERTY);
        if (base != null) {
            target = new URL(base + target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + target);
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
