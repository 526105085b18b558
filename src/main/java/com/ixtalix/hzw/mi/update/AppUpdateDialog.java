/*
 * Shows a dialog offering an app update, downloads the package, checks it and hands it to the
 * system installer. onCreate sizes the window, posts a progress notification, binds the views and
 * asks for storage permission. The update button then starts a download stream whose sampled
 * progress drives both the progress bar and the notification. On completion the file is compared
 * with the offered md5 and opened with an install intent; on error or cancel the notification is
 * removed. The context passed in must be a CheckPermissionsActivity, since several steps cast it
 * to that type or to Activity.
 */
package com.ixtalix.hzw.mi.update;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtalix.hzw.mi.CheckPermissionsActivity;
import com.ixtalix.hzw.mi.R;
import com.lorriria.driverlibrary.util.CommonUtil;
import com.lorriria.driverlibrary.util.LogUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import zlc.season.rxdownload2.RxDownload;
import zlc.season.rxdownload2.entity.DownloadStatus;
import zlc.season.rxdownload2.function.Utils;

public class AppUpdateDialog extends Dialog {

    /**
     * Fixed place for the package in the public Downloads directory; startDownload deletes it
     * first and installAPK reads it, and the file name given to the downloader is the same
     * "hsjx.apk".
     */
    private static final String savePath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "hsjx.apk";
    /**
     * The single notification id shared by setUpNotification, the progress updates and every
     * cancel call, so each update replaces the same notification.
     */
    private static final int NOTIFY_ID = 0;
    private String TAG = "AppUpdateDialog";
    ProgressBar mProgressBar;
    TextView tvProgress;
    private Context mContext;
    private LinearLayout llDownloadPro;
    private Button sbtn_update;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Subscription of the running download, set in onSubscribe and disposed either by the cancel
     * icon or on completion.
     */
    private Disposable disposable;
    private AppUpdateBean mUpdateBean;
    private RxDownload rxDownload;

    private DissmissCallback mDissmissCallback;

