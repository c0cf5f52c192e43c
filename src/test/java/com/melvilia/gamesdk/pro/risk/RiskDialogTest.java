/*
 * Checks the risk notice shown when the game starts. Each test sets the device's state through
 * Robolectric shadows and global settings, starts the game and reads RiskDialog's message.
 * Pressing retry_tv checks again. If nothing is found the notice closes; otherwise it repeats the
 * message as a toast or moves on to the next risk found.
 */
package com.melvilia.gamesdk.pro.risk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.provider.Settings;

import com.melvilia.gamesdk.SdkTestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RiskDialogTest extends SdkTestSupport {

    /**
     * Messages are compared as whole strings, line breaks included.
     */
    private static final String VPN = "您当前的网络环境存在安全风险,\n请更换网络后在打开游戏。";
    private static final String PROXY = "您当前的无线网络存在风险,\n请更换网络后在打开游戏。";
    private static final String ADB = "您当前的手机开启了开发者模式,\n请关闭后重新打开游戏。";

    @Test
    public void adbAtStartBlocksUntilARetryFindsItOff() {
        adb(1);
        startGame(true);
        RiskDialog risk = awaitShown(RiskDialog.class);
        assertEquals(ADB, text(risk, "message_tv"));
        click(risk, "retry_tv");
        // Retrying with ADB still on only repeats the message as a toast.
        assertEquals(ADB, toast());
        assertTrue(risk.isShowing());
        // A second check closes the open notice rather than stacking on it.
        RiskDialog.show(game, ADB);
        assertFalse(risk.isShowing());
        // The new notice from the second show takes the place of the closed one.
        risk = awaitShown(RiskDialog.class);

        click(risk, "kefu_tv");
        // The support button opens the server's h5/kefu page.
        assertEquals(server.url() + "h5/kefu", openedWebPage());

        adb(0);
        click(risk, "retry_tv");
        assertFalse(risk.isShowing());
    }

    @Test
    public void theFirstRiskIsShownInVpnProxyAdbOrder() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        // A proxy is set together with the VPN and ADB, so all three risks hold at once and only
        // their order decides which message shows.
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("10.0.0.1", 8080));
        adb(1);
        startGame(true);
        RiskDialog risk = awaitShown(RiskDialog.class);
        assertEquals(VPN, text(risk, "message_tv"));

        // With the VPN gone, retrying updates the same dialog to the proxy message.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        click(risk, "retry_tv");
        assertEquals(PROXY, text(risk, "message_tv"));
        shadowOf(cm).setProxyForNetwork(null, null);
        click(risk, "retry_tv");
        assertEquals(ADB, text(risk, "message_tv"));
    }

    /**
     * Writes Settings.Global.ADB_ENABLED: 1 switches it on, 0 switches it off.
     */
    private void adb(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, on);
    }
}
