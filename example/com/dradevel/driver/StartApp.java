package com.dradevel.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dradevel.driver.activity.Constant;
import com.dradevel.driver.activity.Splash;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone would: the backend stand-in runs, Firebase is initialised (the host's
 * part), the launcher opens Splash, and the screen Splash hands on to comes up. Prints that screen
 * and saves it as target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start();
        Constant.base_url = backend.url();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());

        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen that came up: " + screen.getClass().getSimpleName());

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
        backend.stop();
    }
}
