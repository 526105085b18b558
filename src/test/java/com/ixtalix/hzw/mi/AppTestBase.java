/*
 * Each test gets fresh temporary folders: site is what GameServer serves on port 18620, and
 * preload is where PreloadUtil writes. Helpers prepare a launch with the init JSON, a stored
 * agreement and granted permissions, then start MainActivity with Robolectric. They drive the main
 * looper by hand while server and download threads run in real time. engine() tells this launch's
 * engine apart from one an earlier launch left behind.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorriria.driverlibrary.preload.PreloadUtil;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as it joins itself, against the game server stand-in over a folder each test
 * fills; preloads go to a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * This port must match the one given to GameServer in startServer.
     */
    static final String HOST = "http://localhost:18620";
    static final String GAME_URL = HOST + "/game/index.html";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final String READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    static final String PHONE = "android.permission.READ_PHONE_STATE";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File site;
    protected File preload;
    protected GameServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    private EgretNativeAndroid mEngineBefore;

    @Before
    public void startServer() throws Exception {
        site = tmp.newFolder("site");
        preload = tmp.newFolder("preload");
        // Set before any launch so preloads land in this test's folder.
        PreloadUtil.setPreloadPath(preload.getPath() + "/");
        server = new GameServer(18620, site);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void write(String path, String text) throws Exception {
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    protected void write(String path, byte[] bytes) throws Exception {
        File file = new File(site, path);
        // Parent folders are created so nested paths such as game/index.html can be written
        // directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** The init JSON in html mode on GAME_URL, with the given fields of its data. */
    protected void writeInit(String data) throws Exception {
        // data is spliced in raw between braces, so it must be valid JSON members such as
        // "\"a\":1". An empty string gives an empty data object.
        write("init.json", "{\"url\":\"" + GAME_URL + "\",\"data\":{" + data + "}}");
    }

    /** What an earlier launch left: the agreement given and the permission screen seen. */
    protected void agreedBefore() {
        // commit writes the values synchronously, so they are stored before launch starts the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("userAgreementResult", 0).edit()
                .putBoolean("userAgreementResult", true).putBoolean("permissionCheck", true).commit();
    }

    protected void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, READ_STORAGE, PHONE);
    }

    protected MainActivity launch() {
        // The engine that exists before this launch is recorded so engine() can return null until
        // a new one appears.
        mEngineBefore = EgretNativeAndroid.getLastEngine();
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    /** Launches an agreed app in html mode and waits until the engine runs the game. */
    protected EgretNativeAndroid startGame(String initData) throws Exception {
        writeInit(initData);
        agreedBefore();
        launch();
        waitFor(() -> engine() != null);
        return engine();
    }

    /** The engine the current launch made, or null. */
    protected EgretNativeAndroid engine() {
        EgretNativeAndroid engine = EgretNativeAndroid.getLastEngine();
        // The check is by identity: if the engine is the same object as before the launch, there
        // is no new engine yet.
        return engine == mEngineBefore ? null : engine;
    }

    /** Moves the main looper's clock while background threads work in real time. */
    protected void run(long millis) throws InterruptedException {
        // Each 10 ms step of looper time sleeps 2 ms of real time, so run(50) gives 5 steps: 50 ms
        // on the looper and about 10 ms real.
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Runs at most 1000 rounds of 10 ms sleep, about 10 s of real time, before the assertion
        // fails with "timed out".
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** Hands one J2N message to the app and returns the N2J replies it caused. */
    protected List<String> j2n(String message) throws InterruptedException {
        // Counting the sent messages first lets the result hold only the replies caused by this
        // call.
        int before = engine().getSentMessages().size();
        engine().callFromGame("J2N", message);
        run(50);
        List<String> sent = engine().getSentMessages();
        // Copied because subList is a view on the engine's list.
        return new ArrayList<>(sent.subList(before, sent.size()));
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers the platform's permission request in the intent: each name granted or not. */
    protected void answerPermissions(Intent request, boolean... granted) {
        // granted needs at least as many entries as there are requested names, one per name in
        // order.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted[i]) {
                // Granting in the shadow as well makes later permission checks agree with the
                // result delivered.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            }
        }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static boolean killed() {
        return org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid());
    }
}
