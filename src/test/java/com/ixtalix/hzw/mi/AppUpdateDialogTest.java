/*
 * Each test points external storage at SDCARD, grants permissions, starts the game in html mode
 * and opens an AppUpdateDialog for a bean whose APK is served at HOST/app.apk. The tests then
 * click the dialog's buttons and check the install intent, the file left in Downloads, the toasts,
 * the dismiss callback and the notifications.
 */
package com.ixtalix.hzw.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.ixtalix.hzw.mi.update.AppUpdateBean;
import com.ixtalix.hzw.mi.update.AppUpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The update dialog a caller shows over the game: version text, cancel, download and install. */
public class AppUpdateDialogTest extends AppTestBase {

    /** One shared storage for every test: the dialog fixes its APK path once, as a device would. */
    private static final File SDCARD = new File("target/test-sdcard").getAbsoluteFile();

    /**
     * This is the digest the first test expects the download check to accept for the served bytes.
     */
    private static final String APK_MD5 = "AEEA561D3B360205BB094EEEB48689BE";

    /**
     * force goes into isForceUpdate as given, and md5 is the digest the dialog is told to expect.
     * dismissed records whether the dialog's dismiss callback ran.
     */
    private AppUpdateDialog show(int force, String md5, AtomicBoolean dismissed) throws Exception {
        // Both storage roots point at one folder, so the Downloads path the test builds is the one
        // the dialog writes to.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
        grantAll();
        startGame("");
        AppUpdateBean bean = new AppUpdateBean();
        bean.versionInfo = "2.0: new levels";
        bean.apkUrl = HOST + "/app.apk";
        bean.isForceUpdate = force;
        bean.md5 = md5;
        AppUpdateDialog dialog = new AppUpdateDialog(main, bean, () -> dismissed.set(true));
        dialog.show();
        return dialog;
    }

    @Test
    public void updateDownloadsTheApkAndInstallsIt() throws Exception {
        write("app.apk", "apk bytes");
        AppUpdateDialog dialog = show(0, APK_MD5, new AtomicBoolean());
        assertEquals("2.0: new levels", text(dialog, R.id.tv_update_content));
        dialog.findViewById(R.id.sbtn_update).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_download_pro).getVisibility());
        Intent[] install = new Intent[1];
        // The download runs off the looper, so waitFor keeps idling the looper until the install
        // activity is started.
        waitFor(() -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // A content URI under the app's fileprovider authority, not a file URI, with read
        // permission granted as checked below.
        assertEquals("content://com.ixtalix.hzw.mi.fileprovider/download/hsjx.apk", install[0].getDataString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hsjx.apk");
        assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));
        assertEquals("100%", text(dialog, R.id.tv_update_progress));
    }

    @Test
    public void updateRulesAnApkNotMatchingItsMd5IsDeletedNotInstalled() throws Exception {
        write("app.apk", "apk bytes");
        AppUpdateDialog dialog = show(0, "0cc175b9c0f1b6a831c399e269772661", new AtomicBoolean());
        dialog.findViewById(R.id.sbtn_update).performClick();
        // Waits for the failure toast, then checks that nothing was started and that the file is
        // gone.
        waitFor(() -> "下载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hsjx.apk").exists());
    }

    @Test
    public void forcedUpdateHidesCancelAndCancelTellsTheCaller() throws Exception {
        // With force 1 the cancel icon is gone; the second dialog is not forced, and it is the one
        // used for cancelling.
        assertEquals(View.GONE, show(1, "", new AtomicBoolean()).findViewById(R.id.iv_cancel).getVisibility());

        AtomicBoolean dismissed = new AtomicBoolean();
        AppUpdateDialog dialog = show(0, "", dismissed);
        dialog.findViewById(R.id.iv_cancel).performClick();
        assertTrue(dismissed.get());
        assertFalse(dialog.isShowing());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling leaves no notification posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private static String text(AppUpdateDialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }
}
