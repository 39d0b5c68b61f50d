/*
 * Opens each listed activity under Robolectric with native graphics, draws its window's decor view
 * into a bitmap and saves that as a PNG under target, one file per screen class. One StreamServer
 * serving the assets folder runs for the whole run and is stopped in the finally block, even when
 * a screen throws.
 */
package com.EvteVex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import streamserver.StreamServer;

/**
 * The start command (README): opens each screen in Robolectric, with the stream-server stand-in on
 * port 8000, and writes a picture of what it shows to target/<Screen>.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void startScreens() throws Exception {
        // Port 8000 is fixed, so server creation fails if another process already holds it.
        StreamServer server = new StreamServer(8000, new File("src/main/assets"));
        server.start();
        try {
            show(Audio68849.class);
            show(Audio69034.class);
        } finally {
            server.stop();
        }
    }

    private static void show(Class<? extends Activity> screen) throws Exception {
        ServiceHost host = new ServiceHost();
        // setup() drives the activity through creation, resume and visibility, so the decor view
        // is laid out and has a size before it is drawn.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.pump();
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this depends on the layout done by
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + screen.getSimpleName() + ".png");
    }
}
