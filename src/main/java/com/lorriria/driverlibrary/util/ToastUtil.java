package com.lorriria.driverlibrary.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /** A short toast, shown on the main thread whichever thread calls. */
    public static void showMsg(final Context context, final String msg) {
        Runnable show = () -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        // Toasts need a Looper thread, so off the main thread the show is posted there and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
