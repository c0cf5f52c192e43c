/*
 * Stores logged-in accounts in the SDK's own database from DyGameSdkDbHelper and mirrors each
 * save, password change and removal into SystemUserInfoDao. Writes go through upsertAccount, which
 * keys rows on userId, encrypts passwords and keeps a stored password from being replaced by the
 * default one. Reads decrypt the passwords back into AccountInfo objects, newest first by default.
 * syncFromSystemStore pulls the system copy into the local table.
 */
package com.melvilia.gamesdk.pro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melvilia.gamesdk.pro.crypto.PasswordCipher;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.DefaultValues;

import java.util.ArrayList;
import java.util.List;

public class UserInfoDao {
  public static final String TABLE_NAME = "user_info";
  /**
   * userId is UNIQUE NOT NULL, so there is at most one row per user and upserts key on it; both
   * helpers create the table with this same statement.
   */
  public static final String CREATE_TABLE_SQL =
      " CREATE TABLE IF NOT EXISTS "
          + TABLE_NAME
          + " ( id integer primary key autoincrement,"
          + " userId VARCHAR(200) UNIQUE NOT NULL , username TEXT, password TEXT, phoneNum TEXT, isReal TEXT, loginType VARCHAR(200), appId VARCHAR(200), "
          + " accessToken TEXT, updateTime INTEGER );";
  private static UserInfoDao instance;
  private Context context;
  /**
   * 是否已经做过同步
   */
  private boolean synced = false;

  private UserInfoDao(Context context) {
    this.context = context;
  }

  public static UserInfoDao getInstance(Context context) {
    if (instance == null) {
      instance = new UserInfoDao(context);
    }
    return instance;
  }

