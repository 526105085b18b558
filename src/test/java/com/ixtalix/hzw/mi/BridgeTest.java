/*
 * Drives the game's bridge through j2n and engine().callFromGame, then checks what comes back:
 * JSON replies, the main activity's views, console log lines, dialogs, toasts, started intents and
 * the store SDK's last order. Each test calls startGame before sending anything, because main and
 * engine() are read right after it. The test reads j2n's result as a list of reply strings. An
 * empty list means the event was handled with no answer. A single element is parsed as JSON and
 * usually read through data.status.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lorriria.driverlibrary.activity.ModoGameWebviewActivity;
import com.lorriria.driverlibrary.util.ConsoleLogUtil;
import com.lorriria.driverlibrary.util.SPUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The game's J2N messages and what the app answers: loading, logs, sign-in, pay, pages, apps. */
public class BridgeTest extends AppTestBase {

    /**
     * Base64 image data that modoSaveImgToLocal is expected to store with status "1"; the
     * one-character "A" in the same test is the undecodable counterpart.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Asserts exactly one reply before reading data.status, so an extra or missing reply fails as
     * a count mismatch rather than as a JSON error.
     */
    private static String status(List<String> replies) throws Exception {
        assertEquals(1, replies.size());
        return json(replies.get(0)).getJSONObject("data").getString("status");
    }

    /**
     * Takes the newest console line; with no lines logged, get(-1) throws, so call it only after
     * an action known to log.
     */
    private String lastLog() {
        List<String> lines = ConsoleLogUtil.getLines();
        return lines.get(lines.size() - 1);
    }

