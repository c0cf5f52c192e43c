/*
 * Tests the first-launch consent flow: with MobSDK's policy grant cleared, starting the game opens
 * the agreement activity and its dialog. The dialog's links open the service and privacy pages.
 * Agreeing requests three permissions and prints consent only once their result arrives. Refusing
 * ends with exit status 0. Consent is recorded in both MobSDK and the SDK's preferences, and the
 * restart in the first test relies on that to skip the dialog.
 */
package com.melvilia.gamesdk.c.view;

import android.content.pm.PackageManager;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.example.DemoActivity;
import com.melvilia.gamesdk.pro.config2.DyApiImpl;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.mob.MobSDK;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserProtocolActivityTest extends SdkTestSupport {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void agreeingAsksForPermissionsAndReportsConsentAndTheNextStartSkipsTheDialog() {
        UserProtocolActivity agreement = firstStart();
        UserProtocolDialog dialog = awaitShown(UserProtocolDialog.class);
        click(dialog, "user_service_tv");
        assertEquals(server.url() + "h5/protocol", openedWebPage());
        // The privacy link opens whatever address DyApiImpl holds, so setting it first makes the
        // second link's target known.
        DyApiImpl.getInstance().setPrivateProtocol(server.url() + "h5/game-privacy");
        click(dialog, "user_private_service_tv");
        assertEquals(server.url() + "h5/game-privacy", openedWebPage());

        click(dialog, "agree_tv");
        String[] asked = shadowOf(agreement).getLastRequestedPermission().requestedPermissions;
        // The permissions are requested in a fixed order: phone state, then read and write
        // storage.
        assertEquals(Arrays.asList(READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        // Nothing is printed before the result arrives, because the printed flag depends on the
        // permission answer.
        assertEquals("", output());
        // Request code 0 and three grants are fed back by hand, as the system would after the
        // prompt.
        agreement.onRequestPermissionsResult(0, asked, new int[]{GRANTED, GRANTED, GRANTED});
        assertEquals("protocol: true\n", output());
        assertTrue(agreement.isFinishing());
        assertTrue(MobSDK.isPolicyGranted());
        assertTrue(PrefsHelper.getBoolean(app, PrefsHelper.AGREE_USER_PROTOCOL, false));

        // Clearing started activities lets the null check show that a second DemoActivity start
        // opens no agreement screen; the output is still one line, so no second report is printed.
        shadowOf(app).clearNextStartedActivities();
        game = Robolectric.buildActivity(DemoActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("protocol: true\n", output());
    }

    @Test
    public void aDeniedPhoneStatePermissionStillConsentsButReportsFalse() {
        UserProtocolActivity agreement = firstStart();
        click(awaitShown(UserProtocolDialog.class), "agree_tv");
        String[] asked = shadowOf(agreement).getLastRequestedPermission().requestedPermissions;
        // Only the first result, READ_PHONE_STATE, is denied; consent still holds, but the printed
        // flag is false.
        agreement.onRequestPermissionsResult(0, asked, new int[]{DENIED, GRANTED, GRANTED});
        assertEquals("protocol: false\n", output());
        assertTrue(MobSDK.isPolicyGranted());
        assertTrue(DyApiImpl.getInstance().isSubmitUserProtocol());
    }

    @Test
    public void refusingClosesTheGameWithoutConsent() {
        UserProtocolActivity agreement = firstStart();
        UserProtocolDialog dialog = awaitShown(UserProtocolDialog.class);
        // Refusing finishes the activity before any permission request and records no consent.
        assertEquals(Integer.valueOf(0), exitStatusOfTap(dialog, "not_agree_tv"));
        assertTrue(agreement.isFinishing());
        assertNull(shadowOf(agreement).getLastRequestedPermission());
        assertEquals("", output());
        assertFalse(MobSDK.isPolicyGranted());
        // Reading with a default of true and expecting false shows that a false value was actually
        // stored.
        assertFalse(PrefsHelper.getBoolean(app, PrefsHelper.AGREE_USER_PROTOCOL, true));
    }

    private UserProtocolActivity firstStart() {
        // The grant is set to false before start so that the agreement screen is reached.
        MobSDK.submitPolicyGrantResult(false);
        startGame(false);
        return startedActivity(UserProtocolActivity.class);
    }
}
