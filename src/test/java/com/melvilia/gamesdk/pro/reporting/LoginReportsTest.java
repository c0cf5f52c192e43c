/*
 * Checks the reports a login sends and the upload of an error. After an API login with ADB
 * switched on in global settings, it waits for member/login_log and member/equip reports carrying
 * the new session token and reads their fields. It then hands an exception to ErrorLogger and
 * reads the logapp/putlog report on the server.
 */
package com.melvilia.gamesdk.pro.reporting;

import android.os.Build;
import android.provider.Settings;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.user.UserSession;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginReportsTest extends SdkTestSupport {

    @Test
    public void aLoginReportsTheRiskFlagsAndTheDeviceAndAnErrorUploadsItsTrace() {
        String uid = server.addAccount("rep01", "secret01", "");
        startGame(true);
        // ADB is switched on after the game has started, so it shows up in the login's risk report
        // as is_adb 1.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        loginThroughApi("rep01", "secret01");
        awaitOutput("login success");
        String token = UserSession.getInstance().getToken();
        // Matching on the token ties both reports to this login rather than an older one.
        await(() -> sentWith("member/login_log", token) && sentWith("member/equip", token));

        Map<String, String> risk = server.lastReport("member/login_log");
        assertEquals(uid, risk.get("uid"));
        assertEquals("0", risk.get("is_vpn"));
        assertEquals("0", risk.get("is_proxy"));
        assertEquals("1", risk.get("is_adb"));
        Map<String, String> device = server.lastReport("member/equip");
        assertEquals(Build.MODEL, device.get("model"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.get("os_api"));
        assertEquals(app.getPackageName(), device.get("package_name"));
        // MobDNA's device id, asked for once the agreement was accepted.
        assertFalse(device.get("rdid").isEmpty());

        // Either callback fills the slot, so the wait ends whether the upload succeeds or fails.
        final String[] answer = {null};
        ErrorLogger.logError(new IllegalStateException("broken save 42"), new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                answer[0] = throwable.toString();
            }
        });
        await(() -> answer[0] != null);
        String error = server.lastReport("logapp/putlog").get("error");
        assertTrue(error, error.startsWith("java.lang.IllegalStateException: broken save 42"));
        // The full trace is uploaded, so one of its frames names this test class.
        assertTrue(error, error.contains("at " + getClass().getName()));
    }

    /**
     * True once the server has a last report on this path and that report carries the given token.
     */
    private boolean sentWith(String path, String token) {
        Map<String, String> report = server.lastReport(path);
        return report != null && token.equals(report.get("token"));
    }
}