    /**
     * Reads the message of the most recent AlertDialog; when no dialog has been shown this fails
     * with an exception rather than an assertion.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loadingBarFollowsTheGameUntilClosed() throws Exception {
        startGame("\"params\":\"a=1\"");
        // Even with a params field in the start fragment, the init reply's url still equals
        // GAME_URL.
        JSONObject init = json(j2n("{\"event\":\"init\"}").get(0));
        assertEquals(GAME_URL, init.getJSONObject("data").getString("url"));
        assertEquals("success", init.getJSONObject("data").getString("status"));

        JSONObject ready = json(j2n("{\"event\":\"doJsReady\"}").get(0)).getJSONObject("data");
        assertEquals("1.0.0", ready.getString("appVersion"));
        assertEquals(1000000, ready.getInt("appVersionNum"));
        // The array length is pinned at 21, so any entry added to or dropped from
        // functionParameters in the ready reply must update this number.
        assertEquals(21, ready.getJSONArray("functionParameters").length());
        ProgressBar bar = main.findViewById(R.id.progress_pb);
        // doJsReady alone moves the bar to 50 and switches the tip text, before any runProgress
        // arrives.
        assertEquals(50, bar.getProgress());
        assertEquals(main.getString(R.string.loaidng_js_finish), text(main, R.id.tips_tv));

        // cur 5 of total 10 is half, and the bar still reads 50, the same value ready left it at.
        j2n("{\"event\":\"runProgress\",\"data\":{\"total\":10,\"cur\":5}}");
        assertEquals(50, bar.getProgress());
        // cur 10 of total 10 shows 100% in the text view and switches the tip to the
        // downloading-resource string.
        j2n("{\"event\":\"runProgress\",\"data\":{\"total\":10,\"cur\":10}}");
        assertEquals("100%", text(main, R.id.progress_tv));
        assertEquals(main.getString(R.string.loaidng_downloading_resource), text(main, R.id.tips_tv));

        // closeLoading leaves the bar at 99, not 100, and hides the whole loading view.
        j2n("{\"event\":\"closeLoading\"}");
        assertEquals(99, bar.getProgress());
        assertEquals(View.GONE, main.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void gameLogsGoToTheConsoleAndEngineErrorsToTheFailDialog() throws Exception {
        startGame("");
        // A LOG payload is logged after a fixed prefix as level and text joined by a colon: info
        // and hello give info:hello.
        engine().callFromGame("LOG", "{\"logLvl\":\"info\",\"text\":\"hello\"}");
        assertTrue(lastLog().contains("H5日志输出：info:hello"));
        // Other @-channels are echoed to the console as Native:<channel>,message:<payload>.
        engine().callFromGame("@onState", "ready");
        assertTrue(lastLog().contains("Native:@onState,message:ready"));
        // @onError opens the fail dialog; run(10) lets that dialog appear before its message,
        // which carries error code 102, is read.
        engine().callFromGame("@onError", "boom");
        run(10);
        assertTrue(dialogMessage().contains("错误码102"));
    }

    @Test
    public void debugPanelShowsMemoryAndConsoleAndLoginNoticesAreHandled() throws Exception {
        startGame("");
        // With debug on, the memory view is shown and includes the app version; the console button
        // opens a dialog holding console lines.
        j2n("{\"event\":\"openDebug\",\"data\":{\"enabled\":true}}");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_memory).getVisibility());
        assertTrue(text(main, R.id.tv_memory).contains("version: 1.0.0"));
        main.findViewById(R.id.console_btn).performClick();
        assertTrue(dialogMessage().contains("启动model html model"));
        j2n("{\"event\":\"openDebug\",\"data\":{\"enabled\":false}}");
        assertEquals(View.GONE, main.findViewById(R.id.console_btn).getVisibility());

        // Both login notices answer nothing; loginFail additionally opens the fail dialog with
        // error code 104.
        assertTrue(j2n("{\"event\":\"loginSuccess\"}").isEmpty());
        assertTrue(j2n("{\"event\":\"loginFail\",\"data\":\"bad\"}").isEmpty());
        assertTrue(dialogMessage().contains("错误码104"));
    }

    @Test
    public void bridgeRulesOpenUrlUnknownEventsEmptyLanguageAndJsErrors() throws Exception {
        startGame("");
        // openUrl with no data replies nothing, starts nothing and only logs the format error.
        assertTrue(j2n("{\"event\":\"openUrl\"}").isEmpty());
        assertNull(nextStarted());
        assertTrue(lastLog().contains("openUrl数据格式异常"));

        // An empty language overwrites a cached "fr" with "" instead of being ignored, and gets no
        // reply, unlike "en", which gets status "1" in languageIsStoredAndReportedOnReady.
        SPUtil.getInstance(app()).putString("LANGUAGE_CACHE", "fr");
        assertTrue(j2n("{\"event\":\"modoSetLang\",\"data\":\"\"}").isEmpty());
        assertEquals("", SPUtil.getInstance(app()).getString("LANGUAGE_CACHE"));

        // An unknown event still gets one reply, echoing the event name and an err text that
        // contains it.
        JSONObject unknown = json(j2n("{\"event\":\"noSuchEvent\"}").get(0));
        assertEquals("noSuchEvent", unknown.getString("event"));
        assertTrue(unknown.getString("err").contains("noSuchEvent"));

        // tagModule and tagLayerList carry JSON inside a string; both are kept and then logged on
        // one line together with the JS error, in the order shown in the last assertion.
        j2n("{\"event\":\"tagModule\",\"data\":\"{\\\"module\\\":\\\"shop\\\"}\"}");
        j2n("{\"event\":\"tagLayerList\",\"data\":\"{\\\"top\\\":\\\"bag\\\"}\"}");
        // @onJSError is answered by an onJSError message whose data.msg holds the payload, read as
        // the last message sent.
        engine().callFromGame("@onJSError", "oops");
        JSONObject echo = json(engine().getSentMessages().get(engine().getSentMessages().size() - 1));
        assertEquals("onJSError", echo.getString("event"));
        assertEquals("oops", echo.getJSONObject("data").getString("msg"));
        assertTrue(lastLog().contains("tagModule:{\"module\":\"shop\"}tagLayerList:{\"top\":\"bag\"}onJsError:oops"));
    }

    @Test
    public void signInRepliesWithTheAccount() throws Exception {
        startGame("");
        JSONObject user = json(j2n("{\"event\":\"modoLogin\"}").get(0)).getJSONObject("data");
        assertTrue(user.getString("uid").length() > 0);
        assertTrue(user.getString("sessionId").length() > 0);
        assertTrue(user.getString("nikename").length() > 0);
    }

    @Test
    public void signInRulesFailuresRetryDelayAndReplay() throws Exception {
        startGame("");
        // Login codes are queued and used one per attempt: -12 and -18006 end with no reply, while
        // -102 followed by 0 yields exactly one reply from a single modoLogin, so after -102 a
        // further attempt takes the queued 0.
        MiCommplatform.queueLoginCode(-12);
        assertTrue(j2n("{\"event\":\"modoLogin\"}").isEmpty());
        MiCommplatform.queueLoginCode(-18006);
        assertTrue(j2n("{\"event\":\"modoLogin\"}").isEmpty());
        MiCommplatform.queueLoginCode(-102);
        MiCommplatform.queueLoginCode(0);
        List<String> first = j2n("{\"event\":\"modoLogin\"}");
        assertEquals(1, first.size());

        List<String> sent = engine().getSentMessages();
        int count = sent.size();
        // A second modoLogin sends nothing during run(300). After newIntent it is still silent at
        // run(150), and one message arrives after run(100) more. That message is a fresh
        // modoLogin, not a copy of the first reply.
        j2n("{\"event\":\"modoLogin\"}");
        run(300);
        assertEquals(count, sent.size());
        controller.newIntent(new Intent());
        run(150);
        assertEquals(count, sent.size());
        run(100);
        assertEquals(count + 1, sent.size());
        assertNotEquals(first.get(0), sent.get(count));
        assertEquals("modoLogin", json(sent.get(count)).getString("event"));
    }

    @Test
    public void payHandsTheOrderToTheStoreAndRepliesNothing() throws Exception {
        startGame("");
        // Pay answers nothing; the order reaches the store SDK with cpOrderId and cpUserInfo
        // unchanged and the amount string "6" turned into the number 6.
        assertTrue(j2n("{\"event\":\"modoPay\",\"data\":{\"cpOrderId\":\"o-1\",\"amount\":\"6\",\"cpUserInfo\":\"u-1\","
                + "\"vip\":1,\"balance\":2,\"lv\":3,\"roleName\":\"r\",\"roleId\":\"9\",\"serverName\":\"s\"}}").isEmpty());
        MiBuyInfo order = MiCommplatform.getInstance().getLastBuyInfo();
        assertEquals("o-1", order.getCpOrderId());
        assertEquals("u-1", order.getCpUserInfo());
        assertEquals(6, order.getAmount());
    }

    @Test
    public void exitEndsTheProcessAndReloadRestartsTheGame() throws Exception {
        startGame("");
        // reloadGame finishes main and starts MainActivity again.
        j2n("{\"event\":\"reloadGame\"}");
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // exitGame kills the process; clearKilledProcesses resets that record so the second
        // killed() check reflects only the Back key, which is consumed and kills after run(10).
        j2n("{\"event\":\"exitGame\"}");
        assertTrue(killed());
        ShadowProcess.clearKilledProcesses();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        run(10);
        assertTrue(killed());
    }

    @Test
    public void languageIsStoredAndReportedOnReady() throws Exception {
        startGame("");
        // The stored language is what doJsReady later reports as userLang.
        assertEquals("1", status(j2n("{\"event\":\"modoSetLang\",\"data\":\"en\"}")));
        JSONObject ready = json(j2n("{\"event\":\"doJsReady\"}").get(0)).getJSONObject("data");
        assertEquals("en", ready.getString("userLang"));
    }

    @Test
    public void clipboardGetsTheText() throws Exception {
        startGame("");
        // The reply status is 1 and the system clipboard then holds the given content.
        List<String> replies = j2n("{\"event\":\"setClipboardData\",\"data\":{\"content\":\"hello\"}}");
        assertEquals(1, json(replies.get(0)).getJSONObject("data").getInt("status"));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getText().toString());
    }

    @Test
    public void webPagesOpenInTheAppsWebPage() throws Exception {
        startGame("");
        // The url, including a query string with &, reaches the web page activity unchanged as the
        // url extra.
        j2n("{\"event\":\"openUrl\",\"data\":{\"url\":\"" + HOST + "/help.html?a=1&b=2\"}}");
        Intent page = nextStarted();
        assertEquals(ModoGameWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(HOST + "/help.html?a=1&b=2", page.getStringExtra("url"));

        // showConversation puts its data into the url's data parameter as JSON encoded twice:
        // {"q":1} becomes the quoted string "{\"q\":1}".
        j2n("{\"event\":\"showConversation\",\"data\":{\"q\":1}}");
        Intent conversation = nextStarted();
        assertEquals(ModoGameWebviewActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("\"{\\\"q\\\":1}\"", Uri.parse(conversation.getStringExtra("url")).getQueryParameter("data"));

        // The web page loads its url extra; Back goes back in the WebView's history while it can,
        // and finishes the activity once it can't.
        ModoGameWebviewActivity web = Robolectric.buildActivity(ModoGameWebviewActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(HOST + "/help.html?a=1&b=2", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void otherAppsAndTheStoreAreOpenedAndReported() throws Exception {
        // Installing the market package makes the store branches take the market path until it is
        // removed again at the end of this test.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.xiaomi.market";
        shadowOf(app().getPackageManager()).installPackage(market);
        startGame("");
        // evaluate starts ScoreActivity, which on setup opens this app's market details page on
        // the market package and finishes itself.
        assertEquals("1", status(j2n("{\"event\":\"evaluate\"}")));
        Intent score = nextStarted();
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        ScoreActivity scoreActivity = Robolectric.buildActivity(ScoreActivity.class, score).setup().get();
        Intent marketPage = nextStarted();
        assertEquals("market://details?id=com.ixtalix.hzw.mi", marketPage.getDataString());
        assertEquals("com.xiaomi.market", marketPage.getPackage());
        assertTrue(scoreActivity.isFinishing());

        // While the market is installed, jumpToAppStore ignores the given url and opens the market
        // details of cn.modocommunity.android.
        assertEquals("1", status(j2n("{\"event\":\"jumpToAppStore\",\"data\":{\"url\":\"https://store.example/app\"}}")));
        assertEquals("market://details?id=cn.modocommunity.android", nextStarted().getDataString());
        // queryAppInstalled answers "1" or "0" from the package list; jumpToApp answers "0" for an
        // unknown package, and with no data it also answers "0" and shows a toast.
        assertEquals("1", status(j2n("{\"event\":\"queryAppInstalled\",\"data\":{\"packageName\":\"com.xiaomi.market\"}}")));
        assertEquals("0", status(j2n("{\"event\":\"queryAppInstalled\",\"data\":{\"packageName\":\"no.such.app\"}}")));
        assertEquals("0", status(j2n("{\"event\":\"jumpToApp\",\"data\":{\"packageName\":\"no.such.app\"}}")));
        assertEquals("0", status(j2n("{\"event\":\"jumpToApp\"}")));
        assertEquals("未传参数", ShadowToast.getTextOfLatestToast());

        // With the market gone, jumpToAppStore opens the given url itself.
        shadowOf(app().getPackageManager()).removePackage("com.xiaomi.market");
        assertEquals("1", status(j2n("{\"event\":\"jumpToAppStore\",\"data\":{\"url\":\"https://store.example/app\"}}")));
        assertEquals("https://store.example/app", nextStarted().getDataString());
    }

    @Test
    public void savedImageGoesToTheGalleryAndBadBase64Fails() throws Exception {
        startGame("");
        // A good image is inserted into the external images table; "A" can't be decoded as an
        // image and gets "0".
        assertEquals("1", status(j2n("{\"event\":\"modoSaveImgToLocal\",\"data\":{\"base64\":\"" + PNG + "\"}}")));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app().getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("0", status(j2n("{\"event\":\"modoSaveImgToLocal\",\"data\":{\"base64\":\"A\"}}")));
    }

    @Test
    public void gameEventsAreAcceptedAndAnswerNothing() throws Exception {
        startGame("");
        // Each of these events must be handled silently: no reply and, checked after the loop, no
        // started activity.
        String[] events = {
                "{\"event\":\"modoAccountCreate\",\"data\":{\"accountId\":\"a1\"}}",
                "{\"event\":\"modoAccountLogin\"}",
                "{\"event\":\"modoRoleCreate\",\"data\":{\"roleId\":1,\"roleName\":\"r\",\"roleServer\":\"s\",\"roleLevel\":2}}",
                "{\"event\":\"modoRoleLogin\",\"data\":{\"roleId\":1,\"roleName\":\"r\",\"roleServer\":\"s\",\"roleLevel\":2,\"createTime\":\"t\"}}",
                "{\"event\":\"modoSetRoleLevel\",\"data\":{\"roleName\":\"r\",\"roleServer\":\"s\",\"roleLevel\":3}}",
                "{\"event\":\"sdk2Adjust\",\"data\":{\"key\":\"k\"}}",
                "{\"event\":\"modoCertification\"}",
                "{\"event\":\"modoShare\",\"data\":{\"id\":1,\"name\":\"n\"}}",
                "{\"event\":\"modoPlayVideo\",\"data\":{}}"};
        for (String event : events) {
            assertTrue(event, j2n(event).isEmpty());
        }
        assertNull(nextStarted());
        // sdk2Adjust logs its data in Map form, so the JSON {"key":"k"} appears as {key=k}.
        assertTrue(ConsoleLogUtil.getLines().stream().anyMatch(line -> line.contains("测试调用Adjust的方法：{key=k}")));
    }
}
