/*
 * Keeps the application context in a static field so code without a Context can reach it, and
 * starts the network watcher as soon as the process starts.
 */
package com.ixtalix.hzw.mi;

import android.app.Application;
import android.content.Context;

import com.ixtalix.hzw.mi.receiver.NetRequest;

public class MyApplication extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // 监听网络断开
        new NetRequest();
    }
}
