/*
 * Robolectric test that drives the demo end to end. It starts GameServer on port 18080 and marks
 * the user agreement as accepted, so init skips the agreement page. It then builds DemoActivity
 * and clicks login. After the main looper has run for one second, it captures the newest dialog's
 * window, or the activity's window if there is none. It prints every visible non-empty text in
 * that window and renders it to target/example.png. The server is stopped in finally, so it stops
 * even when a step throws.
 */
package com.melvilia.gamesdk.example;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.stub.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example: the stand-in server on the manifest's port, the demo game, a press of
 * login; prints the texts on screen and saves it to target/example.png.
 * Run with: mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(18080);
        try {
            // The agreement was accepted on an earlier start.
            PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), PrefsHelper.AGREE_USER_PROTOCOL, true);
            // setup() drives the activity through create, start and resume, so onCreate and its
            // init run here.
            DemoActivity game = Robolectric.buildActivity(DemoActivity.class).setup().get();
            game.findViewById(ResourceIds.getViewId(game, "login_btn")).performClick();
            // Advances the main looper by one second so posted work and dialog display finish
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A dialog opened by login, when there is one, is captured in place of the activity
            // window.
            View screen = ShadowDialog.getLatestDialog() != null
                    ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    : game.getWindow().getDecorView();
            print(screen);
            // Sized from the laid-out view; native graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/example.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/example.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk. An invisible view is skipped with its whole subtree. Each TextView with
     * text prints one line, and Buttons and EditTexts count because they extend TextView.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
