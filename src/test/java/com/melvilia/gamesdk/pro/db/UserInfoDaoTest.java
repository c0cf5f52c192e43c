/*
 * Tests the local account table and its link to a shared store written through SystemUserInfoDao.
 * Accounts are imported from the shared store by an explicit sync, saveAccount upserts locally by
 * user ID and also writes the shared store, and the login dialog still prefills from the shared
 * store when the local list is empty. Each test calls StoragePaths.initPaths before either DAO is
 * used.
 */
package com.melvilia.gamesdk.pro.db;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.util.DefaultValues;
import com.melvilia.gamesdk.pro.util.StoragePaths;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserInfoDaoTest extends SdkTestSupport {

    @Test
    public void anAccountSavedByAnotherGameIsOfferedAtLogin() {
        StoragePaths.initPaths(app);
        // What the other game's SDK wrote to the shared store.
        SystemUserInfoDao.getInstance(app).saveAccount(accountWithToken("8101", "other01", "pw0101", null));
        // Saving to the shared store alone does not copy the entry into the local table.
        assertTrue(UserInfoDao.getInstance(app).listAccounts(null).isEmpty());

        // The login dialog nevertheless prefills username and password from the shared entry.
        AccountLoginDialog login = openAccountLogin();
        assertEquals("other01", text(login, "username_et"));
        assertEquals("pw0101", text(login, "password_et"));
    }

    @Test
    public void syncImportsOnlyOnceButAnEmptyStoreIsTriedAgain() {
        StoragePaths.initPaths(app);
        UserInfoDao dao = UserInfoDao.getInstance(app);
        SystemUserInfoDao store = SystemUserInfoDao.getInstance(app);
        // The first sync finds the store empty and is tried again later; the second imports lee01;
        // the third sees lee02 but imports nothing, leaving one local account.
        dao.syncFromSystemStore();
        store.saveAccount(accountWithToken("8201", "lee01", "pw0201", "13800000201"));
        dao.syncFromSystemStore();
        store.saveAccount(accountWithToken("8202", "lee02", "pw0202", null));
        dao.syncFromSystemStore();
        List<AccountInfo> local = dao.listAccounts(null);
        assertEquals(1, local.size());
        assertEquals("lee01", local.get(0).getUsername());
        assertEquals("pw0201", local.get(0).getPassword());
        // The SMS-login screen's saved numbers.
        assertEquals("13800000201", dao.listAccountsWithPhone(null).get(0).getPhoneNum());
    }

    @Test
    public void savingUpsertsByUserIdAndNeitherTheDefaultNorAnEmptyPasswordOverwrites() {
        StoragePaths.initPaths(app);
        UserInfoDao dao = UserInfoDao.getInstance(app);
        dao.saveAccount(accountWithToken("7001", "kim01", "pw0001", "13800000001"));
        // The default password and an empty one change the username to kim02 but keep pw0001; the
        // phone stays 13800000001 even though later saves pass null.
        dao.saveAccount(accountWithToken("7001", "kim02", DefaultValues.getDefaultPassword(), null));
        dao.saveAccount(accountWithToken("7001", "kim02", "", null));
        List<AccountInfo> saved = dao.listAccountsWithPhone(null);
        assertEquals(1, saved.size());
        assertEquals("kim02", saved.get(0).getUsername());
        assertEquals("pw0001", saved.get(0).getPassword());
        assertEquals("13800000001", saved.get(0).getPhoneNum());
        assertEquals("tok7001", saved.get(0).getAccessToken());

        // A real password does overwrite the saved one.
        dao.saveAccount(accountWithToken("7001", "kim02", "pw0002", null));
        dao.saveAccount(accountWithToken("7002", "new01", DefaultValues.getDefaultPassword(), null));
        // Ascending userId puts 7001 before 7002.
        saved = dao.listAccounts(" userId ASC ");
        assertEquals(2, saved.size());
        assertEquals("pw0002", saved.get(0).getPassword());
        // A new account keeps the default password: the rule guards saved passwords only.
        assertEquals(DefaultValues.getDefaultPassword(), saved.get(1).getPassword());
        // Both accounts also reach the shared store.
        assertEquals(2, SystemUserInfoDao.getInstance(app).listAccounts(null).size());
    }

    private static AccountInfo accountWithToken(String uid, String username, String password, String phone) {
        AccountInfo account = account(uid, username, password, phone);
        // The token is derived from the user ID (7001 gives tok7001), so the token check ties each
        // row to its account.
        account.setAccessToken("tok" + uid);
        return account;
    }
}
