package com.melvilia.gamesdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.melvilia.gamesdk.example.DemoActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.db.DyGameSdkDbHelper;
import com.melvilia.gamesdk.pro.db.SystemDbHelper;
import com.melvilia.gamesdk.pro.db.SystemUserInfoDao;
import com.melvilia.gamesdk.pro.db.UserInfoDao;
import com.melvilia.gamesdk.pro.http.HttpConfig;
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

    protected static GameServer server;
    protected Application app;
    protected DemoActivity game;

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            server = GameServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        // The SDK's singletons outlive a Robolectric test; each test starts from none.
        for (Class<?> type : new Class<?>[]{DyApiImpl.class, UserSession.class, UserInfoDao.class,
                SystemUserInfoDao.class, DyGameSdkDbHelper.class, SystemDbHelper.class, WxLoginManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // So do the stand-ins' one-tap page, its adapter and WeChat's next answer.
        SecVerify.finishOAuthPage();
        SecVerify.setAdapterClass(null);
        WXAPIFactory.setNextErrCode(BaseResp.ErrCode.ERR_OK);
    }

    /**
     * The host's manifest meta-data; the SDK reads most of it in init.
     */
    protected void setMetaData(String key, String value) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * A ready China Mobile SIM with this number (mobile data is on by default); null: no SIM.
     */
    protected void setSim(String number) {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(number == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46000");
        telephony.setLine1Number(number);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The activity started last (by the SDK or a stand-in), created and resumed as Android would.
     */
    protected <T extends Activity> T startedActivity(Class<T> type) {
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the example game; agreed means the player accepted the agreement on an earlier start.
     */
    protected DemoActivity startGame(boolean agreed) {
        PrefsHelper.putBoolean2(app, PrefsHelper.AGREE_USER_PROTOCOL, agreed);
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        assertTrue(name, view(dialog, name).performClick());
        idle();
    }

    protected void type(Dialog dialog, String name, String text) {
        ((TextView) view(dialog, name)).setText(text);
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

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
