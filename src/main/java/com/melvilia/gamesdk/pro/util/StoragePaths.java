/*
 * Chooses and creates the directory for database files, and lazily builds a shared-storage root
 * directory. initPaths must run before getDbPath: until then dbPath is null, and getDbPath returns
 * null after ensureDirectory catches the failure from new File(null).
 */
package com.melvilia.gamesdk.pro.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * desc  : 内外部存储路径管理工具类
 */
public class StoragePaths {

  private static String rootPath;
  private static String dbPath;

  public static String getDbPath() {
    ensureDirectory(dbPath);
    return dbPath;
  }

  public static void initPaths(Context app) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        // getExternalFilesDir may return null; the resulting NullPointerException is caught and
        // the internal files directory is used instead.
        dbPath = app.getExternalFilesDir("Download").getAbsolutePath() + "/";
      } catch (Exception e) {
        e.printStackTrace();
        dbPath = app.getFilesDir().getAbsolutePath() + "/";
      }
    } else {
      // Below Android 10, shared external storage is used when mounted, otherwise the app's data
      // directory; every choice ends with a slash.
      if (isExternalStorageMounted()) {
        dbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.melvilia.gamesdk/db/";
      } else {
        dbPath = app.getApplicationInfo().dataDir + "/db/";
      }
    }
    ensureDbDirectory();
  }

  public static boolean isExternalStorageMounted() {
    try {
      return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 获取外部存储的根目录，如：sdcard/com.melvilia.gamesdk/
   */
  public static String getRootPath(Context context) {
    try {
      // The context is unused; the path is built once and cached for later calls.
      if (TextUtils.isEmpty(rootPath)) {
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.melvilia.gamesdk/";
      }
      ensureDirectory(rootPath);
    } catch (Exception e) {

      e.printStackTrace();
    }

    return rootPath;
  }

  public static void ensureDirectory(String path) {
    try {
      File dir = new File(path);
      if (!dir.exists()) {
        dir.mkdirs();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 确保数据目录已创建
  private static void ensureDbDirectory() {
    getDbPath();
  }
}
