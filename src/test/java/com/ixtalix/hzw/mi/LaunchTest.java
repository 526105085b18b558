/*
 * Walks the launch path through the main activity. Launch sends an init request to the test server
 * and shows a loading image. It then shows the agreement screen with two tabs, requests
 * permissions and starts the engine. Retry and failure paths are covered too. Each screen is
 * driven by hand: its intent is taken from nextStarted or startedActivity, the activity is built
 * from that intent, and its result is handed to main with receiveResult. The userAgreementResult
 * preferences file holds the userAgreementResult and permissionCheck flags, which tests set
 * directly to skip or repeat the agreement and permission steps.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorriria.driverlibrary.util.SPUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** Launch, loading image, agreement, permissions, engine start and network loss. */
public class LaunchTest extends AppTestBase {

    /**
     * Two lists for the two tabs; each list's first text, Terms or Privacy, opens its page and the
     * next one follows as body.
     */
    private static final String AGREEMENT = "{\"protocol\":[{\"name\":\"t\",\"text\":\"Terms\"},{\"name\":\"p\",\"text\":\"Play fair.\"}],"
            + "\"privacy\":[{\"name\":\"t\",\"text\":\"Privacy\"},{\"name\":\"p\",\"text\":\"We keep little.\"}]}";

    private List<String> initRequests() {
        // Init requests carry a deviceId query, so they are matched by prefix, and list order
        // follows arrival.
        return server.getRequests().stream().filter(r -> r.startsWith("/init.json")).collect(Collectors.toList());
    }

    /** A first launch whose init names the agreement; returns the agreement screen's intent. */
    private Intent launchBeforeAgreement() throws Exception {
        write("agreement.json", AGREEMENT);
        // The init answer names the agreement file, so the first activity main starts is the
        // agreement screen; run(1500) lets the loading progress advance before checks.
        writeInit("\"agreementUrl\":\"" + HOST + "/agreement.json\"");
        launch();
        Intent intent = startedActivity();
        run(1500);
        return intent;
    }

    private Intent startedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, since a lambda can't
        // assign a local variable.
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    private ActivityController<PolicyActivity> showPolicy(Intent intent) throws InterruptedException {
        ActivityController<PolicyActivity> policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup();
        TabLayout tabs = policy.get().findViewById(R.id.tablayout);
        // The tabs are filled only after the agreement JSON is fetched, so the screen isn't usable
        // until both exist.
        waitFor(() -> tabs.getTabCount() == 2);
        return policy;
    }

