package com.xiaomi.gamecenter.sdk;

/** Stand-in for the store SDK's payment answer (see MiCommplatform). */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
