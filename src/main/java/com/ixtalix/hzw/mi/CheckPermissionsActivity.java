/*
 * Base activity that requests runtime permissions through RxPermissions and reports the result for
 * each permission to an optional callback, and that keeps the font scale at its default.
 * requestPermissions resets isNeedCheck, so the first denial in a call reaches showExceptionDialog
 * once, and every denial still goes to premissionFailed. checkPermission is a synchronous check
 * that needs no request and no callback. getResources resets the configuration whenever the font
 * scale is not 1.0, and onConfigurationChanged calls it so the reset is applied again after a
 * change.
 */
package com.ixtalix.hzw.mi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissionsActivity extends Activity {
    /**
     * Cleared after the first denial so showExceptionDialog runs once per requestPermissions call,
     * even when several permissions in that call are denied.
     */
    private boolean isNeedCheck = true;
    private PremissionsCallback mCallback;
    private final String TAG = CheckPermissionsActivity.class.getSimpleName();

    public void requestPermissions(final String premissionsName, String... premissions){
        this.isNeedCheck = true;
        // requestEach emits one result for each requested name, in order. A grant calls
        // premissionSuccess, and both kinds of denial call premissionFailed. The two denial
        // branches differ only in the log text: the rationale flag is false when the user chose
        // not to be asked again.
        new RxPermissions(this)
                .requestEach(premissions)
                .subscribe(permission -> {
                    if (permission.granted) {
                        Log.d(TAG, permission.name + " is granted.");
                        if (mCallback != null){
                            mCallback.premissionSuccess(permission.name);
                        }
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        if (CheckPermissionsActivity.this.isNeedCheck){
                            CheckPermissionsActivity.this.showExceptionDialog(premissionsName);
                            CheckPermissionsActivity.this.isNeedCheck = false;
                        }
                        if (mCallback != null){
                            mCallback.premissionFailed(permission.name);
                        }
                        Log.d(TAG, permission.name + " is denied. More info should be provided.");
                    }
                    else {
                        if (CheckPermissionsActivity.this.isNeedCheck){
                            CheckPermissionsActivity.this.showExceptionDialog(premissionsName);
                            CheckPermissionsActivity.this.isNeedCheck = false;
                        }
                        if (mCallback != null){
                            mCallback.premissionFailed(permission.name);
                        }
                        Log.d(TAG, permission.name + " is denied.");
                    }
                });
    }

    /**
     * Every notification checks for null, so results are only logged until a callback is set.
     */
    public void setPremissionsCallback(PremissionsCallback mCallback) {
        this.mCallback = mCallback;
    }

    public interface PremissionsCallback{
        void premissionSuccess(String premissionName);

        void premissionFailed(String premissionName);
    }

    /**
     * Returns true only if no listed permission is ungranted; an empty array returns true.
     */
    public boolean checkPermission(String[] premissions) {
        List<String> per = new ArrayList<>();
        for (String premission : premissions) {
            if (ContextCompat.checkSelfPermission(this, premission) != PackageManager.PERMISSION_GRANTED) {
                //未授予的权限为空，表示都授予了
                per.add(premission);
            }
        }
        return per.size() <= 0;
    }

    private void showExceptionDialog(String premissionsName) {
    }

    // 启动应用的设置
    private void startAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, "启动失败，请手动打开权限后重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the font scale differs from 1.0, the resources get a fresh Configuration from
     * setToDefaults. This sets fontScale back to 1.0 and also leaves every other field of that
     * Configuration at its default value.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Calls getResources only for its side effect, so the reset is applied again before the
        // framework handles the new configuration.
        if (newConfig.fontScale != 1.0f){
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }
}
