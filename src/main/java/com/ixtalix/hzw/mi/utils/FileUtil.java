/*
 * Static helpers for the app's on-disk file work: turning a URL into a relative folder path,
 * creating, checking, listing, copying and deleting files and folders, and unpacking zip archives.
 * The path getters choose app-specific external storage or the internal files folder, add a fixed
 * subfolder and, in getEgretPath, the folder form of a URL from getFileDirByUrl, then create the
 * folder before returning it with a trailing separator. unZip first wipes its target through
 * deleteDirectoryIfExists and recreates it. It then writes each entry only after isInsideDirectory
 * confirms the entry lands under the target. Calls share no state beyond the two folder-name
 * constants.
 */
package com.ixtalix.hzw.mi.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    /**
     * Subfolder name that getZipPath adds under whichever storage root it picks.
     */
    private static final String ZIP_NAME = "zip";

    /**
     * Subfolder name that getEgretMainPath and getEgretPath add under whichever storage root they
     * pick.
     */
    private static final String EGRET_GAME = "egretGame";

    /**
     * 根据url，获取解压后的zip包存放路径
     *
     * @param url
     * @return
     */
    public static String getFileDirByUrl(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * 查看指定目录下是否含有一个文件
     *
     * @param filePath
     * @return
     */
    public static boolean hasFilesIndirectory(String filePath) {
        boolean isExists = false;
        try {
            File mFile = new File(filePath);
            if (mFile.exists() && mFile.isDirectory()) {
                // listFiles returns null for a folder that cannot be read; the resulting exception
                // is caught below and the method reports false.
                if (mFile.listFiles().length > 0) {
                    isExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExists;
    }

    /**
     * 创建目录
     *
     * @param dir
     * @return
     */
    public static boolean createDirectoryIfNeeded(String dir) {
        File mFile = new File(dir);
        // An existing directory counts as success without calling mkdirs, because mkdirs returns
        // false for a folder that already exists. If a plain file sits at this path, mkdirs is
        // attempted and returns false.
        if (mFile.exists() && mFile.isDirectory()) {
            return true;
        }
        return mFile.mkdirs();
    }

    /**
     * 目录是否存在且不为空
     *
     * @param filePath
     * @return
     */
    public static boolean isNonEmptyDirectory(String filePath) {
        File mFile = new File(filePath);
        Log.d("TAG", "isExists: " + mFile.isDirectory());
        Log.d("TAG", "isExists: " + mFile.exists());
        // Needs both a directory and at least one entry, hidden entries included; the two log
        // lines above only trace the checks.
        return mFile.isDirectory() && mFile.exists() && mFile.list().length > 0;
    }

    /**
     * 删除一个目录
     *
     * @param filePath
     */
    public static void deleteDirectoryIfExists(String filePath) {
        File file = new File(filePath);
        // Only directories are removed: for a plain file deleteDirectory returns false and deletes
        // nothing.
        if (file.exists()) {
            deleteDirectory(filePath);
        }
    }

    /**
     * 删除一个文件
     *
     * @param filePath
     */
    public static void deleteFileIfExists(final String filePath) {
        File mFile = new File(filePath);
        // Directories are left alone, and the result of delete is ignored.
        if (mFile.exists() && mFile.isFile()) {
            mFile.delete();
        }
    }

    /**
     * 解压
     *
     * @param zipPath
     * @param targetPath
     * @return
     */
    public static boolean unZip(String zipPath, String targetPath) {
        // Returns true only when every entry has been written. Any exception, including an entry
        // that would land outside targetPath, returns false and leaves already extracted files in
        // place. Because the target is emptied first, a failed run does not keep the earlier
        // content either.
        ZipInputStream mZipInputStream = null;
        try {
            //如果目录下有文件，先删除文件
            deleteDirectoryIfExists(targetPath);
            File mZipFile = new File(zipPath);
            createDirectoryIfNeeded(targetPath);

            mZipInputStream = new ZipInputStream(new FileInputStream(mZipFile));
            ZipEntry mZipEntry = null;
            while ((mZipEntry = mZipInputStream.getNextEntry()) != null) {
                String fileName = mZipEntry.getName();
                if (mZipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    fileName = fileName.substring(0, fileName.length() - 1);
                    File mkdir = new File(targetPath + File.separator + fileName);
                    // Entry names may contain ".." parts; the canonical check rejects any that
                    // would resolve outside targetPath and aborts the whole extraction.
                    if (!isInsideDirectory(targetPath, mkdir)) {
                        throw new IOException("Zip entry outside target directory: " + mZipEntry.getName());
                    }
                    mkdir.mkdirs();
                    continue;
                } else {
                    File file = new File(targetPath + File.separator + fileName);
                    if (!isInsideDirectory(targetPath, file)) {
                        throw new IOException("Zip entry outside target directory: " + fileName);
                    }
                    //文件创建夹
                    createDirectoryIfNeeded(file.getParent());
                    file.createNewFile();
                    //关闭流
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        int count = -1;
                        byte[] buffer = new byte[1024];
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry; the next
                        // getNextEntry moves on.
                        while ((count = mZipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                            fileOutputStream.flush();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (mZipInputStream != null) {
                    mZipInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The separator is added
     * to the prefix so that a base of /x/a does not accept /x/ab, while the base itself matches
     * through equals. For example, base /x/a with target /x/a/../b resolves to /x/b and is
     * rejected.
     */
    private static boolean isInsideDirectory(String baseDir, File target) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * 删除文件夹
     *
     * @param filePath
     * @return
     */
    private static boolean deleteDirectory(final String filePath) {
        boolean result = true;
        //如果filePath不以文件分隔符结尾，自动添加文件分隔符
        String mFilePath = filePath;
        if (!mFilePath.endsWith(File.separator)) {
            mFilePath = mFilePath + File.separator;
        }
        File mFile = new File(mFilePath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!mFile.exists() || !mFile.isDirectory()) {
            return false;
        }
        //删除文件夹下的所有文件(包括子目录)
        File[] deletedFile = mFile.listFiles();
        // Deletes depth first and stops at the first child that fails, leaving the remaining
        // children and this folder in place and returning false.
        for (int i = 0; i < deletedFile.length; i++) {

            if (deletedFile[i].isFile()) {
                //删除子文件
                result = deleteFile(deletedFile[i].getAbsolutePath());
                if (!result) {
                    break;
                }
            } else {
                //删除子目录
                result = deleteDirectory(deletedFile[i].getAbsolutePath());
                if (!result) {
                    break;
                }
            }
        }
        if (!result) {
            return false;
        }
        //删除当前目录
        return mFile.delete();
    }

    /**
     * 删除文件
     *
     * @param filePath
     * @return
     */
    private static boolean deleteFile(final String filePath) {
        File mFile = new File(filePath);
        // Returns false for a directory or a missing path instead of throwing.
        if (mFile.isFile() && mFile.exists()) {
            return mFile.delete();
        }
        return false;
    }

    /**
     * 复制文件
     *
     * @param oldPath$Name String 原文件路径
     * @param newPath$Name String 复制后路径
     * @return boolean
     */
    public static boolean copyFile(String oldPath$Name, String newPath$Name) {
        // Returns false when the source is missing, is not a regular file or cannot be read, and
        // also when any copy step throws, such as a missing destination folder. An existing
        // destination file is truncated and overwritten.
        try {
            File oldFile = new File(oldPath$Name);
            if (!oldFile.exists()) {
                return false;
            } else if (!oldFile.isFile()) {
                return false;
            } else if (!oldFile.canRead()) {
                return false;
            }
            try (FileInputStream newfis = new FileInputStream(oldPath$Name);//读入原文件
                 FileOutputStream newfos = new FileOutputStream(newPath$Name)) {
                byte[] newtemp = new byte[1024];
                int i = 0;
                // Copies in 1024-byte chunks; read returns the number of bytes actually filled, so
                // only that many are written.
                while ((i = newfis.read(newtemp)) != -1) {
                    newfos.write(newtemp, 0, i);
                }
                newfos.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制整个文件夹内容
     *
     * @param oldPath String 原文件路径 如：c:/fqf
     * @param newPath String 复制后路径 如：f:/fqf/ff
     */
    public static void copyFolder(String oldPath, String newPath) throws Error, Exception {
        //如果文件夹不存在 则建立新文件夹
        File mFile = new File(newPath);
        // Fails only when the destination is missing and cannot be created; an existing
        // destination is reused and its other files are kept.
        if (!(mFile.exists()) && !(mFile.mkdirs())) {
            throw new Exception("create dir fail");
        }
        File mFilelist = new File(oldPath);
        // Only direct children are listed here, and subfolders go through the recursive call
        // below. Read and write exceptions are not caught, so they reach the caller, possibly
        // after part of the tree has been copied.
        String[] file = mFilelist.list();
        File mChild;
        for (int i = 0; i < file.length; i++) {
            if (oldPath.endsWith(File.separator)) {
                mChild = new File(oldPath + file[i]);
            } else {
                mChild = new File(oldPath + File.separator + file[i]);
            }
            if (mChild.isDirectory()) {
                copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
            } else if (mChild.exists() && mChild.isFile() && mChild.canRead()) {
                // A same-named file in the destination is deleted before writing; deleteFile
                // quietly returns false when there is none.
                deleteFile(newPath + "/" + mChild.getName());
                try (FileInputStream input = new FileInputStream(mChild);//读入原文件
                     FileOutputStream output = new FileOutputStream(newPath + "/" + mChild.getName())) {
                    byte[] temp = new byte[1024];
                    int len = 0;
                    while ((len = input.read(temp)) != -1) {
                        output.write(temp, 0, len);
                    }
                    output.flush();
                }
            }
        }
    }


    /**
     * 获取项目的主要文件夹路径
     *
     * @param context
     * @param useCache
     * @return
     */
    public static String getEgretMainPath(Context context, boolean useCache) {
        String path;
        try {
            // External app storage is used only when useCache is set and storage is mounted or not
            // removable. Otherwise, or when building the external path throws, the internal files
            // folder is used.
            if (useCache && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
                path = context.getExternalFilesDir(EGRET_GAME).getPath() + File.separator;
            } else {
                path = context.getFilesDir().getPath() + File.separator + EGRET_GAME + File.separator;
            }
        } catch (Exception e) {
            path = context.getFilesDir().getPath() + File.separator + EGRET_GAME + File.separator;
        }

        // The folder is created before returning, but the result is not checked, so callers get
        // the path either way.
        createDirectoryIfNeeded(path);
        return path;
    }

    /**
     * 获取项目路径下的一个目录的路径
     *
     * @param context
     * @param useCache
     * @param fileName
     * @return
     */
    public static String getEgretPath(Context context, boolean useCache, String fileName) {
        String path;
        try {
            if (useCache && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
                path = context.getExternalFilesDir(EGRET_GAME).getPath() + File.separator + getFileDirByUrl(fileName);
            } else {
                path = context.getFilesDir().getPath() + File.separator + EGRET_GAME + File.separator + getFileDirByUrl(fileName);
            }
        } catch (Exception e) {
            path = context.getFilesDir().getPath() + File.separator + EGRET_GAME + File.separator + getFileDirByUrl(fileName);
        }
        createDirectoryIfNeeded(path);
        return path;
    }

    /**
     * 获取zip压缩包文件路径
     *
     * @param activity
     * @param useCache
     * @return
     */
    public static String getZipPath(Activity activity, boolean useCache) {
        String path;
        try {
            if (useCache && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
                // Same storage choice as getEgretMainPath, with the "zip" subfolder in place of
                // the game one.
                path = activity.getExternalFilesDir(ZIP_NAME).getPath() + File.separator;
            } else {
                path = activity.getFilesDir().getPath() + File.separator + ZIP_NAME + File.separator;
            }
        } catch (Exception e) {
            path = activity.getFilesDir().getPath() + File.separator + ZIP_NAME + File.separator;
        }
        createDirectoryIfNeeded(path);
        return path;
    }

    /**
     * 获取整个项目的总文件路径
     *
     * @param activity
     * @param useCache
     * @return
     */
    public static String getMainPath(Activity activity, boolean useCache) {
        String path;
        try {
            if (useCache && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
                // Returns the chosen storage root itself with no subfolder, picked by the same
                // rule as the other getters.
                path = activity.getExternalFilesDir("").getPath() + File.separator;
            } else {
                path = activity.getFilesDir().getPath() + File.separator;
            }
        } catch (Exception e) {
            path = activity.getFilesDir().getPath() + File.separator;
        }
        createDirectoryIfNeeded(path);
        return path;
    }


    /**
     * 文件已存在时删除并重新创建
     *
     * @param dir
     * @return
     * @throws IOException
     */
    public static File recreateFile(String dir) throws IOException {
        File file = new File(dir);
        // Only an existing file is deleted and recreated empty. When nothing exists at the path,
        // the File is returned without creating anything on disk. The results of delete and
        // createNewFile are ignored.
        if (file.exists()) {
            file.delete();
            file.createNewFile();
        }
        return file;
    }


    /**
     * Returns bare file names from the whole tree below dirName, not paths, so same-named files in
     * different subfolders appear more than once. Folders are never added, and a missing path
     * yields an empty list.
     */
    public static List<String> loopDir(String dirName) {
        List<String> names = new ArrayList<>();
        File mFile = new File(dirName);
        loopDir(names, mFile);
        return names;
    }


    private static void loopDir(List<String> names, File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            // listFiles returns null for a folder that cannot be read, and such a folder is
            // skipped.
            if (file.listFiles() != null) {
                for (File filei : file.listFiles()) {
                    if (filei.isFile()) {
                        names.add(filei.getName());
                    } else if (filei.isDirectory()) {
                        loopDir(names, filei);
                    }
                }
            }
        }
    }


}
