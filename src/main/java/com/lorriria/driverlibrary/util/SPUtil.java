/*
 * A cached singleton over one private SharedPreferences file. getInstance always keys on the
 * application context, and writes use apply, so they are saved in the background.
 */
package com.lorriria.driverlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Unset keys read as "".
 */
public class SPUtil {

    private static final String SP_NAME = "modo_sp";
    private static SPUtil sInstance;

    private final Context mContext;
    private final SharedPreferences mSp;

    private SPUtil(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance is built only when none exists or when the application context it holds
        // is a different object.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new SPUtil(appContext);
        }
        return sInstance;
    }

    public String getString(String key) {
        return mSp.getString(key, "");
    }

    public void putString(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }
}