  /**
   * Like listAccounts, but keeps only rows whose phoneNum is neither null nor empty, and also
   * copies phoneNum onto each account.
   */
  public List<AccountInfo> listAccountsWithPhone(String orderByCondition) {
    List<AccountInfo> list = new ArrayList<>();
    if (context == null) {
      return list;
    }
    SQLiteDatabase database = null;
    Cursor cursor = null;
    try {
      database = DyGameSdkDbHelper.getInstance(context).getReadableDatabase();
      if (database == null) {
        return list;
      }
      cursor =
          database.query(
              TABLE_NAME,
              null,
              "(phoneNum is not null) and phoneNum<>''",
              null,
              null,
              null,
              TextUtils.isEmpty(orderByCondition) ? " updateTime DESC " : orderByCondition);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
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
   * phoneNum is not read here, so accounts returned by this method carry no phone number even when
   * one is stored.
   */
  public List<AccountInfo> listAccounts(String orderByCondition) {
    List<AccountInfo> list = new ArrayList<>();
    if (context == null) {
      return list;
    }
    SQLiteDatabase database = null;
    Cursor cursor = null;
    try {
      database = DyGameSdkDbHelper.getInstance(context).getReadableDatabase();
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
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        password = PasswordCipher.decrypt(password);
        String accessToken = cursor.getString(cursor.getColumnIndex("accessToken"));

        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setUsername(username);
        accountInfo.setPassword(password);
        accountInfo.setUserId(userId);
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
   * 获取最新的账号
   */
  public AccountInfo getLatestAccount() {
    // The limit rides inside the order clause: the query ends in ORDER BY updateTime DESC limit 1
    // offset 0, so at most one row comes back, the most recently saved one.
    List<AccountInfo> accountInfos = listAccounts(" updateTime DESC limit 1 offset 0 ");
    if (accountInfos != null && accountInfos.size() > 0) {
      return accountInfos.get(0);
    }
    return null;
  }

  /**
   * Copies the session's id, name, token and phone into an account; an empty session password is
   * not copied, so an existing stored password stays untouched.
   */
  public void saveLoginInfo(UserSession userSession) {
    String userId = userSession.getUserId();
    String username = userSession.getUsername();
    AccountInfo accountInfo = new AccountInfo();
    accountInfo.setUserId(userId);
    accountInfo.setUsername(username);
    String password = userSession.getPassword();
    if (!TextUtils.isEmpty(password)) {
      accountInfo.setPassword(userSession.getPassword());
    }
    accountInfo.setAccessToken(userSession.getToken());
    accountInfo.setPhoneNum(userSession.getPhoneNum());
    saveAccount(accountInfo);
  }

  /**
   * Writes locally first, then to the system store, and both saves stamp updateTime. The system
   * save runs even if the local one failed, since upsertAccount swallows its errors.
   */
  public void saveAccount(AccountInfo accountInfo) {
    upsertAccount(accountInfo, true);
    // 保存到系统数据库
    SystemUserInfoDao.getInstance(context).saveAccount(accountInfo);
  }

  /**
   * Matches rows by phoneNum, and the system store is only updated when the local update did not
   * throw.
   */
  public void updatePassword(String phoneNum, String password) {
    SQLiteDatabase database = null;
    try {
      ContentValues values = new ContentValues();
      values.put("password", PasswordCipher.encrypt(password));
      database = DyGameSdkDbHelper.getInstance(context).getWritableDatabase();
      database.update(TABLE_NAME, values, "phoneNum=?", new String[]{phoneNum});
      // 保存到系统数据库
      SystemUserInfoDao.getInstance(context).updatePassword(phoneNum, password);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * When hasUpdateTime is false, updateTime is left out of the values. An updated row then keeps
   * its old time, and an inserted row gets null, which SQLite sorts last under updateTime DESC.
   */
  private void upsertAccount(AccountInfo accountInfo, boolean hasUpdateTime) {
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
      if (!TextUtils.isEmpty(accountInfo.getPassword())) {
        // 只有密码不为空的情况下，才去更新密码
        values.put("password", PasswordCipher.encrypt(accountInfo.getPassword()));
      }
      if (hasUpdateTime) {
        values.put("updateTime", System.currentTimeMillis());
      }
      values.put("userId", userId);
      values.put("username", username);
      values.put("accessToken", accessToken);
      // An empty phone number is left out, so an update never clears a stored phoneNum.
      if (!TextUtils.isEmpty(accountInfo.getPhoneNum())) values.put("phoneNum", accountInfo.getPhoneNum());

      database = DyGameSdkDbHelper.getInstance(context).getWritableDatabase();
      cursor =
          database.query(
              TABLE_NAME, null, "userId=?", new String[]{userId}, null, null, null);
      // Example: a session saved again with the default password finds its existing row and drops
      // the encrypted default from the values, so only name, token, time and phone are rewritten.
      // On a first insert the default password is stored.
      if (cursor != null && cursor.getCount() > 0) {
        String password = accountInfo.getPassword();
        if (DefaultValues.getDefaultPassword().equals(password)) {
          // 默认密码不覆盖本地已存的密码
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
   * Removes the account locally by userId, then from the system store; if the local delete throws,
   * the system row stays.
   */
  public void removeAccount(AccountInfo accountInfo) {
    SQLiteDatabase database = null;
    try {
      String userId = accountInfo.getUserId();
      database = DyGameSdkDbHelper.getInstance(context).getWritableDatabase();
      database.delete(TABLE_NAME, "userId=?", new String[]{userId});
      //移除系统数据
      SystemUserInfoDao.getInstance(context).removeAccount(accountInfo);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 从系统数据库同步账号过来
   */
  public void syncFromSystemStore() {
    // Copies every system account into the local table without touching updateTime. synced is set
    // only when the system store returned at least one account, so an empty store is read again on
    // the next call.
    try {
      if (synced) {
        return;
      }
      List<AccountInfo> accountInfos = SystemUserInfoDao.getInstance(context).listAccounts(null);
      if (accountInfos != null && accountInfos.size() > 0) {
        for (AccountInfo accountInfo : accountInfos) {
          // System passwords arrive decrypted from listAccounts and are encrypted again by
          // upsertAccount.
          upsertAccount(accountInfo, false);
        }
        synced = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
