/*
 * Tests helpers one at a time, with only nativeNoticesReachTheGame starting the game. DeviceUtil
 * maps the active NetworkInfo to a network-type string. FileUtil unzips, copies, lists, deletes
 * and recreates files in a temporary tree. The bridge's native callbacks are serialized to the
 * game, and the agreement fragment's spans and the font-scale reset are checked. The network test
 * swaps the shadow ConnectivityManager's active network between calls, so each assertion reads the
 * network set just before it.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import com.ixtalix.hzw.mi.utils.DeviceUtil;
import com.ixtalix.hzw.mi.utils.FileUtil;
import com.lorriria.driverlibrary.JConnectN;
import com.lorriria.driverlibrary.bean.ConnectionBean;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Device info, file helpers, the bridge's native notices, the agreement page and the font scale. */
public class HelpersTest extends AppTestBase {

    /**
     * Marks a connected network of the given type and subtype as the active one.
     */
    private void activeNetwork(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void deviceNetworkTypeFollowsTheActiveNetwork() {
        // Mapping checked here: wifi gives "wifi", EDGE gives "2g", HSPA "3g", LTE "4g", and no
        // active network gives "none".
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", DeviceUtil.getDeviceNetworkType(app()));
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2g", DeviceUtil.getDeviceNetworkType(app()));
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3g", DeviceUtil.getDeviceNetworkType(app()));
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4g", DeviceUtil.getDeviceNetworkType(app()));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", DeviceUtil.getDeviceNetworkType(app()));
    }

    @Test
    public void nativeNoticesReachTheGame() throws Exception {
        startGame("");
        // A fresh engine attached to this bridge receives only the five calls below, in call
        // order, so sent indexes 0 to 4 match them one to one.
        JConnectN bridge = new JConnectN(main, null);
        EgretNativeAndroid engine = new EgretNativeAndroid(main);
        bridge.setExternalInterface(engine);
        bridge.onNetEventCallback(true, "wifi");
        bridge.onBackEventCallback();
        ConnectionBean ad = new ConnectionBean();
        ad.event = "modoPlayVideo";
        bridge.adVideoCallback(ad, "1", "reward");
        ConnectionBean share = new ConnectionBean();
        share.event = "modoShare";
        bridge.shareCallback(share, "1");
        ConnectionBean auth = new ConnectionBean();
        auth.event = "modoCertification";
        bridge.certificationResult(auth, true);

        List<String> sent = engine.getSentMessages();
        // netChanged and btnBack arrive as data.event inside the message, while the share result
        // carries modoShare at the top level.
        JSONObject net = new JSONObject(sent.get(0)).getJSONObject("data");
        assertEquals("netChanged", net.getString("event"));
        assertTrue(net.getBoolean("isConnected"));
        assertEquals("wifi", net.getString("networkType"));
        assertEquals("btnBack", new JSONObject(sent.get(1)).getJSONObject("data").getString("event"));
        assertEquals("reward", new JSONObject(sent.get(2)).getJSONObject("data").getString("extra"));
        assertEquals("modoShare", new JSONObject(sent.get(3)).getString("event"));
        assertTrue(new JSONObject(sent.get(4)).getJSONObject("data").getBoolean("isAuth"));
    }

    @Test
    public void unZipRefusesEntriesOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("game.zip");
        // Entries in order: a folder, a file inside it, then one whose name climbs out of the
        // target.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(tmp.getRoot(), "out");
        // unZip reports false for the escaping entry and writes nothing outside the target, while
        // dir/a.txt, which came before it, is still extracted.
        assertFalse(FileUtil.unZip(zip.getPath(), target.getPath()));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertTrue(new File(target, "dir/a.txt").isFile());
    }

    @Test
    public void copyDeleteAndRecreateWorkOnASmallTree() throws Exception {
        File source = tmp.newFolder("src");
        new File(source, "sub").mkdirs();
        Files.write(new File(source, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(source, "sub/b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));

        File copy = new File(tmp.getRoot(), "copy");
        FileUtil.copyFolder(source.getPath(), copy.getPath());
        assertEquals("b", new String(Files.readAllBytes(new File(copy, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        // loopDir returns bare file names from every level, not paths, and folders are not listed;
        // its order isn't fixed, so the names are sorted first.
        List<String> names = new ArrayList<>(FileUtil.loopDir(copy.getPath()));
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "b.txt"), names);
        assertTrue(FileUtil.copyFile(new File(source, "a.txt").getPath(), new File(copy, "c.txt").getPath()));
        // A missing source returns false and leaves no empty destination file behind.
        assertFalse(FileUtil.copyFile(new File(source, "none.txt").getPath(), new File(copy, "d.txt").getPath()));
        assertFalse(new File(copy, "d.txt").exists());

        FileUtil.deleteDirectoryIfExists(copy.getPath());
        assertFalse(copy.exists());

        File existing = new File(source, "a.txt");
        // Recreating an existing file leaves it in place with length 0; for a path that didn't
        // exist, the returned File still doesn't exist, so nothing is created.
        assertEquals(0, FileUtil.recreateFile(existing.getPath()).length());
        assertTrue(existing.exists());
        assertFalse(FileUtil.recreateFile(new File(source, "new.txt").getPath()).exists());
    }

    @Test
    public void agreementPageCentresTheTitleAndIndentsTheRest() throws Exception {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        // The first list item is the title and the rest are body paragraphs.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PrivacyFragment.newInstance(new ArrayList<>(Arrays.asList("Title", "First.", "Second."))))
                .commitNow();
        TextView content = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        assertTrue(text.toString().startsWith("Title"));
        assertTrue(text.toString().contains("First.") && text.toString().contains("Second."));
        // "Title" is 5 characters: its span range carries a centre alignment and one relative
        // size; "First." (6 characters) carries neither.
        AlignmentSpan[] centred = text.getSpans(0, 5, AlignmentSpan.class);
        assertEquals(Layout.Alignment.ALIGN_CENTER, centred[0].getAlignment());
        assertEquals(1, text.getSpans(0, 5, RelativeSizeSpan.class).length);
        int first = text.toString().indexOf("First.");
        assertEquals(0, text.getSpans(first, first + 6, RelativeSizeSpan.class).length);
        assertEquals(0, text.getSpans(first, first + 6, AlignmentSpan.class).length);
    }

    @Test
    public void changedFontScaleIsResetToTheDefault() {
        // A 1.5 font scale set before the activity starts is back to 1.0 in that activity's
        // configuration.
        RuntimeEnvironment.setFontScale(1.5f);
        PlayGameVideoActivity activity = Robolectric.buildActivity(PlayGameVideoActivity.class).setup().get();
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
