// Stand-in for the networking library (see README): builds one request and sends it with OkHttp.
// The listener is called on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private final OkHttpClient client;
    private final String method;
    private final Request.Builder request;
    private RequestBody body;

    public ANRequest(OkHttpClient client, String method, String url) {
        this.client = client;
        this.method = method;
        this.request = new Request.Builder().url(url);
    }

    public ANRequest addJSONObjectBody(JSONObject json) {
        body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString());
        return this;
    }

    public ANRequest addHeaders(String name, String value) {
        request.header(name, value);
        return this;
    }

    /** OkHttp sends requests in the order they come, so the priority changes nothing. */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request.method(method, body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new ANError("connectionError", null, e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String answer = response.body().string();
                final int code = response.code();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code < 200 || code > 299) {
                            // The status code goes only into the message text here, while the
                            // library's ANError also keeps it as an error code.
                            listener.onError(new ANError("HTTP " + code, answer, null));
                            return;
                        }
                        try {
                            listener.onResponse(new JSONObject(answer));
                        } catch (JSONException e) {
                            listener.onError(new ANError("parseError", answer, e));
                        }
                    }
                });
            }
        });
    }
}
