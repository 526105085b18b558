package com.xiaomi.gamecenter.sdk;

/** Stand-in for the store SDK's exit answer (see MiCommplatform). */
public interface OnExitListner {
    void onExit(int code);
}
