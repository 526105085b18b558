package com.ixtalix.hzw.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorriria.driverlibrary.activity.ModoGameWebviewActivity;
import com.lorriria.driverlibrary.preload.PreloadUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start: runs MyApplication and the launcher MainActivity under Robolectric (the host)
 * against the game server stand-in (stubs/gameserver), keeps the main looper and its clock
 * moving, and prints what the screen shows as it changes. It plays the user where the app asks
 * (agrees to the agreement, grants the permissions), and runs the app's own screens it starts
 * (the video player, the web page, the game screen again after a reload). It plays the game:
 * one message per line, from standard input or from the file named as the argument. A line that
 * starts with '{' goes to the engine stand-in's J2N handler; any other is "NAME message" for the
 * handler of that name, and "back" presses the back key on the game screen. It prints every N2J
 * reply and every activity the app starts.
 * Run by the README's start command; the test run leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Each step sleeps and advances the looper by this much, so 60_000 ms of waiting is at most
     * 2400 steps.
     */
    private static final long STEP_MS = 25;

    public static void main(String[] args) {
        // The test reads its input file from this property, because JUnit passes no arguments to a
        // test.
        if (args.length > 0) {
            System.setProperty("start.input", args[0]);
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits 0 only when the test passed, so a script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private MainActivity mMain;
    private String mLoading = "";
    private AlertDialog mDialog;
    private int mToasts;
    private EgretNativeAndroid mEngine;
    private int mReplies;
    private boolean mDebugShown;
    private MiBuyInfo mOrder;
    private boolean mKilled;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server takes its port from init_url, so the app's own requests reach it.
        int port = Uri.parse(app.getString(R.string.init_url)).getPort();
        GameServer server = new GameServer(port, GameServer.DEFAULT_FOLDER);
        server.start();
        try {
            launch(null);
            InputStream in = System.getProperty("start.input") == null
                    ? System.in : new FileInputStream(System.getProperty("start.input"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (!mKilled && (line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // The split limit of 2 keeps the spaces inside the message. A lone word gets the
                // empty message.
                String[] named = line.startsWith("{") ? new String[] {"J2N", line} : line.split(" ", 2);
                String message = named.length > 1 ? named[1] : "";
                System.out.println(String.format("%-8s %s", named[0], message).trim());
                // Lines typed before an engine exists are dropped, not queued.
                if (mEngine == null) {
                    System.out.println("(the engine has not started)");
                    continue;
                }
                // Only the exact line "back" presses the key. "back x" goes to a handler named
                // back.
                if (line.equals("back")) {
                    mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else {
                    mEngine.callFromGame(named[0], message);
                }
                // 20 steps give the app 500 ms of clock to answer, or less if the process dies.
                for (int i = 0; i < 20 && !mKilled; i++) {
                    step();
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the game screen from the intent (null: the launcher's) and steps until its engine runs the game. */
    private void launch(Intent intent) throws Exception {
        // The loop ends only when printScreen adopts a different engine. Without this check, the
        // old engine would end the wait at once.
        EgretNativeAndroid before = mEngine;
        // setup() runs the activity through create, start and resume.
        mMain = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (long waited = 0; mEngine == before && !mKilled && waited < 60_000; waited += STEP_MS) {
            step();
        }
    }

    /** Moves the main looper's clock one step while background threads work in real time. */
    private static void tick() throws InterruptedException {
        // Background threads get real time, and the looper gets the same 25 ms on its fake clock.
        // This keeps both sides in pace.
        Thread.sleep(STEP_MS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /** Moves the clock one step, prints what changed, and answers what the app asks. */
    private void step() throws Exception {
        tick();
        printScreen();
        Intent started;
        // Drains every started intent. A handler here can itself step and start more, so launch
        // recurses through step.
        while (!mKilled && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started  " + started + " " + extras(started));
            String screen = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                grant(started);
            } else if (PolicyActivity.class.getName().equals(screen)) {
                agree(started);
            } else if (PlayGameVideoActivity.class.getName().equals(screen)) {
                play(started);
            } else if (ModoGameWebviewActivity.class.getName().equals(screen)) {
                browse(started);
            } else if (MainActivity.class.getName().equals(screen)) {
                launch(started);
            }
        }
        if (!mKilled && ShadowProcess.wasKilled(android.os.Process.myPid())) {
            mKilled = true;
            System.out.println("process  killed");
        }
    }

    private void printScreen() {
        View loadingView = mMain.findViewById(R.id.loading_view);
        String loading = loadingView.getVisibility() != View.VISIBLE ? "hidden"
                : text(R.id.progress_tv) + " " + text(R.id.tips_tv);
        if (!loading.equals(mLoading)) {
            mLoading = loading;
            System.out.println("loading  " + loading);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity, so a dialog is printed once, however long it stays up.
        if (dialog != null && dialog != mDialog) {
            mDialog = dialog;
            System.out.println("dialog   " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() != mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("toast    " + ShadowToast.getTextOfLatestToast());
        }
        boolean debug = mMain.findViewById(R.id.tv_memory).getVisibility() == View.VISIBLE
                && mMain.findViewById(R.id.console_btn).getVisibility() == View.VISIBLE;
        // Printed only when the panel turns visible. Because mDebugShown follows every step,
        // hiding and showing it again prints again.
        if (debug && !mDebugShown) {
            System.out.println("debug    " + text(R.id.tv_memory));
        }
        mDebugShown = debug;
        MiBuyInfo order = MiCommplatform.getInstance().getLastBuyInfo();
        if (order != null && order != mOrder) {
            mOrder = order;
            System.out.println("pay      " + order.getCpOrderId() + " " + order.getAmount() + " " + order.getCpUserInfo());
        }
        EgretNativeAndroid engine = EgretNativeAndroid.getLastEngine();
        // An engine counts only once it has a URL. The reply count restarts because each engine
        // keeps its own message list.
        if (engine != null && engine != mEngine && engine.getUrl() != null) {
            mEngine = engine;
            mReplies = 0;
            System.out.println("engine   " + engine.getUrl());
        }
        // Prints each sent message once, in the order it was sent.
        for (; mEngine != null && mReplies < mEngine.getSentMessages().size(); mReplies++) {
            System.out.println("N2J      " + mEngine.getSentMessages().get(mReplies));
        }
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    /** Shows the agreement screen from the started intent, prints it, agrees, hands the result back. */
    private void agree(Intent intent) throws Exception {
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class, intent).setup();
        PolicyActivity policy = controller.get();
        TabLayout tabs = policy.findViewById(R.id.tablayout);
        // The tabs fill in asynchronously. After 10 s of clock it goes on and prints none.
        for (long waited = 0; tabs.getTabCount() == 0 && waited < 10_000; waited += STEP_MS) {
            tick();
        }
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab      " + tabs.getTabAt(i).getText());
        }
        for (Fragment page : policy.getSupportFragmentManager().getFragments()) {
            TextView content = page.getView().findViewById(R.id.content);
            System.out.println("page     " + content.getText().toString().replace("\n", "\n         "));
        }
        System.out.println("tips     " + ((TextView) policy.findViewById(R.id.tv_policy_tips)).getText());
        System.out.println("click    " + ((TextView) policy.findViewById(R.id.policy_confirm)).getText());
        policy.findViewById(R.id.policy_confirm).performClick();
        // Delivers the result as if the agreement screen had returned to startActivityForResult.
        shadowOf(mMain).receiveResult(intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        controller.pause().stop().destroy();
    }

    /**
     * Plays the video screen from the started intent. The host's part: Robolectric's media player
     * has no decoder, so a short clip is registered for the path the activity will open (the
     * preloaded file, or the game server's URL), only when that file is there. The app bundles no
     * assets, so an asset video is never there. Runs the clock until the activity finishes and
     * hands its result back to the game screen.
     */
    private void play(Intent intent) throws Exception {
        String path = intent.getStringExtra("VIDEO_PLAY_URL");
        boolean there = false;
        // With no extra, the video counts as an asset, and nothing is registered for it.
        boolean asset = intent.getBooleanExtra("IS_RES_EXISTS", true);
        if (!asset && intent.getBooleanExtra("IS_SDK_EXISTS", true)) {
            path = PreloadUtil.preloadPath + MainActivity.mGameDomain.replace("://", "/") + path;
            there = new File(path).isFile();
        } else if (!asset) {
            path = MainActivity.mGameDomain + path;
            // A real request to the server decides whether the URL exists before it is registered.
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            there = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
        }
        if (there) {
            // MediaInfo(1000, 0) means a 1000 ms clip that prepares at once. An unregistered path
            // makes Robolectric's player fail, which the screen handles as an error.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ActivityController<PlayGameVideoActivity> controller = Robolectric.buildActivity(PlayGameVideoActivity.class, intent).setup();
        PlayGameVideoActivity player = controller.get();
        // Uses tick, not step, so the game screen is neither printed nor answered while the video
        // plays.
        for (long waited = 0; !player.isFinishing() && waited < 60_000; waited += STEP_MS) {
            tick();
        }
        System.out.println("result   " + shadowOf(player).getResultCode());
        controller.pause().stop().destroy();
        // The player is destroyed before its result reaches the game screen.
        shadowOf(mMain).receiveResult(intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    }

    /** Shows the web page from the started intent, prints the URL its WebView loaded, and closes it with back. */
    private void browse(Intent intent) {
        ActivityController<ModoGameWebviewActivity> controller = Robolectric.buildActivity(ModoGameWebviewActivity.class, intent).setup();
        // Takes the WebView as the first child of the content view.
        WebView page = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("web      " + shadowOf(page).getLastLoadedUrl());
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    /** Grants every permission the app asked for and hands the platform's answer back. */
    private void grant(Intent intent) {
        String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Every permission is granted, with results in the same order as the names.
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        System.out.println("grant    " + String.join(", ", names));
        shadowOf(mMain).receiveResult(intent, Activity.RESULT_OK, answer);
    }

    private static String extras(Intent intent) {
        if (intent.getExtras() == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            // String arrays are printed by content, not by array identity.
            text.append(key).append('=').append(value instanceof String[] ? Arrays.toString((String[]) value) : value).append(' ');
        }
        return text.toString().trim();
    }
}
