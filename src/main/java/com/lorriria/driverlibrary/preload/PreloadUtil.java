/*
 * Downloads a zip of game files over HTTP into a per-URL folder under preloadPath, unpacks it in
 * place and reports the html entry file through PreloadCallback. preloadGame first checks the URL
 * stored under the "zipUrl" preference and the folder on disk. On a miss it wipes all of
 * preloadPath, recreates the folder and passes control to downloadGameRes, which runs downRes and
 * then unzip on a new thread. The worker reads the zipUrl, localDir and callback fields when it
 * finishes, so a second preloadGame call on the same instance changes what the first download
 * stores and reports. Callbacks from the already-present paths arrive on the calling thread, the
 * rest on the worker thread.
 */
package com.lorriria.driverlibrary.preload;

import android.content.Context;

import com.lorriria.driverlibrary.util.LogUtil;
import com.lorriria.driverlibrary.util.SPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreloadUtil {

    private final String TAG = PreloadUtil.class.getSimpleName();

    private PreloadCallback mPreloadCallback;

    private Context mContext;

    private String zipUrl;
    /**
     * Preference key holding the single URL last unpacked in full; checkVersionExist recognizes
     * only that one URL.
     */
    private final String ZIP_URL = "zipUrl";

    private int fileSize; //文件总大小
    private boolean isDownloadFinish = false; //是否下载完成

    private String localDir;

    /**
     * Shared by every loopDir call on this instance and never cleared, so repeated calls keep
     * appending to it.
     */
    private StringBuffer mStringBuffer;

    /**
     * Static, so setPreloadPath changes it for every instance. It is joined to the URL-derived
     * folder without adding a separator, so it must end with '/'.
     */
    public static String preloadPath = "/sdcard/egretGame/hsjx/";

    public PreloadUtil(Context context) {
        this.mContext = context;
    }


    /**
     * Takes effect for preloadGame and deleteCache only when called before them, since both read
     * the field at call time.
     */
    public static void setPreloadPath(String path) {
        preloadPath = path;
    }

    /**
     * 是否有zip下载到本地
     *
     * @param url
     */
    public void preloadGame(String url, String fileUrl, PreloadCallback callback) {
        this.zipUrl = url;
        this.mPreloadCallback = callback;

        // getFileDirByUrl turns the file URL into a relative folder ending in '/', so localDir is
        // preloadPath followed by that folder chain.
        localDir = preloadPath + getFileDirByUrl(fileUrl);
        // A stored URL match counts as installed only while its folder is still on disk.
        if (checkVersionExist(url, localDir)) { //是否存在zip，如果存在就直接解压zip文件
            String indexHtml = getIndexHtml(localDir);
            if (mPreloadCallback != null) {
                mPreloadCallback.downloadFinish(true, "已经存在了ZIP包了啊", indexHtml);
            }
            return;
        }

        //删除zip
        deleteCache();

        //创建文件夹
        File pFile = new File(localDir);
        // deleteCache removed all of preloadPath, including other cached games and the root
        // itself, so the full folder chain is rebuilt here.
        if (!pFile.exists()) {
            pFile.mkdirs();
        }
        downloadGameRes(url, localDir);
    }

    /**
     * 获取index.html的路径,需要排除下
     *
     * @param localDir
     * @return
     */
    public String getIndexHtml(String localDir) {
        // Falls back to "index.html" when no top-level file name contains "html"; subfolders are
        // not searched. listFiles gives no guaranteed order, so with several html files the chosen
        // one is whichever comes first.
        String indexHtml = "index.html";
        File pFile = new File(localDir);
        for (File file : pFile.listFiles()) {
            if (file.isFile() && file.getName().contains("html")) {
                indexHtml = file.getName();
                break;
            }
        }
        return indexHtml;
    }

    /**
     * 清除缓存
     */
    public void deleteCache() {
        // Removes the whole preload root, not just the folder of one game.
        File pFile = new File(preloadPath);
        deleteDirWihtFile(pFile);
    }

    /**
     * 判断该zip地址是否已记录为下载解压完成
     *
     * @param fileUrl
     * @return
     */
    private boolean checkVersionExist(String fileUrl, String localPath) {
        String spurl = SPUtil.getInstance(mContext).getString(ZIP_URL);
        // equals is called on fileUrl, so a stored value that is missing simply fails to match.
        if (fileUrl.equals(spurl) && new File(localPath).isDirectory()) {
            LogUtil.i(TAG, "sp:zip已经存在");
            return true;
        }
        return false;
    }

    /**
     * Same mapping as FileUtil.getFileDirByUrl: text after the last '/' is dropped, the first
     * "://" becomes "/" and every other ':' becomes "#0A".
     */
    private static String getFileDirByUrl(String url) {
        //替换://为/
        //file://127.0.0.1:8080/test/
        return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }


    private void downloadGameRes(final String downloadUrl, final String targetDirPath) {
        String[] strings = downloadUrl.split("/");
        // The zip is saved under its last URL segment inside targetDirPath, e.g.
        // ".../pkg/game.zip" becomes targetDirPath + "game.zip"; targetDirPath already ends in
        // '/'.
        final File targetFile = new File(targetDirPath + strings[strings.length - 1]);
        // 如果目标文件已存在，则直接返回
        if (targetFile.exists()) {
            LogUtil.i(TAG, "zip包已经存在");
            if (mPreloadCallback != null) {
                // An existing zip counts as finished without unzipping again or storing the URL,
                // and the html name comes from whatever the folder already holds.
                String indexHtml = getIndexHtml(targetDirPath);
                mPreloadCallback.downloadFinish(true, "zip包已经存在", indexHtml);
            }
            return;
        }

        Runnable download = new Runnable() {
            @Override
            public void run() {

                if (downRes(downloadUrl, targetFile)) {   //下载zip
                    unzip(targetFile); //解压zip
                } else {
                    if (mPreloadCallback != null) {
                        mPreloadCallback.downloadFinish(false, "", "error.html");
                    }
                }
            }
        };
        // Each call starts its own plain thread for network and disk work; nothing joins or
        // cancels it.
        new Thread(download).start();
    }


    private boolean downRes(String url, File targetFile) {

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();
            // getContentLength is -1 when the server sends no length; the value is only compared
            // with the written file size below to set isDownloadFinish.
            fileSize = conn.getContentLength();
            //如果目标URL返回的响应代码等于200，那么表示Web器已经成功处理了请求，并且文档已返回
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // Opened in append mode; downloadGameRes returns early when this file exists, so
                // on that path writing starts from an empty file.
                fos = new FileOutputStream(targetFile, true);
                byte[] buff = new byte[4096];
                int readLength = -1;
                while ((readLength = is.read(buff)) != -1) {
                    fos.write(buff, 0, readLength);
                }
            }
            if (fileSize == targetFile.length()) {
                isDownloadFinish = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns false only when an exception is thrown while connecting, reading, writing or
            // closing; the caller then reports "error.html".
            return false;
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
                if (conn != null)
                    conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void unzip(File zipFile) {
        // Entries are extracted into the zip's own folder, and the zip itself stays there.
        String targetPath = zipFile.getParent() + "/";
        FileInputStream in = null;
        ZipInputStream mZipInputStream;
        try {
            in = new FileInputStream(zipFile.getAbsolutePath());
            mZipInputStream = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            while ((entry = mZipInputStream.getNextEntry()) != null) {
                try {
                    int PER_BYTE_NUM = 4096;
                    byte[] buf = new byte[PER_BYTE_NUM];
                    String zipEntryName = entry.getName();
                    File targetFile = new File(targetPath + zipEntryName);
                    // Each entry is checked against the zip's folder by canonical path before
                    // anything is created, so a name that climbs out of it ends extraction with a
                    // failure callback.
                    if (!isInsideDirectory(zipFile.getParentFile(), targetFile)) {
                        throw new IOException("Zip entry outside target directory: " + zipEntryName);
                    }

                    // Names ending in '/' are folder entries. For files the parent chain is
                    // created, because a file may come before its folder entry or without one.
                    if (zipEntryName.endsWith("/")) {
                        targetFile.mkdirs();
                    } else {
                        File pFile = new File(targetFile.getParent());
                        if (!pFile.exists()) {
                            pFile.mkdirs();
                        }

                        FileOutputStream fos = new FileOutputStream(targetFile);
                        BufferedOutputStream dest = new BufferedOutputStream(fos, PER_BYTE_NUM);
                        try {
                            int count;
                            // read returns -1 at the end of the current entry, so each pass of
                            // this loop copies one entry.
                            while ((count = mZipInputStream.read(buf, 0, PER_BYTE_NUM)) != -1) {
                                dest.write(buf, 0, count);
                            }
                            dest.flush();
                        } finally {
                            dest.close();
                        }
                    }
                } catch (Exception e) {
                    // A failing entry reports once and returns; entries already written stay on
                    // disk and the URL is not stored, so the next preloadGame downloads again.
                    if (mPreloadCallback != null) {
                        mPreloadCallback.downloadFinish(false, e.getMessage(), "error.html");
                    }
                    e.printStackTrace();
                    return;
                }
            }
            mZipInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            if (mPreloadCallback != null) {
                mPreloadCallback.downloadFinish(false, e.getMessage(), "error.html");
            }
            return;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The URL is recorded only after every entry is written and only when a callback is set,
        // so without a callback checkVersionExist will not recognize this download later. The html
        // name is looked up in localDir, the folder the zip was saved into when started from
        // preloadGame.
        if (mPreloadCallback != null) {
            SPUtil.getInstance(mContext).putString(ZIP_URL, zipUrl);
            String indexHtml = getIndexHtml(localDir);
            mPreloadCallback.downloadFinish(true, "", indexHtml);
        }
    }

    /**
     * Canonical paths resolve "..", "." and links; adding the separator keeps a sibling such as
     * /x/ab from passing as inside /x/a.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * 遍历执行
     *
     * @param pathName
     * @return
     */
    public StringBuffer loopDir(String pathName) {
        // Returns the shared buffer, which still holds the output of earlier calls on this
        // instance.
        loopDir(new File(pathName));
        return mStringBuffer;
    }

    /**
     * 遍历所有文件
     *
     * @param file
     */
    private void loopDir(File file) {
        if (mStringBuffer == null) {
            mStringBuffer = new StringBuffer();
        }

        if (file != null && file.exists() && file.isDirectory()) {
            for (File filei : file.listFiles()) {
                if (filei.isFile()) {
                    mStringBuffer.append(filei.getName() + "\n");
                } else if (filei.isDirectory()) {
                    loopDir(filei);
                }
            }

            // Each folder's name is appended after its contents, e.g. folder a holding file x
            // gives "x\na\n"; a missing path or a plain file adds nothing.
            mStringBuffer.append(file.getName() + "\n");
        }
    }

    public void deleteDirWihtFile(File dir) {
        // Deletes depth first so that each folder is empty before its own delete; the results of
        // delete are ignored. A path that is a plain file is deleted by the else branch.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile())
                    file.delete(); // 删除所有文件
                else if (file.isDirectory())
                    deleteDirWihtFile(file); // 递规的方式删除文件夹
            }
            dir.delete();// 删除目录本身
        } else {
            dir.delete();
        }
    }

    public interface PreloadCallback {
        /**
         * On failure indexUrl is "error.html". On success it is the html file name from
         * getIndexHtml.
         */
        void downloadFinish(boolean isSuccess, String reason, String indexUrl);
    }
}
