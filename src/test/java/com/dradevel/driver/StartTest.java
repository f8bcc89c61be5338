/*
 * Checks where Splash sends the user at start: with nobody signed in it starts Login, and after a
 * sign-in it starts MainActivity and fills the driver's fields in RegisterConstant.
 */
package com.dradevel.driver;

import android.content.Intent;

import com.dradevel.driver.activity.Constant;
import com.dradevel.driver.activity.Login;
import com.dradevel.driver.activity.MainActivity;
import com.dradevel.driver.activity.RegisterConstant;
import com.dradevel.driver.activity.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void signedOutStartShowsLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // getNextStartedActivity returns the Intent Splash asked Robolectric to start, so only the
        // target class name is checked and no Login screen is created.
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInStartRestoresTheDriverAndShowsHome() throws Exception {
        signIn();
        // Clearing the in-memory fields after signIn means the assertions below pass only if
        // Splash restores the values itself.
        RegisterConstant.resetValue();
        Constant.login_data = "";

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", RegisterConstant.driver_id);
        assertEquals("Ravi Kumar", RegisterConstant.user_full_name);
        assertEquals("21", RegisterConstant.owner_id);
    }
}