    public AppUpdateDialog(Context context, AppUpdateBean bean, DissmissCallback callback) {
        super(context, R.style.publicDialogStyle);
        this.mUpdateBean = bean;
        this.mContext = context;
        this.mDissmissCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_update);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dialog takes four fifths of the display width; for a 1080 px display, 1080 * 4 / 5 =
        // 864 px. Multiplying before dividing keeps 4 / 5 from truncating to 0 in integer math.
        lp.width = width * 4 / 5; // 设置宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.verticalMargin = 0f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_white);
        rxDownload = RxDownload.getInstance(mContext);
        // The notification manager and builder are set here, before initView wires the buttons,
        // because the cancel icon and the progress callbacks use them without null checks.
        setUpNotification();
        initView();
        requestPremission();
    }

    private void initView() {
        llDownloadPro = findViewById(R.id.ll_download_pro);
        tvProgress = findViewById(R.id.tv_update_progress);
        mProgressBar = findViewById(R.id.pb_download);
        sbtn_update = findViewById(R.id.sbtn_update);
        ImageView ivCancel = findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(mOnClickListener);
        findViewById(R.id.sbtn_update).setOnClickListener(mOnClickListener);

        TextView tvContent = findViewById(R.id.tv_update_content);
        tvContent.setText(mUpdateBean.versionInfo);

        // A forced update (value 1) hides the close icon; with back and outside touch already
        // disabled, the user then has no way to close the dialog.
        if (1 == mUpdateBean.isForceUpdate) {
            ivCancel.setVisibility(View.GONE);
        } else {
            ivCancel.setVisibility(View.VISIBLE);
        }

        setShowProgress(false);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.sbtn_update) {
                String[] permission = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                // Throws ClassCastException unless the dialog was created with a
                // CheckPermissionsActivity context.
                CheckPermissionsActivity activity = (CheckPermissionsActivity) mContext;
                boolean havePermission = activity.checkPermission(permission);
                // Without both storage permissions the click only asks for them and does not start
                // the download.
                if (havePermission) {
                    startDownload();
                } else {
                    activity.requestPermissions("读取手机存储权限", permission);
                }
            } else if (id == R.id.iv_cancel) {
                // Stops any running download before the notification is removed, so a later
                // progress event cannot post it again.
                Utils.dispose(disposable);
                mNotificationManager.cancel(NOTIFY_ID);
                //通知主界面
                if (null != mDissmissCallback) {
                    mDissmissCallback.dissmiss();
                }
                dismiss();
            }
        }
    };

    private void requestPremission() {
        String[] permission = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        ((CheckPermissionsActivity) mContext).requestPermissions("读取手机存储权限", permission);
    }

    /**
     * Swaps the update button and the progress area: true shows progress and hides the button,
     * false does the reverse.
     */
    private void setShowProgress(boolean load) {
        sbtn_update.setVisibility(load ? View.GONE : View.VISIBLE);
        llDownloadPro.setVisibility(load ? View.VISIBLE : View.GONE);
    }

    private void startDownload() {
        final File saveFile = new File(savePath);

        // Removes any earlier file at this path so a stale or partial package is not the one that
        // gets installed.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        mProgressBar.setProgress(0);
        tvProgress.setText("0%");
        setShowProgress(true);
        // Requests write permission and fails if it is denied, then runs the download on the io
        // scheduler. It keeps only the latest status every 500 ms and updates the views on the
        // main thread.
        new RxPermissions((Activity) mContext)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (!aBoolean) {
                            // Turns a denial into onError, which resets the progress views and
                            // shows the download-failed toast.
                            throw new RuntimeException("no permission");
                        }
                    }
                })
                .observeOn(Schedulers.io())
                .compose(rxDownload.transform(mUpdateBean.apkUrl, "hsjx.apk"))
                .sample(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DownloadStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(DownloadStatus status) {
                        // Byte counts are narrowed to int because the ProgressBar's max and
                        // progress are ints; getPercent supplies the text shown beside the bar.
                        int maxLength = (int) status.getTotalSize();
                        int progress = (int) status.getDownloadSize();
                        mProgressBar.setMax(maxLength);
                        mProgressBar.setProgress(progress);
                        tvProgress.setText(status.getPercent());
                        LogUtil.e(TAG, "下载进度：" + status.getPercent());
                        mBuilder.setContentTitle("正在下载：" + CommonUtil.getAppName(mContext))
                                .setContentText(status.getPercent())
                                .setProgress(maxLength, progress, false)
                                .setAutoCancel(true)
                                .setWhen(0);
                        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                    }

                    @Override
                    public void onError(Throwable e) {
                        setShowProgress(false);
                        mProgressBar.setProgress(0);
                        tvProgress.setText("0%");
                        mNotificationManager.cancel(NOTIFY_ID);
                        Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // Forces a full bar, since sample may drop the last status before
                        // completion arrives.
                        mProgressBar.setMax(100);
                        mProgressBar.setProgress(100);
                        tvProgress.setText("100%");
                        Utils.dispose(disposable);
                        setShowProgress(false);
                        installAPK(saveFile);
                    }
                });
    }

    /**
     * Returns early if the file is missing. Otherwise it removes the progress notification and
     * rejects the package when an md5 was supplied and differs from the file's digest. A package
     * that passes is opened in the installer through the URI from FileProvider7.
     */
    protected void installAPK(File saveFile) {
        if (!saveFile.exists()) {
            Log.i("installAPK", "安装包不存在");
            return;
        }
        mNotificationManager.cancel(NOTIFY_ID);
        // A package that does not match the md5 given with the update is not installed.
        if (!TextUtils.isEmpty(mUpdateBean.md5) && !mUpdateBean.md5.equalsIgnoreCase(md5(saveFile))) {
            // An empty md5 in the offer skips the check. A read failure makes md5 return "", which
            // never matches a non-empty value, so that file is deleted too.
            saveFile.delete();
            Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri data = FileProvider7.getUriForFile(mContext, saveFile);
        //用于打开文件的intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from any context, and the read grant lets the installer
        // open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 设置intent的file与MimeType
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * Streams the file through MD5 in 8 KiB chunks and returns 32 lowercase hex digits, or an
     * empty string on any exception.
     */
    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            // %032x pads with leading zeros: a digest whose first byte is 0x00 gives a BigInteger
            // with at most 30 hex digits, padded back to 32. Signum 1 keeps the value
            // non-negative.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Posts an ongoing notification right away; progress updates later replace it under NOTIFY_ID.
     */
    private void setUpNotification() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle("开始下载")
                .setContentText("正在连接服务器")
                .setSmallIcon(R.mipmap.icon)
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Lets the caller react when the user closes the dialog with the cancel icon; it is not called
     * after a completed download.
     */
    public interface DissmissCallback {
        void dissmiss();
    }
}
