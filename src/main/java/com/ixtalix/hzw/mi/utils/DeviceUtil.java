/*
 * Static accessors for device details: brand and model from Build, OS release and CPU ABI, total
 * RAM in MiB, screen size in pixels and a network type label.
 */
package com.ixtalix.hzw.mi.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 *
 * 获取设备信息相关
 */
public class DeviceUtil {
    public static final String PLATFORM = "Android";

    public static String getPhoneBrandModel() {
        return Build.BRAND + "-" + Build.MODEL;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneBrand(){
        return Build.BRAND;
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceCpu(){
        return Build.CPU_ABI;
    }

    /**
     * Floors the MiB figure and returns it as text; 3,221,225,472 bytes / 1,048,576 = 3072.0 gives
     * "3072".
     */
    public static String getDeviceRam(Context context){
        return "" + (int) Math.floor(getAvailMemory(context));
    }

    /**
     * Reads totalMem, the device's total memory, and converts it from bytes to MiB as a double.
     */
    private static double getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return (double) mi.totalMem / (1024 * 1024);
    }

    public static int deviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int deviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Maps the code from NetWorkUtil.getNetworkState: 1 to "wifi", 2, 3 and 4 to "2g", "3g" and
     * "4g", and 0 or any other value to "none".
     */
    public static String getDeviceNetworkType(Context context){
        int type = NetWorkUtil.getNetworkState(context);
        String networkType = "";
        switch (type){
            case 1:
                networkType = "wifi";
                break;
            case 2:
                networkType = "2g";
                break;
            case 3:
                networkType = "3g";
                break;
            case 4:
                networkType = "4g";
                break;
            case 0:
                networkType = "none";
                break;
            default:
                networkType = "none";
                break;

        }
        return networkType;
    }
}
