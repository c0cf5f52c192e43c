/*
 * Tests the recommend dialog, which shows a poster fetched from a URL and opens a link when the
 * poster is tapped. A JDK HttpServer on the loopback address serves a drawable from the project's
 * resources, so the image load goes over real HTTP. The server is stopped in finally, even when an
 * assertion fails.
 */
package com.melvilia.gamesdk.c.view;

import android.widget.ImageView;

import com.melvilia.gamesdk.SdkTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RecommendDialogTest extends SdkTestSupport {

    @Test
    public void posterLoadsFromItsUrlATapOpensTheLinkAndCloseOnlyCloses() throws Exception {
        // The poster comes from an image host of its own, here one PNG on 127.0.0.1.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/dy_checkbox_on.png"));
        // Port 0 lets the system choose a free port, which getAddress reads back when the poster
        // URL is built.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/poster.png", exchange -> {
            // The length is sent up front, so the body must be exactly png.length bytes.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        try {
            startGame(true);
            String poster = "http://127.0.0.1:" + images.getAddress().getPort() + "/poster.png";
            RecommendDialog dialog = new RecommendDialog(game, poster, server.url() + "h5/vip");
            dialog.show();
            ImageView posterIv = view(dialog, "poster_iv");
            // The image arrives later, so the test waits for a drawable before tapping.
            await(() -> posterIv.getDrawable() != null);
            click(dialog, "poster_iv");
            // A poster tap dismisses the dialog and starts an activity carrying the dialog's link
            // URL in webUrl.
            assertFalse(dialog.isShowing());
            assertEquals(server.url() + "h5/vip", shadowOf(app).getNextStartedActivity().getStringExtra("webUrl"));

            RecommendDialog again = new RecommendDialog(game, poster, server.url() + "h5/vip");
            again.show();
            // The close icon dismisses the dialog without starting anything.
            click(again, "close_right_iv");
            assertFalse(again.isShowing());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            images.stop(0);
        }
    }
}
