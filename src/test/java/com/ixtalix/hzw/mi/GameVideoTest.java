/*
 * Checks modoLoadGameVideo and modoPlayGameVideo against the test server and the preload folder. A
 * load answers status "1" or "0", and the file then appears in preload under a fixed host prefix
 * plus the request path. Load replies may come from a worker thread, so tests poll with waitFor on
 * the sent-message count and on the file before reading either. Playing starts
 * PlayGameVideoActivity; its skip button and result code are checked. That result code is fed back
 * to main through receiveResult and becomes the reply to the game.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The game's videos: loaded into the preload folder, then played with the result sent back. */
public class GameVideoTest extends AppTestBase {

    /**
     * Maps a site path such as /video/a.mp4 to where its downloaded copy is expected; the fixed
     * prefix must match the folder layout the download writes.
     */
    private File preloaded(String path) {
        return new File(preload, "http/localhost:18620" + path);
    }

    /** Sends modoLoadGameVideo and returns the status of its reply, which may come from a worker thread. */
    private String load(String path) throws Exception {
        // The count taken before the call marks this reply's index, so the first message after it
        // is read even if more follow.
        int before = engine().getSentMessages().size();
        engine().callFromGame("J2N", "{\"event\":\"modoLoadGameVideo\",\"data\":{\"path\":\"" + path + "\"}}");
        waitFor(() -> engine().getSentMessages().size() > before);
        List<String> sent = engine().getSentMessages();
        return new JSONObject(sent.get(before)).getJSONObject("data").getString("status");
    }

    @Test
    public void videoIsDownloadedIntoThePreloadFolder() throws Exception {
        write("video/a.mp4", "movie");
        startGame("");
        // The status "1" can arrive before the download finishes, hence the second wait on the
        // file itself.
        assertEquals("1", load("/video/a.mp4"));
        waitFor(() -> preloaded("/video/a.mp4").isFile());
        assertEquals("movie", new String(Files.readAllBytes(preloaded("/video/a.mp4").toPath())));
    }

    @Test
    public void videoRulesPathsOutsideAreRefusedAndMissingFilesAreNotDownloaded() throws Exception {
        write("outside.mp4", "x");
        startGame("");
        // A path climbing out of the site is refused with "0", and no copy appears beside the
        // preload folder.
        assertEquals("0", load("/../../../../../outside.mp4"));
        // A missing file also gets "0"; run(200) gives any background work time before checking
        // that nothing was written.
        assertEquals("0", load("/video/missing.mp4"));
        run(200);
        assertFalse(preloaded("/video/missing.mp4").exists());
        assertFalse(new File(preload.getParentFile(), "outside.mp4").exists());

        // The file is there when checked, gone when fetched; a cut-off earlier download left a .tmp.
        write("video/b.mp4", "movie");
        // A two-byte .tmp beside the target stands for an earlier download that stopped part way.
        File cutOff = new File(preloaded("/video/b.mp4").getPath() + ".tmp");
        cutOff.getParentFile().mkdirs();
        Files.write(cutOff.toPath(), "mo".getBytes());
        engine().callFromGame("J2N", "{\"event\":\"modoLoadGameVideo\",\"data\":{\"path\":\"/video/b.mp4\"}}");
        // Waits at most 500 × 10 ms = 5 s while the main looper is idle, that is, until the reply
        // has been posted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Exactly one request for b.mp4 has reached the server by then. After the site copy is
        // deleted and run(300) passes, no final file exists. So the leftover two-byte .tmp is
        // never renamed into place.
        assertEquals(1, server.getRequests().stream().filter("/video/b.mp4"::equals).count());
        new File(site, "video/b.mp4").delete();
        run(300);
        assertFalse(preloaded("/video/b.mp4").exists());
    }

    @Test
    public void videoPlaysFromThePreloadFolderAndItsResultGoesBack() throws Exception {
        write("video/a.mp4", "movie");
        startGame("");
        load("/video/a.mp4");
        waitFor(() -> preloaded("/video/a.mp4").isFile());
        // The second load comes after the file is present in the preload folder.
        load("/video/a.mp4");
        // MediaInfo(5000, 0) gives the video a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preloaded("/video/a.mp4").getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        j2n("{\"event\":\"modoPlayGameVideo\",\"data\":{\"path\":\"/video/a.mp4\"}}");
        Intent intent = nextStarted();
        assertEquals(PlayGameVideoActivity.class.getName(), intent.getComponent().getClassName());
        PlayGameVideoActivity player = Robolectric.buildActivity(PlayGameVideoActivity.class, intent).setup().get();
        View pass = player.findViewById(R.id.btn_pass);
        assertEquals(View.GONE, pass.getVisibility());
        // The skip button starts hidden and a touch down shows it.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, pass.getVisibility());
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // After the touch it is still shown at 2900 and hidden by 3100; at 5100 in total, past the
        // 5000 ms video, the player finishes with PLAY_OK.
        run(2900);
        assertEquals(View.VISIBLE, pass.getVisibility());
        assertFalse(player.isFinishing());
        run(200);
        assertEquals(View.GONE, pass.getVisibility());
        run(2000);
        assertTrue(player.isFinishing());
        assertEquals(PlayGameVideoActivity.PLAY_OK, shadowOf(player).getResultCode());

        int before = engine().getSentMessages().size();
        // Passing PLAY_OK back to main sends modoPlayGameVideo with status "1".
        shadowOf(main).receiveResult(intent, shadowOf(player).getResultCode(), null);
        JSONObject reply = new JSONObject(engine().getSentMessages().get(before));
        assertEquals("modoPlayGameVideo", reply.getString("event"));
        assertEquals("1", reply.getJSONObject("data").getString("status"));

        // A second player from the same intent, skipped by clicking the button while it is hidden,
        // returns PLAY_PASS.
        PlayGameVideoActivity skipped = Robolectric.buildActivity(PlayGameVideoActivity.class, intent).setup().get();
        skipped.findViewById(R.id.btn_pass).performClick();
        assertEquals(PlayGameVideoActivity.PLAY_PASS, shadowOf(skipped).getResultCode());
    }
}
