/*
 * Base for the Robolectric tests. Before each test it grants location permission, starts a fresh
 * BackendServer, points Constant.base_url at it, initialises Firebase and sets the app's static
 * state back as at a new start. After each test it stops the server and clears Firebase's
 * instances. Subclasses use waitFor to let asynchronous work land on the main looper, and signIn
 * to get past the sign-in screen.
 */
package com.dradevel.driver;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import com.dradevel.driver.activity.Constant;
import com.dradevel.driver.activity.Login;
import com.dradevel.driver.activity.RegisterConstant;
import com.dradevel.driver.fcm.MyNotificationManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import server.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in, with the process-wide state the app keeps in
 * static fields set back as at a new start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected BackendServer backend;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        backend = BackendServer.start();
        // Set before any screen is built, since getUrl reads base_url on each request.
        Constant.base_url = backend.url();
        FirebaseApp.initializeApp(app);
        // Statics outlive a test in the same process, so one test's sign-in would otherwise leak
        // into the next.
        RegisterConstant.resetValue();
        RegisterConstant.user_pass = "";
        Constant.login_data = "";
        Constant.past_time = 0;
        Constant.past_time_lite = 0;
        Constant.latLng_service = null;
        Constant.jsonArrayRoute = new JSONArray();
        Constant.OfflineData = new JSONArray();
        // The cached singletons are nulled so they are rebuilt against the FirebaseApp initialised
        // above.
        clearStatic(FirebaseDatabase.class, "instance");
        clearStatic(MyNotificationManager.class, "mInstance");
    }

    @After
    public void stopApp() {
        backend.stop();
        // Without this, initializeApp in the next test would throw, because the default app would
        // still exist.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Sets a static field to null by name, private fields included. An unknown name throws
     * NoSuchFieldException.
     */
    private static void clearStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the looper so posted callbacks run, then sleeps 10 ms so background
        // threads can progress. 1000 rounds of 10 ms give the ten-second limit.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a success on the last round still
        // passes.
        assertTrue("timed out", condition.call());
    }

    /** Signs in on the sign-in screen, as the driver does; returns that screen. */
    protected Login signIn(String mobile, String password) throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.mobile_number)).setText(mobile);
        ((TextView) login.findViewById(R.id.user_password)).setText(password);
        // The click only starts the sign-in, and callers wait for its outcome.
        login.findViewById(R.id.go_next_step).performClick();
        return login;
    }

    protected void signIn() throws Exception {
        final Login login = signIn("9876543210", "driver123");
        // The screen finishes once sign-in succeeds. Its start is then taken off the application's
        // queue so later checks of that queue see only what the test itself starts.
        waitFor(login::isFinishing);
        shadowOf(app).getNextStartedActivity();
    }
}
