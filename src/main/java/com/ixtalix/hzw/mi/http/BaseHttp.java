package com.ixtalix.hzw.mi.http;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP GET through OkHttp. The answer comes on OkHttp's thread; callers move to the UI thread
 * themselves.
 */
public class BaseHttp {

    private static final OkHttpClient sClient = new OkHttpClient();

    public interface RequestCallback {
        void success(String msg);

        void fail(String msg);
    }

    /** A 2xx answer with a body is a success; any other status, an empty body or an error fails. */
    public static void okhttpRequest(String url, final RequestCallback callback) {
        Request request;
        // A malformed URL fails here, synchronously on the caller's thread, before any request is
        // sent.
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            callback.fail("bad url: " + url);
            return;
        }
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a missing message into the text "null", so fail never
                // receives null.
                callback.fail(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read before the status check, so it is consumed on every path,
                    // and finally then closes the response.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        callback.fail("HTTP " + response.code());
                    } else if (TextUtils.isEmpty(body)) {
                        callback.fail("empty body");
                    } else {
                        callback.success(body);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }
}
