/*
 * Tests the one-tap login page shown when the game-type meta-data is 1, with a SIM number set so
 * the page can show a masked number and a service name. Logging in from the page needs the
 * agreement box checked; its icons switch to SMS or WeChat login or close the page. Without a SIM
 * number, login goes straight to the SMS dialog. The helpers find views by resource name through
 * ResourceIds and idle after each tap.
 */
package com.melvilia.gamesdk.pro.dialog;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.wxapi.WXEntryActivity;
import com.mob.secverify.OAuthPageActivity;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's own ("self") screens: MELVILIA_GAME_TYPE 1.
 */
public class SelfOneTapLoginTest extends SdkTestSupport {

    /**
     * Runs before each test, so every test starts as a self game with a SIM number.
     */
    @Before
    public void selfGame() {
        setMetaData("MELVILIA_GAME_TYPE", "1");
        setSim("13800138000");
        startGame(true);
    }

    @Test
    public void oneTapOnTheSelfPageLogsInAndWithoutSimTheSmsDialogOpens() {
        clickGame("login_btn");
        Activity page = startedActivity(OAuthPageActivity.class);
        // The number keeps its first three and last four digits: 13800138000 shows as 138****8000.
        assertEquals("138****8000", text(page, "dy_security_phone_tv"));
        assertEquals("中国移动", text(page, "dy_service_name_tv"));
        // With the box unticked, login shows only a toast and the page stays open.
        tap(page, "login_tv");
        assertEquals("请阅读并同意用户协议及隐私政策", toast());
        assertFalse(page.isFinishing());
        ((CheckBox) page.findViewById(id("agree_ck"))).setChecked(true);
        tap(page, "login_tv");
        awaitOutput("login success");
        // The full, unmasked number appears in the login output; passing the output as the message
        // shows it if the check fails.
        assertTrue(output(), output().contains("\"phone\":\"13800138000\""));
        assertTrue(page.isFinishing());

        clickGame("logout_btn");
        // With no SIM number, the login button opens the SMS dialog directly, showing close and
        // hiding back, unlike the dialog opened from the page below.
        setSim(null);
        clickGame("login_btn");
        PhoneLoginDialog sms = awaitShown(PhoneLoginDialog.class);
        assertEquals(View.VISIBLE, view(sms, "close_iv").getVisibility());
        assertEquals(View.GONE, view(sms, "back_iv").getVisibility());
    }

    @Test
    public void theSelfPagesIconsCloseItAndOpenTheirLogin() {
        clickGame("login_btn");
        Activity page = startedActivity(OAuthPageActivity.class);
        // The agreement links are spans: they take taps only through a link movement method.
        assertTrue(((TextView) page.findViewById(id("protocol_tv"))).getMovementMethod() instanceof LinkMovementMethod);
        // The code-login icon finishes the page and opens the SMS dialog.
        tap(page, "login_verify_code_iv");
        assertTrue(page.isFinishing());
        // On the game, not on the page that is closing.
        PhoneLoginDialog sms = awaitShown(PhoneLoginDialog.class);
        assertEquals(game, sms.getActivity());
        assertEquals(View.VISIBLE, view(sms, "back_iv").getVisibility());
        // Back closes the dialog and reopens the one-tap page, which the next startedActivity
        // picks up.
        click(sms, "back_iv");
        assertFalse(sms.isShowing());

        page = startedActivity(OAuthPageActivity.class);
        // The close icon finishes the page and opens nothing else.
        tap(page, "close_iv");
        assertTrue(page.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shown(PhoneLoginDialog.class));

        clickGame("login_btn");
        page = startedActivity(OAuthPageActivity.class);
        // The WeChat icon also needs the box ticked; once ticked, the page finishes,
        // WXEntryActivity starts, and the logged-in username starts with wx_.
        tap(page, "login_wx_iv");
        assertFalse(page.isFinishing());
        ((CheckBox) page.findViewById(id("agree_ck"))).setChecked(true);
        tap(page, "login_wx_iv");
        assertTrue(page.isFinishing());
        startedActivity(WXEntryActivity.class);
        awaitOutput("login success");
        assertTrue(output(), output().contains("\"username\":\"wx_"));
    }

    private int id(String name) {
        return ResourceIds.getViewId(app, name);
    }

    private void tap(Activity page, String name) {
        // performClick returns false when no listener ran, so the view's name is the failure
        // message.
        assertTrue(name, page.findViewById(id(name)).performClick());
        idle();
    }

    private String text(Activity page, String name) {
        return ((TextView) page.findViewById(id(name))).getText().toString();
    }
}
