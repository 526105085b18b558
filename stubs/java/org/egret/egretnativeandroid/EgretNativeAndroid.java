package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Egret native engine (the engine is not rebuilt here). It renders nothing:
 * initialize shows the game's URL in a plain view, the JavaScript handlers are kept, and every
 * message sent to the game is recorded in order. {@link #getLastEngine()} and
 * {@link #callFromGame(String, String)} let a driver play the game's side.
 */
public class EgretNativeAndroid {

    private static EgretNativeAndroid sLastEngine;

    public final Config config = new Config();

    private final Context mContext;
    private final Map<String, INativePlayer.INativeInterface> mInterfaces = new HashMap<>();
    private final List<String> mSentMessages = new ArrayList<>();
    private FrameLayout mRootFrameLayout;
    private String mUrl;
    private boolean mPaused;

    public static class Config {
        public boolean useCutout;
        public boolean immersiveMode;
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public EgretNativeAndroid(Context context) {
        mContext = context;
        sLastEngine = this;
    }

    public static EgretNativeAndroid getLastEngine() {
        return sLastEngine;
    }

    /** No GL is used, so every device qualifies. */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        mUrl = url;
        TextView page = new TextView(mContext);
        page.setText(url);
        getRootFrameLayout().addView(page);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        if (mRootFrameLayout == null) {
            mRootFrameLayout = new FrameLayout(mContext);
        }
        return mRootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        mInterfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        mSentMessages.add(message);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    /** Plays the game's side: hands the message to the handler registered under the name. */
    public void callFromGame(String name, String message) {
        INativePlayer.INativeInterface callback = mInterfaces.get(name);
        if (callback == null) {
            throw new IllegalStateException("no handler named " + name);
        }
        callback.callback(message);
    }

    public String getUrl() {
        return mUrl;
    }

    public List<String> getSentMessages() {
        return mSentMessages;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
