/*
 * Opens a second SQLite database with the same user_info schema, found by a full file path from
 * StoragePaths rather than by a bare name. It can also report whether that file is readable. The
 * helper is created lazily on first use and then shared.
 */
package com.melvilia.gamesdk.pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvilia.gamesdk.pro.util.StoragePaths;

import java.io.File;

public class SystemDbHelper extends SQLiteOpenHelper {
  private static final String DB_NAME = "dy_system.db";
  private static final int DB_VERSION = 5;
  public static SystemDbHelper instance;

  private SystemDbHelper(Context context, String dbPath) {
    super(context, dbPath, null, DB_VERSION);
  }

  public static SystemDbHelper getInstance(Context context) {
    try {
      if (instance == null) {
        // The file name is appended directly, so getDbPath must return a path that ends in a
        // separator.
        String path = StoragePaths.getDbPath() + DB_NAME;
        //注意这里用文件路径
        instance = new SystemDbHelper(context, path);
      }
      return instance;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Any exception while building the helper yields null and leaves instance unset, so the next
    // call tries again.
    return null;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL(UserInfoDao.CREATE_TABLE_SQL);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UserInfoDao.TABLE_NAME);
    onCreate(sqLiteDatabase);
  }

  /**
   * Reports false only when the file exists but cannot be read; a missing file or an exception
   * counts as readable.
   */
  public boolean isDbFileReadable() {
    try {
      File file = new File(StoragePaths.getDbPath() + DB_NAME);
      if (file.exists() && !file.canRead()) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }
}
