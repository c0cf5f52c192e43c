package com.melvilia.gamesdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvilia.gamesdk.c.ui.WebViewActivity;
import com.melvilia.gamesdk.example.DemoActivity;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.DyGameSdkDbHelper;
import com.melvilia.gamesdk.pro.db.SystemDbHelper;
import com.melvilia.gamesdk.pro.db.SystemUserInfoDao;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.dialog.PhoneLoginDialog;
import com.melvilia.gamesdk.pro.http.HttpConfig;
import com.melvilia.gamesdk.pro.login.AccountLoginDialog;
import com.melvilia.gamesdk.pro.login.LoginChooseDialog;
import com.melvilia.gamesdk.pro.login.LoginResultCallback;
import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.pay.PayDialog;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.wechat.WxLoginManager;
import com.melvilia.gamesdk.stub.server.GameServer;
import com.mob.secverify.SecVerify;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: one stand-in server for the whole run, a fresh SDK for each test, and ways to wait
 * for the server's answers and to tap the dialogs by their view names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    /**
     * Static, so the first test starts it and later tests reuse it.
     */
    protected static GameServer server;
    protected Application app;
    protected DemoActivity game;

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            // Port 0 takes a free port; url() gives the resulting address.
            server = GameServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        // The SDK's singletons outlive a Robolectric test; each test starts from none.
        for (Class<?> type : new Class<?>[]{DyApiImpl.class, UserSession.class, UserInfoDao.class,
                SystemUserInfoDao.class, DyGameSdkDbHelper.class, SystemDbHelper.class, WxLoginManager.class}) {
            // Only static fields of the class's own type, the singleton instances, are cleared.
            // Any other static state carries over between tests.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // So do the stand-ins' one-tap page, its adapter, WeChat's next answer and the self SMS dialog's flag.
        SecVerify.finishOAuthPage();
        SecVerify.setAdapterClass(null);
        WXAPIFactory.setNextErrCode(BaseResp.ErrCode.ERR_OK);
        PhoneLoginDialog.isShowing = false;
    }

    /**
     * The host's manifest meta-data; the SDK reads most of it in init.
     */
    protected void setMetaData(String key, String value) {
        // The value is stored as a string, which getMetaData returns unchanged. metaData must
        // already exist.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * A ready China Mobile SIM with this number (mobile data is on by default); null: no SIM.
     */
    protected void setSim(String number) {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(number == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        // OperatorUtils reads "46000" as type 1.
        telephony.setSimOperator("46000");
        telephony.setLine1Number(number);
        // Granted so the SDK may read the number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The activity started last (by the SDK or a stand-in), created and resumed as Android would.
     */
    protected <T extends Activity> T startedActivity(Class<T> type) {
        // Runs the looper first, so a start that was posted to the UI thread has happened.
        idle();
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        // setup runs create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the example game; agreed means the player accepted the agreement on an earlier start.
     */
    protected DemoActivity startGame(boolean agreed) {
        // Written before the activity is built, so its start reads it.
        PrefsHelper.putBoolean(app, PrefsHelper.AGREE_USER_PROTOCOL, agreed);
        game = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // The manifest's setting points at a fixed port; the tests' server takes a free one.
        HttpConfig.baseUrl = server.url();
        HttpConfig.wxApiBase = server.url();
        return game;
    }

    /**
     * Runs the main looper (advancing its clock) until the condition holds, for up to 10 s.
     */
    protected void await(BooleanSupplier condition) {
        // The deadline is wall-clock time. The looper's clock moves separately, 50 ms a round,
        // while the real sleep gives server and network threads time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(50);
            sleep(10);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper with its clock moved on by the time.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the call on a thread of its own, as a page calls a JavaScript bridge (on WebView's JavaBridge
     * thread, not on the main thread), then the main looper.
     */
    protected void onJsThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // join waits for the call to finish, so whatever it posted is queued before idle runs it.
        thread.join();
        idle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The newest showing dialog of the type, or null.
     */
    protected <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Later shown dialogs come later in the list, so the last match is the newest;
            // dismissed ones are skipped.
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    protected <T extends Dialog> T awaitShown(Class<T> type) {
        await(() -> shown(type) != null);
        return shown(type);
    }

    protected <T extends View> T view(Dialog dialog, String name) {
        return dialog.findViewById(ResourceIds.getViewId(app, name));
    }

    protected void click(Dialog dialog, String name) {
        // performClick returns false when the view has no click listener, so tapping a view that
        // does nothing fails the test.
        assertTrue(name, view(dialog, name).performClick());
        idle();
    }

    protected void type(Dialog dialog, String name, String text) {
        ((TextView) view(dialog, name)).setText(text);
    }

    protected String text(Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }

    protected void tick(Dialog dialog, String name) {
        ((CheckBox) view(dialog, name)).setChecked(true);
    }

    protected boolean isTicked(Dialog dialog, String name) {
        return ((CheckBox) view(dialog, name)).isChecked();
    }

    /**
     * The first view under root of the type, with the text unless text is null; null when there is none.
     */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        // With a text given, type must be TextView or a subclass; any other type throws
        // ClassCastException at the cast.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Searches depth first in child order, so the first match on the way down wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static <T extends View> T find(Activity page, Class<T> type, String text) {
        return find(page.getWindow().getDecorView(), type, text);
    }

    /**
     * Taps the view (and runs what the tap posts) with System.exit intercepted; the status the tap tried
     * to end the process with, or null.
     */
    protected Integer exitStatusOfTap(Dialog dialog, String name) {
        Integer[] exitStatus = {null};
        SecurityManager previous = System.getSecurityManager();
        // On Java 18 and later, setSecurityManager throws unless the JVM runs with
        // java.security.manager=allow.
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overrides allow everything, so only exiting is stopped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Recorded before the throw, because a catch of Exception in the SDK may swallow
                // the SecurityException before it gets here.
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(dialog, name);
        } catch (SecurityException e) {
            // System.exit was called.
        } finally {
            // Restored in every case, so later code and tests see the previous manager.
            System.setSecurityManager(previous);
        }
        return exitStatus[0];
    }

    /**
     * True when tapping the view tried to end the process.
     */
    protected boolean leavesTheGame(Dialog dialog, String name) {
        return exitStatusOfTap(dialog, name) != null;
    }

    /**
     * The login choice (the game is started, agreed, unless the test started it), its agreement ticked.
     */
    protected LoginChooseDialog openLoginChooseWithAgreement() {
        if (game == null) {
            startGame(true);
        }
        clickGame("login_btn");
        LoginChooseDialog choose = awaitShown(LoginChooseDialog.class);
        tick(choose, "agree_ck");
        return choose;
    }

    protected AccountLoginDialog openAccountLogin() {
        click(openLoginChooseWithAgreement(), "account_password_login_tv");
        return awaitShown(AccountLoginDialog.class);
    }

    protected void phoneLoginFromChoose() {
        click(openLoginChooseWithAgreement(), "phone_login_btn");
    }

    /**
     * Types the name and password into the account login and presses play.
     */
    protected AccountLoginDialog submitAccountLogin(AccountLoginDialog login, String username, String password) {
        type(login, "username_et", username);
        type(login, "password_et", password);
        click(login, "play_game_tv");
        return login;
    }

    protected AccountLoginDialog submitAccountLogin(String username, String password) {
        return submitAccountLogin(openAccountLogin(), username, password);
    }

    /**
     * Logs in through the account login screen and waits until the game hears of it.
     */
    protected AccountLoginDialog loginAs(String username, String password) {
        AccountLoginDialog login = submitAccountLogin(username, password);
        awaitOutput("login success");
        return login;
    }

    /**
     * Logs in through the API as the account screen would, without the screens; the answer reaches the game.
     */
    protected void loginThroughApi(String username, String password) {
        new ApiClient().login(username, password, new LoginResultCallback(game, password, "2", null));
    }

    /**
     * Presses the game's pay button with the amount in cents; the pay dialog, once shown.
     */
    protected PayDialog pay(String cents) {
        ((EditText) game.findViewById(ResourceIds.getViewId(app, "amount_et"))).setText(cents);
        clickGame("pay_btn");
        // An amount of "0" is expected to open no pay dialog, so nothing is awaited and null is
        // returned.
        return "0".equals(cents) ? null : awaitShown(PayDialog.class);
    }

    protected static AccountInfo account(String uid, String username, String password, String phone) {
        AccountInfo account = new AccountInfo();
        account.setUserId(uid);
        account.setUsername(username);
        account.setPassword(password);
        account.setPhoneNum(phone);
        return account;
    }

    /**
     * An account this device logged in with before; the newest is listed first.
     */
    protected void saveAccount(String uid, String username, String password, String phone) {
        UserInfoDao.getInstance(app).saveAccount(account(uid, username, password, phone));
        // The next save gets a later updateTime.
        sleep(2);
    }

    /**
     * The SMS code's countdown runs out and gives the button back.
     */
    protected void countdownEnds(Dialog dialog) {
        // 91 s of looper time; a countdown any longer fails the assertions below.
        idleFor(91000);
        assertEquals(View.VISIBLE, view(dialog, "get_tel_verify_code_tv").getVisibility());
        assertEquals(View.GONE, view(dialog, "time_count_tv").getVisibility());
    }

    /**
     * The address of the web page the SDK opened last.
     */
    protected String openedWebPage() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // "webUrl" is the extra that carries the address.
        return intent.getStringExtra("webUrl");
    }

    protected void clickGame(String name) {
        game.findViewById(ResourceIds.getViewId(app, name)).performClick();
        idle();
    }

    /**
     * What the example game printed from the SDK's callbacks.
     */
    protected String output() {
        return ((TextView) game.findViewById(ResourceIds.getViewId(app, "output_tv"))).getText().toString();
    }

    protected void awaitOutput(String text) {
        await(() -> output().contains(text));
    }

    protected String lastLine() {
        // split drops trailing empty strings, so a closing newline gives no empty last line; empty
        // output gives "".
        String[] lines = output().split("\n");
        return lines[lines.length - 1];
    }

    protected int loginSuccesses() {
        return output().split("login success").length - 1;
    }

    protected String toast() {
        // Only the latest toast; earlier ones are not seen.
        return ShadowToast.getTextOfLatestToast();
    }
}
