/*
 * Runs the app for a set time and renders its decor view into a PNG. The run is controlled by the
 * system properties start.card, start.videoType and start.seconds.
 */
package com.mitabex.drones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start, kept out of the test run: mvn test -Dtest=StartExample -Dstart.seconds=10 starts the
 * drone stand-in and the app, runs the main looper for that long and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartExample {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        // getProperty gives null when start.card is unset, and !"0".equals(null) is true, so the
        // card is on unless the property is exactly "0".
        app.startDrone(!"0".equals(System.getProperty("start.card")), Integer.getInteger("start.videoType", 0), 0);
        View screen = app.startApp().getWindow().getDecorView();
        long end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 10) * 1000L;
        // Each pass moves the looper clock 50 ms and sleeps 50 ms of real time, so the two clocks
        // advance together and work posted from other threads gets run.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The bitmap takes the decor view's laid-out size, which follows from the 640×360 dp
        // landscape qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
