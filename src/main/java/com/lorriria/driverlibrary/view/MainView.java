/*
 * The activity hands in its views through setLoadingView and setDebugView. The other methods use
 * those fields without null checks, so those two must be called first. Progress shows as a bar and
 * a percentage, the debug line shows memory and version, and the console button opens
 * ConsoleLogUtil's kept lines in a dialog.
 */
package com.lorriria.driverlibrary.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorriria.driverlibrary.util.ConsoleLogUtil;

/**
 * The shell's own views on the game screen: the loading bar, the debug line and console, and the
 * network failure dialog.
 */
public class MainView {

    private final Activity mActivity;
    private ProgressBar mProgressBar;
    private TextView mTvProgress;
    private TextView mTvTips;
    private TextView mTvMemory;
    private Button mBtnConsole;
    private String mVersion;

    public MainView(Activity activity) {
        mActivity = activity;
    }

    public void setLoadingView(ProgressBar progressBar, TextView tvProgress, TextView tvTips) {
        mProgressBar = progressBar;
        mTvProgress = tvProgress;
        mTvTips = tvTips;
    }

    /**
     * progress is a percentage; for example, 40 sets the bar to 40 and the label to "40%".
     * tipsResId must be a string resource id.
     */
    public void setLoadingProgress(int progress, int tipsResId) {
        mProgressBar.setProgress(progress);
        mTvProgress.setText(progress + "%");
        mTvTips.setText(tipsResId);
    }

    public void setDebugView(TextView tvMemory, Button btnConsole, String version) {
        mTvMemory = tvMemory;
        mBtnConsole = btnConsole;
        mVersion = version;
        // The lines are read on each click, so the dialog shows what was kept at that moment, one
        // line each.
        mBtnConsole.setOnClickListener(v -> new AlertDialog.Builder(mActivity)
                .setTitle("Console")
                .setMessage(TextUtils.join("\n", ConsoleLogUtil.getLines()))
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public void showDebug(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mTvMemory.setVisibility(visibility);
        mBtnConsole.setVisibility(visibility);
        // Memory is read once for each showDebug(true) call and is not refreshed. "Used" is this
        // process's Java heap, and "free" is the system's available memory; with a 64 MB heap and
        // 16 MB free, usedMb is 48.
        if (show) {
            ActivityManager am = (ActivityManager) mActivity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            Runtime runtime = Runtime.getRuntime();
            long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            mTvMemory.setText("memory: " + usedMb + "MB / " + memoryInfo.availMem / (1024 * 1024)
                    + "MB free  version: " + mVersion);
        }
    }

    /** On a notch screen the layout moves down by the status bar's height, below the cutout. */
    public void setLogoView(View layout, View logo, boolean hasNotch) {
        if (!hasNotch || layout == null) {
            return;
        }
        int id = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height comes from the framework's dimen resource; if that resource is not
        // found, the padding grows by 0.
        int top = id > 0 ? mActivity.getResources().getDimensionPixelSize(id) : 0;
        layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop() + top,
                layout.getPaddingRight(), layout.getPaddingBottom());
    }

    /** Cannot be cancelled; its one button closes the app. */
    public void showNetFailDialog(String msg) {
        new AlertDialog.Builder(mActivity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("退出", (dialog, which) -> {
                    mActivity.finish();
                    // Finishing alone would leave the process alive; killing its own pid ends it
                    // right after.
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .show();
    }
}
