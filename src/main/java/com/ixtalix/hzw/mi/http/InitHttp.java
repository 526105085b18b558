package com.ixtalix.hzw.mi.http;

import android.content.Context;
import android.net.Uri;

import com.ixtalix.hzw.mi.R;

/**
 * The game server's init request.
 */
public class InitHttp {

    /** deviceId: the device id, or "modo" before the user has agreed. */
    public static void packInit(Context context, String deviceId, BaseHttp.RequestCallback callback) {
        // appendQueryParameter encodes the id, so any characters in it reach the server as one
        // value.
        String url = Uri.parse(context.getString(R.string.init_url)).buildUpon()
                .appendQueryParameter("deviceId", deviceId)
                .build().toString();
        BaseHttp.okhttpRequest(url, callback);
    }
}
