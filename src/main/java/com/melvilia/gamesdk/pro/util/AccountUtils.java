package com.melvilia.gamesdk.pro.util;

import android.content.Context;
import android.text.TextUtils;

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
                // Only the first match moves; remove then add(0) keeps the others in their order.
                accounts.add(0, accounts.remove(i));
                return;
            }
        }
    }

    /**
     * Keeps the name of the account that logged in last, which the login form puts first.
     */
    public static void recordLogin(Context context, String username, String password) {
        // Overwrites any earlier value under LAST_USERNAME.
        PrefsHelper.putString(context, PrefsHelper.LAST_USERNAME, username);
    }
}
