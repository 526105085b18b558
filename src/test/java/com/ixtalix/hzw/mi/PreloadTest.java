/*
 * Tests zip mode, where the game's config JSON names a zip that is downloaded, unpacked under the
 * preload folder and then run by the engine. Each test puts files on the test server, starts the
 * game through startZipGame, and checks three things: the engine's URL, the files extracted to
 * disk, and how many times the server saw each path. Because startZipGame destroys the previous
 * activity first, one test can start the game several times in a row.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtalix.hzw.mi.utils.FileUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zip mode: the config JSON names a zip that is preloaded and the engine runs from it. */
public class PreloadTest extends AppTestBase {

    /**
     * Arguments come in pairs of entry name and UTF-8 text; for example ("index.html",
     * "<html></html>", "res/a.txt", "a") gives two entries, and an odd count throws when reading
     * namesAndTexts[i + 1]. The bytes are read only after try-with-resources has closed the
     * stream, which writes the zip's end records.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Any running activity is torn down first, so each call is a fresh start whose config URL is
     * HOST/zipgame/ followed by config; its "p=1" params show up as "?p=1" on the engine URL.
     */
    private EgretNativeAndroid startZipGame(String config) throws Exception {
        controllerDone();
        return startGame("\"params\":\"p=1\",\"nativeConfig\":{\"fpsLogTime\":30},"
                + "\"configUrl\":{\"mode\":\"zip\",\"jsonUrl\":\"" + HOST + "/zipgame/" + config + "\"}");
    }

    private void controllerDone() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private long requests(String path) {
        // Matches whole request paths exactly.
        return server.getRequests().stream().filter(path::equals).count();
    }

    @Test
    public void zipIsPreloadedAndTheEngineRunsItsIndex() throws Exception {
        write("zipgame/config.json", "{\"zipUrl\":\"game.zip\"}");
        write("zipgame/game.zip", zip("index.html", "<html></html>", "res/a.txt", "a"));
        EgretNativeAndroid engine = startZipGame("config.json");
        assertEquals(HOST + "/zipgame/index.html?p=1", engine.getUrl());
        // The folder under preload that the code under test derives from HOST; both zip entries
        // must be unpacked there with their text intact.
        File gameDir = new File(preload, "http/localhost#0A18620/zipgame");
        assertTrue(new File(gameDir, "index.html").isFile());
        assertEquals("a", new String(java.nio.file.Files.readAllBytes(new File(gameDir, "res/a.txt").toPath())));
        assertEquals(preload.getPath() + "/", engine.config.preloadPath);

        // The zip is already unpacked, so starting again must leave the download count at 1.
        startZipGame("config.json");
        assertEquals(HOST + "/zipgame/index.html?p=1", engine().getUrl());
        assertEquals(1, requests("/zipgame/game.zip"));

        // Files cleared, URL still recorded: the zip is fetched again.
        FileUtil.deleteDirectoryIfExists(preload.getPath());
        startZipGame("config.json");
        assertEquals(HOST + "/zipgame/index.html?p=1", engine().getUrl());
        assertEquals(2, requests("/zipgame/game.zip"));
        assertTrue(new File(gameDir, "index.html").isFile());
    }

    @Test
    public void zipRulesEntriesOutsideFailAndTheFifthFailureFallsBackToTheInitUrl() throws Exception {
        write("zipgame/evil.json", "{\"zipUrl\":\"evil.zip\"}");
        write("zipgame/evil.zip", zip("../../../../evil.html", "x"));
        // An entry that climbs out with "../" makes the preload fail; exactly five downloads show
        // five tries before the engine falls back to GAME_URL, and nothing may be written above
        // the preload folder.
        assertEquals(GAME_URL, startZipGame("evil.json").getUrl());
        assertEquals(5, requests("/zipgame/evil.zip"));
        assertFalse(new File(preload.getParentFile(), "evil.html").exists());

        // A config JSON that was never written is also tried five times before the same fallback.
        assertEquals(GAME_URL, startZipGame("missing.json").getUrl());
        assertEquals(5, requests("/zipgame/missing.json"));
    }
}
