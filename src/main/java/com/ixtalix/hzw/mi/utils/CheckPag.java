/*
 * Helpers that check whether other apps are installed, build a launch intent for an app's launcher
 * activity, and open an app, a store page or a URL. openPackage combines getPackageContext with
 * getAppOpenIntentByPackageName and succeeds only when both return non-null. Each variant that
 * takes pushData writes "pushNotiOpenApp:" plus that value to the system clipboard. That write
 * happens before the launch, so the clipboard changes even when the launch then fails.
 */
package com.ixtalix.hzw.mi.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class CheckPag {

    /**
     * 检查包名为packageName的应用是否安装
     * @param context
     * @param packageName
     * @return
     */
    public static boolean checkApkExist(Context context, String packageName) {
        // An empty or null name returns false without a lookup. GET_UNINSTALLED_PACKAGES also
        // finds apps removed with their data kept, so such an app counts as present.
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            Log.d("TAG", info.toString());
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("TAG", e.toString());
            return false;
        }
    }
    /**
     * Returns the first name, in array order, that the package manager knows, or an empty string
     * when the array is empty or no name is found. Unlike the single-name overload it does not
     * skip empty entries, and a null array throws NullPointerException.
     */
    public static String checkApkExist(Context context, String[] packageName) {
        if (packageName.length <= 0)
            return "";
        for (int i=0;i<packageName.length ;i++) {

            try{
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(packageName[i],
                                PackageManager.GET_UNINSTALLED_PACKAGES);
                Log.d("TAG", info.toString());
                // info.packageName is the name that was looked up, so the loop stops at the first
                // hit.
                return info.packageName;
            }catch (PackageManager.NameNotFoundException e){
                Log.d("TAG", e.toString());
            }
        }
        return "";
    }

    /**
     * 检查指定activity
     * @param context
     * @param pkg
     * @return
     */
    public static Intent getAppOpenIntentByPackageName(Context context, String pkg) {
        // Lists every launcher activity on the device and takes the first one whose package equals
        // pkg; a null pkg matches nothing, so the method returns null.
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> mAllApps = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
        String cls = null;
        for (int i = 0; i < mAllApps.size(); i++) {
            ResolveInfo info = mAllApps.get(i);
            if ((info.activityInfo.packageName).equals(pkg)) {
                cls = info.activityInfo.name;
                break;
            }
        }
        if (TextUtils.isEmpty(cls)) {
            return null;
        }
        // Pinning the component makes the intent open that exact activity. NEW_TASK, set above,
        // lets it start from a non-activity context such as the one openPackage uses.
        ComponentName componet = new ComponentName(pkg, cls);
        mainIntent.setComponent(componet);
        return mainIntent;
    }

    /**
     * 检查指定activity
     * @param context
     * @param pkg
     * @param pushData 用于统计
     * @return
     */
    public static Intent getAppOpenIntentByPackageName(Context context, String pkg, String pushData) {
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> mAllApps = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
        String cls = null;
        for (int i = 0; i < mAllApps.size(); i++) {
            ResolveInfo info = mAllApps.get(i);
            if ((info.activityInfo.packageName).equals(pkg)) {
                cls = info.activityInfo.name;
                break;
            }
        }
        if (TextUtils.isEmpty(cls)) {
            return null;
        }
        ComponentName componet = new ComponentName(pkg, cls);
        mainIntent.setComponent(componet);
        // Reached only once a launcher activity was found; when none is, the method returns null
        // and the clipboard is left untouched.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, "pushNotiOpenApp:" + pushData);
        clipboard.setPrimaryClip(clip);
        return mainIntent;
    }

    /**
     * 打开包名为packageName的上下文
     * @param ctx
     * @param packageName
     * @return
     */
    public static Context getPackageContext(Context ctx, String packageName) {
        Context pkgContext = null;
        // For this app's own package the given context is returned as is. Otherwise a context for
        // the other package is created, and null comes back if that package is not installed.
        if (ctx.getPackageName().equals(packageName)) {
            pkgContext = ctx;
        } else {
            // 创建第三方应用的上下文环境
            try {
                // CONTEXT_INCLUDE_CODE loads the other app's code into this process, and
                // CONTEXT_IGNORE_SECURITY allows that without the usual security check.
                pkgContext = ctx.createPackageContext(packageName,
                        Context.CONTEXT_IGNORE_SECURITY
                                | Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pkgContext;
    }


    /**
     * 市场跳转到指定的应用列表 如GooglePlay
     * @param activity
     * @param marketPackage com.android.vending
     * @param appId
     * @return
     */
    public static boolean openMarket(Activity activity, String marketPackage, String appId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Builds a market details link for appId and pins it to marketPackage, so only that
            // store app can handle it.
            Uri uri = Uri.parse("market://details?id=" + appId);
            intent.setData(uri);
            intent.setPackage(marketPackage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // Only a missing handler yields false; other exceptions from startActivity propagate
            // to the caller.
            return false;
        }
        return true;
    }

    public static boolean openChrome(Activity activity, String url) {
        try {
            // No package is set on this intent, so the system picks whichever app handles the URL.
            // Any exception from parsing or starting makes the method return false.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            activity.startActivity(intent);
            return true;
        }catch (Exception e){
            return false;
        }
    }


    /**
     * 市场跳转到指定的应用列表 如GooglePlay
     * @param activity
     * @param marketPackage com.android.vending
     * @param appId
     * @param pushData 用于统计
     * @return
     */
    public static boolean openMarket(Activity activity, String marketPackage, String appId, String pushData) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + appId);
            intent.setData(uri);
            intent.setPackage(marketPackage);
            // The clipboard is written before startActivity, so it holds the tag even when no
            // store handles the link. Unlike the overload above, this one adds no NEW_TASK flag
            // and starts the intent from the given Activity.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, "pushNotiOpenApp:" + pushData);
            clipboard.setPrimaryClip(clip);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            return false;
        }
        return true;
    }

    public static void openChrome(Activity activity, String url, String pushData) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, "pushNotiOpenApp:" + pushData);
        clipboard.setPrimaryClip(clip);
        // A failed launch is only logged; the caller gets no result.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开其他应用
     * @param ctx
     * @param packageName
     * @return
     */
    public static boolean openPackage(Context ctx, String packageName) {
        boolean sucess = false;
        Context pkgContext = getPackageContext(ctx, packageName);
        // 直接启动某一个Activity
        Intent intent = getAppOpenIntentByPackageName(ctx, packageName);
        // Launches through the other package's context. Both a context and a launcher intent are
        // required, otherwise the method returns false without launching.
        if (pkgContext != null && intent != null) {
            pkgContext.startActivity(intent);
            sucess = true;
        }
        return sucess;
    }

    /**
     * 打开其他应用,带上contentId统计
     * @param ctx
     * @param packageName
     * @param pushData
     * @return
     */
    public static boolean openPackage(Context ctx, String packageName, String pushData) {
        boolean sucess = false;
        Context pkgContext = getPackageContext(ctx, packageName);
        // 直接启动某一个Activity
        Intent intent = getAppOpenIntentByPackageName(ctx, packageName, pushData);
        // Same as the overload above, except that the intent lookup also writes the clipboard tag,
        // even when getPackageContext returned null.
        if (pkgContext != null && intent != null) {
            pkgContext.startActivity(intent);
            sucess = true;
        }
        return sucess;
    }


}
