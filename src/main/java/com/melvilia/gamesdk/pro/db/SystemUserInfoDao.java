/*
 * Keeps a copy of saved accounts in the system database from SystemDbHelper, and UserInfoDao
 * mirrors its own writes here. Saves are upserts keyed on userId, with passwords encrypted through
 * PasswordCipher, and reads decrypt them back into AccountInfo objects. Password updates match on
 * phone number and deletes match on userId. Save, list, update and remove each catch and print
 * their own exceptions.
 */
package com.melvilia.gamesdk.pro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melvilia.gamesdk.pro.crypto.PasswordCipher;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.util.DefaultValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统数据库中保存的账号
 */
public class SystemUserInfoDao {
  public static final String TABLE_NAME = "user_info";
  private static SystemUserInfoDao instance;
  private Context context;

  private SystemUserInfoDao(Context context) {
    this.context = context;
  }

  /**
   * The first context passed in is kept and used for every later call.
   */
  public static SystemUserInfoDao getInstance(Context context) {
    if (instance == null) {
      instance = new SystemUserInfoDao(context);
    }
    return instance;
  }

  /**
   * Updates the row with the same userId when one exists, otherwise inserts a new row; updateTime
   * is always set to the current time.
   */
  public void saveAccount(AccountInfo accountInfo) {
    if (accountInfo == null) {
      return;
    }
    SQLiteDatabase database = null;
    Cursor cursor = null;
    try {
      String userId = accountInfo.getUserId();
      String username = accountInfo.getUsername();
      String accessToken = accountInfo.getAccessToken();
      ContentValues values = new ContentValues();
      // An empty password writes no password column, so an update keeps the stored password and an
      // insert leaves it null.
      if (!TextUtils.isEmpty(accountInfo.getPassword())) {
        // 只有密码不为空的情况下，才去更新密码
        values.put("password", PasswordCipher.encrypt(accountInfo.getPassword()));
      }
      values.put("updateTime", System.currentTimeMillis());
      values.put("userId", userId);
      values.put("username", username);
      values.put("accessToken", accessToken);
      if (!TextUtils.isEmpty(accountInfo.getPhoneNum())) values.put("phoneNum", accountInfo.getPhoneNum());
      database = SystemDbHelper.getInstance(context).getReadableDatabase();
      cursor =
          database.query(
              TABLE_NAME, null, "userId=?", new String[]{userId}, null, null, null);
      if (cursor != null && cursor.getCount() > 0) {
        // Example: a row already holds a user's own password and a save arrives carrying the
        // default password. The encrypted default was put into values above and is removed here,
        // so the stored password survives and only name, token, time and phone are rewritten.
        if (DefaultValues.getDefaultPassword().equals(accountInfo.getPassword())) {
          // 默认密码不覆盖已存的密码
          values.remove("password");
        }
        database.update(TABLE_NAME, values, "userId=?", new String[]{userId});
      } else {
        database.insert(TABLE_NAME, null, values);
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * orderByCondition is used verbatim as the ORDER BY clause, and null or empty falls back to
   * newest updateTime first. An empty list comes back when there is no context or database, or
   * when the query fails.
   */
  public List<AccountInfo> listAccounts(String orderByCondition) {
    List<AccountInfo> list = new ArrayList<>();
    SQLiteDatabase database = null;
    Cursor cursor = null;
    try {
      if (context == null) {
        return list;
      }
      database = SystemDbHelper.getInstance(context).getReadableDatabase();
      if (database == null) {
        return list;
      }
      cursor =
          database.query(
              TABLE_NAME,
              null,
              null,
              null,
              null,
              null,
              TextUtils.isEmpty(orderByCondition) ? " updateTime DESC " : orderByCondition);
      // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
      // never runs.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        // Each stored password goes through PasswordCipher.decrypt before it is set on the
        // account.
        password = PasswordCipher.decrypt(password);
        String phoneNum = cursor.getString(cursor.getColumnIndex("phoneNum"));
        String accessToken = cursor.getString(cursor.getColumnIndex("accessToken"));

        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setUsername(username);
        accountInfo.setPassword(password);
        accountInfo.setUserId(userId);
        accountInfo.setPhoneNum(phoneNum);
        accountInfo.setAccessToken(accessToken);
        list.add(accountInfo);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return list;
  }

  /**
   * Matches on phoneNum, so every stored account with that phone number gets the new encrypted
   * password.
   */
  public void updatePassword(String phoneNum, String password) {
    SQLiteDatabase database = null;
    try {
      ContentValues values = new ContentValues();
      values.put("password", PasswordCipher.encrypt(password));
      database = SystemDbHelper.getInstance(context).getWritableDatabase();
      database.update(TABLE_NAME, values, "phoneNum=?", new String[]{phoneNum});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes by userId; a null accountInfo throws inside the try and is only printed.
   */
  public void removeAccount(AccountInfo accountInfo) {
    SQLiteDatabase database = null;
    try {
      String userId = accountInfo.getUserId();
      database = SystemDbHelper.getInstance(context).getWritableDatabase();
      database.delete(TABLE_NAME, "userId=?", new String[]{userId});
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isSystemDbReadable() {
    return SystemDbHelper.getInstance(context).isDbFileReadable();
  }
}
