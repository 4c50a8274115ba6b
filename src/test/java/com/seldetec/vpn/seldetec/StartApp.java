package com.seldetec.vpn.seldetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays Android's part and launches MainActivity as the launcher would,
 * then writes a screenshot of the main screen to target/main-screen.png.
 * Run it with: mvn test -Dtest=StartApp (add -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 to
 * refresh from the config stand-in first)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (System.getProperty("http.proxyHost") != null) {
            // With the config stand-in up, refresh from the menu as a user would.
            int before = MainActivity.configSpinner.getCount();
            shadowOf(activity).clickMenuItem(R.id.refresh_config);
            for (int i = 0; i < 100 && MainActivity.configSpinner.getCount() == before; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Profiles: " + MainActivity.configSpinner.getCount()
                    + ", servers: " + MainActivity.serversSpinner.getCount());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main screen written to " + out.getAbsolutePath());
    }
}
