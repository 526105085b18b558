package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Stand-in for the store's game SDK (sign-in, payment and exit are the store's services and are
 * not rebuilt). Every answer is posted to the main thread: sign-in succeeds with a local guest
 * account made fresh each time, unless a test queued other codes; payment always answers unpaid;
 * exit answers that the player chose to leave.
 */
public class MiCommplatform {

    public static final int LOGIN_SUCCESS = 0;
    public static final int PAY_NOT_PAID = -1;
    public static final int EXIT_CONFIRMED = 10001;

    private static final MiCommplatform sInstance = new MiCommplatform();
    private static final Queue<Integer> sQueuedLoginCodes = new ArrayDeque<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MiBuyInfo mLastBuyInfo;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    /** For tests: the next sign-in answers this code (no account unless it is 0). */
    public static void queueLoginCode(int code) {
        sQueuedLoginCodes.add(code);
    }

    /** The player agreed to the terms; nothing to do for a stand-in. */
    public void onUserAgreed(Activity activity) {
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        Integer queued = sQueuedLoginCodes.poll();
        final int code = queued == null ? LOGIN_SUCCESS : queued;
        final MiAccountInfo account = code == LOGIN_SUCCESS ? guestAccount() : null;
        mMainHandler.post(() -> listener.finishLoginProcess(code, account));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        mLastBuyInfo = buyInfo;
        mMainHandler.post(() -> listener.finishPayProcess(PAY_NOT_PAID));
    }

    /** The last order handed to payment. */
    public MiBuyInfo getLastBuyInfo() {
        return mLastBuyInfo;
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        mMainHandler.post(() -> listener.onExit(EXIT_CONFIRMED));
    }

    private static MiAccountInfo guestAccount() {
        String id = UUID.randomUUID().toString().replace("-", "");
        return new MiAccountInfo("guest" + id.substring(0, 10), UUID.randomUUID().toString(), "Guest");
    }
}
