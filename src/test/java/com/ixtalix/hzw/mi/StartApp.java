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
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start: runs MyApplication and the launcher MainActivity under Robolectric (the host)
 * against the game server stand-in (stubs/gameserver), keeps the main looper and its clock
 * moving, and prints what the screen shows as it changes. It plays the user where the app asks
 * (agrees to the agreement, grants the permissions), then plays the game: one J2N message per
 * line, from standard input or from the file named as the argument, each handed to the engine
 * stand-in's J2N handler, printing every N2J reply and every activity the app starts.
 * Run by the README's start command; the test run leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long STEP_MS = 25;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.input", args[0]);
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private MainActivity mMain;
    private String mLoading = "";
    private AlertDialog mDialog;
    private int mToasts;
    private int mReplies;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.init_url)).getPort();
        GameServer server = new GameServer(port, GameServer.DEFAULT_FOLDER);
        server.start();
        try {
            mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (long waited = 0; EgretNativeAndroid.getLastEngine() == null && waited < 60_000; waited += STEP_MS) {
                step();
            }
            printScreen();
            InputStream in = System.getProperty("start.input") == null
                    ? System.in : new FileInputStream(System.getProperty("start.input"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && (line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("J2N      " + line);
                EgretNativeAndroid engine = EgretNativeAndroid.getLastEngine();
                if (engine == null) {
                    System.out.println("(the engine has not started)");
                    continue;
                }
                engine.callFromGame("J2N", line);
                for (int i = 0; i < 20; i++) {
                    step();
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Moves the clock one step, prints what changed, and answers what the app asks. */
    private void step() throws Exception {
        Thread.sleep(STEP_MS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        printScreen();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started  " + started + " " + extras(started));
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                grant(started);
            } else if (started.getComponent() != null
                    && PolicyActivity.class.getName().equals(started.getComponent().getClassName())) {
                agree(started);
            }
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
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
        if (dialog != null && dialog != mDialog) {
            mDialog = dialog;
            System.out.println("dialog   " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() != mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("toast    " + ShadowToast.getTextOfLatestToast());
        }
        EgretNativeAndroid engine = EgretNativeAndroid.getLastEngine();
        if (engine != null) {
            if (mReplies == 0 && engine.getUrl() != null) {
                System.out.println("engine   " + engine.getUrl());
                mReplies = -1;
            }
            for (int i = Math.max(mReplies, 0); i < engine.getSentMessages().size(); i++) {
                System.out.println("N2J      " + engine.getSentMessages().get(i));
                mReplies = i + 1;
            }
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
        for (long waited = 0; tabs.getTabCount() == 0 && waited < 10_000; waited += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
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
        shadowOf(mMain).receiveResult(intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        controller.pause().stop().destroy();
    }

    /** Grants every permission the app asked for and hands the platform's answer back. */
    private void grant(Intent intent) {
        String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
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
            text.append(key).append('=').append(value instanceof String[] ? Arrays.toString((String[]) value) : value).append(' ');
        }
        return text.toString().trim();
    }
}
