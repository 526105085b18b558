/*
 * Holds the fields of one update offer that AppUpdateDialog reads.
 */
package com.ixtalix.hzw.mi.update;

public class AppUpdateBean {
    public int versionCode;
    public String versionName;
    public String apkUrl;
    public int isForceUpdate;
    public String versionInfo;
    public String md5;
}
