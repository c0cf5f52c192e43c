package com.melvilia.gamesdk.pro.util;

import android.content.Context;
import android.text.TextUtils;

import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.model.AccountInfo;

import java.util.List;

/**
 * desc: 本地账号列表工具类。
 */
public class AccountUtils {

    /**
     * Moves the account named lastUsername to the front, keeping the order of the others (the
     * list comes newest first). A null list or an empty name leaves it as it is.
     */
    public static void sortAccounts(List<AccountInfo> accounts, String lastUsername) {
        if (accounts == null || TextUtils.isEmpty(lastUsername)) {
            return;
        }
        for (int i = 0; i < accounts.size(); i++) {
            if (lastUsername.equals(accounts.get(i).getUsername())) {
                accounts.add(0, accounts.remove(i));
                return;
            }
        }
    }

    /**
     * Stores the password the player logged in with on the saved account of that name, so the
     * account list fills it in next time. An empty password (SMS and one-tap logins) changes
     * nothing.
     */
    public static void recordLogin(Context context, String username, String password) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        UserInfoDao dao = UserInfoDao.getInstance(context);
        for (AccountInfo accountInfo : dao.listAccounts(null)) {
            if (username.equals(accountInfo.getUsername())) {
                accountInfo.setPassword(password);
                dao.saveAccount(accountInfo);
                return;
            }
        }
    }
}