    @Test
    public void launchShowsLoadingAndAsksForInitAsModoBeforeAgreement() throws Exception {
        Intent intent = launchBeforeAgreement();
        ImageView background = main.findViewById(R.id.loading_iv);
        assertEquals(R.mipmap.loading_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        // Before agreement the deviceId sent is the literal "modo"; after agreement a stored id is
        // sent, as the reject test checks.
        assertEquals("/init.json?deviceId=modo", initRequests().get(0));
        assertTrue(((ProgressBar) main.findViewById(R.id.progress_pb)).getProgress() > 1);
        assertTrue(text(main, R.id.progress_tv).endsWith("%"));
        assertEquals(main.getString(R.string.loaidng_connect_network), text(main, R.id.tips_tv));
        assertEquals(HOST + "/agreement.json", intent.getStringExtra("agreement_url"));
    }

    @Test
    public void newLoadingImageIsDownloadedAndShownNextLaunch() throws Exception {
        write("loading/zh_640x1386.jpg", new byte[]{1, 2, 3, 4});
        // The loading image is fetched from the given folder, saved as xm_loading.jpg (4 bytes
        // here), and its folder url is remembered under load_page_sp.
        startGame("\"app_load_page_url\":\"" + HOST + "/loading/\"");
        File image = new File(app().getExternalFilesDir(null), "xm_loading.jpg");
        waitFor(() -> (HOST + "/loading/").equals(SPUtil.getInstance(app()).getString("load_page_sp")));
        assertEquals(4, image.length());

        controller.pause().stop().destroy();
        // Launching again with the same remembered url doesn't fetch the image a second time: the
        // count of /loading/ requests stays 1.
        launch();
        assertEquals(HOST + "/loading/", SPUtil.getInstance(app()).getString("load_page_sp"));
        assertEquals(1, server.getRequests().stream().filter(r -> r.startsWith("/loading/")).count());
    }

    @Test
    public void agreementShowsBothTabsAndAgreeingGoesOnToPermissions() throws Exception {
        Intent intent = launchBeforeAgreement();
        PolicyActivity policy = showPolicy(intent).get();
        TabLayout tabs = policy.findViewById(R.id.tablayout);
        assertEquals("用户协议", tabs.getTabAt(0).getText());
        assertEquals("隐私政策", tabs.getTabAt(1).getText());
        String terms = ((TextView) policy.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.content)).getText().toString();
        assertTrue(terms.startsWith("Terms") && terms.contains("Play fair."));
        Spanned tips = (Spanned) ((TextView) policy.findViewById(R.id.tv_policy_tips)).getText();
        assertEquals("使用前请先阅读并同意用户协议和隐私政策", tips.toString());
        // Exactly two coloured spans cover the two document names in the tip; the second uses
        // primary_color.
        ForegroundColorSpan[] spans = tips.getSpans(0, tips.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("用户协议", tips.subSequence(tips.getSpanStart(spans[0]), tips.getSpanEnd(spans[0])).toString());
        assertEquals("隐私政策", tips.subSequence(tips.getSpanStart(spans[1]), tips.getSpanEnd(spans[1])).toString());
        assertEquals(policy.getResources().getColor(R.color.primary_color), spans[1].getForegroundColor());

        // Confirming stores the agreement flag once main receives the result, and main then starts
        // the permission request.
        policy.findViewById(R.id.policy_confirm).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
        assertTrue(main.getSharedPreferences("userAgreementResult", 0).getBoolean("userAgreementResult", false));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
    }

    @Test
    public void agreementRulesRejectKillsBackIsSwallowedAndTheNextLaunchSendsTheDeviceId() throws Exception {
        Intent intent = launchBeforeAgreement();
        PolicyActivity policy = showPolicy(intent).get();
        // A full Back press is swallowed: the screen stays open.
        policy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        policy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(policy.isFinishing());

        // Cancelling returns RESULT_CANCELED, and main kills the process on that result.
        policy.findViewById(R.id.policy_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).getResultCode());
        shadowOf(main).receiveResult(intent, shadowOf(policy).getResultCode(), null);
        assertTrue(killed());

        // Once agreement is recorded, the next launch starts no agreement or permission screen and
        // sends the stored deviceId instead of "modo".
        agreedBefore();
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> engine() != null);
        String last = initRequests().get(initRequests().size() - 1);
        assertNotEquals("/init.json?deviceId=modo", last);
        assertEquals("/init.json?deviceId=" + SPUtil.getInstance(app()).getString("deviceId"), last);
        assertNull(nextStarted());
    }

    @Test
    public void permissionsAreAskedOnceAndInitRunsWhenAnswered() throws Exception {
        writeInit("");
        app().getSharedPreferences("userAgreementResult", 0).edit().putBoolean("userAgreementResult", true).commit();
        launch();
        Intent request = startedActivity();
        // The engine doesn't exist until all three permissions are answered.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertNull(engine());
        answerPermissions(request, true, true, true);
        waitFor(() -> engine() != null);
        assertEquals(GAME_URL, engine().getUrl());
        // With no nativeConfig in init, fpsLogTime is 30; answering also stores permissionCheck as
        // true.
        assertEquals(30, engine().config.fpsLogTime);
        assertTrue(main.getSharedPreferences("userAgreementResult", 0).getBoolean("permissionCheck", false));
    }

    @Test
    public void permissionRulesGrantedAtOnceInitsAtOnceRefusedStorageTurnsZipOff() throws Exception {
        // With every permission already granted, the engine starts without any request screen.
        grantAll();
        writeInit("");
        app().getSharedPreferences("userAgreementResult", 0).edit().putBoolean("userAgreementResult", true).commit();
        launch();
        waitFor(() -> engine() != null);
        assertNull(nextStarted());

        controller.pause().stop().destroy();
        // Storage and phone are refused and permissionCheck is cleared so the request runs again;
        // with storage refused, the zip config is skipped. The engine loads GAME_URL and nothing
        // under /zip/ is requested.
        shadowOf(app()).denyPermissions(STORAGE, READ_STORAGE, PHONE);
        app().getSharedPreferences("userAgreementResult", 0).edit().putBoolean("permissionCheck", false).commit();
        writeInit("\"configUrl\":{\"mode\":\"zip\",\"jsonUrl\":\"" + HOST + "/zip/config.json\"}");
        launch();
        Intent request = startedActivity();
        answerPermissions(request, false, false, true);
        waitFor(() -> engine() != null);
        assertEquals(GAME_URL, engine().getUrl());
        assertTrue(server.getRequests().stream().noneMatch(r -> r.startsWith("/zip/")));
    }

    @Test
    public void engineStartsOnTheGameUrlWithTheServersConfig() throws Exception {
        // The nativeConfig fields pass straight into the engine config, while useCutout and
        // immersiveMode are on without being asked for.
        EgretNativeAndroid engine = startGame("\"nativeConfig\":{\"showFPS\":true,\"fpsLogTime\":7,"
                + "\"disableNativeRender\":true,\"clearCache\":true,\"loadingTimeout\":9}");
        assertEquals(GAME_URL, engine.getUrl());
        assertTrue(engine.config.showFPS && engine.config.disableNativeRender && engine.config.clearCache);
        assertEquals(7, engine.config.fpsLogTime);
        assertEquals(9, engine.config.loadingTimeout);
        assertTrue(engine.config.useCutout && engine.config.immersiveMode);
        View scrollView = main.findViewById(R.id.scrollView);
        assertEquals(View.VISIBLE, scrollView.getVisibility());
        // The engine's root frame is placed as the first child of the scroll view, which is then
        // visible.
        assertEquals(engine.getRootFrameLayout(), ((android.view.ViewGroup) scrollView).getChildAt(0));
    }

    @Test
    public void failedOrEmptyInitRetriesFourTimesThenShowsTheFailDialog() throws Exception {
        agreedBefore();
        // With no init.json on the server, four requests are made before the fail dialog with
        // error code 101, which can't be cancelled.
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(4, initRequests().size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("错误码101"));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());

        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        // An empty init.json counts as a failure too: four more requests, eight in all.
        write("init.json", "");
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(8, initRequests().size());
    }

    @Test
    public void connectPhaseRetriesOnlyBeforeInit() throws Exception {
        // An init body of "null" is answered once, and no retry follows even through the whole
        // connect phase.
        write("init.json", "null");
        agreedBefore();
        launch();
        waitThroughConnectPhase(0);
        assertEquals(1, initRequests().size());

        controller.pause().stop().destroy();
        // Cleared permissionCheck sends this launch through the permission step, and here a second
        // request follows, bringing the total to 3.
        app().getSharedPreferences("userAgreementResult", 0).edit().putBoolean("permissionCheck", false).commit();
        launch();
        waitThroughConnectPhase(1);
        waitFor(() -> initRequests().size() == 3);
    }

    /** The init answer first, then the connect phase's 25 seconds, then any new answer. */
    private void waitThroughConnectPhase(int sentBefore) throws InterruptedException {
        waitFor(() -> initRequests().size() > sentBefore);
        run(500);
        // Thirty seconds of main-looper time covers the 25-second connect phase named above.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        run(500);
    }

    @Test
    public void lostNetworkShowsAToast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The lost-network callbacks are fired from another thread; run(10) then lets the toast
        // posted to the main thread appear.
        Thread callbackThread = new Thread(() -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onLost(null);
            }
        });
        callbackThread.start();
        callbackThread.join();
        run(10);
        assertEquals(app().getString(R.string.tips_check_net), ShadowToast.getTextOfLatestToast());
    }
}
