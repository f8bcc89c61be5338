/*
 * Checks the home screen after a sign-in: building MainActivity must start MyService, and tapping
 * my_account must open MyAccount.
 */
package com.dradevel.driver;

import com.dradevel.driver.activity.MainActivity;
import com.dradevel.driver.activity.MyAccount;
import com.dradevel.driver.fcm.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void homeStartsTrackingAndOpensMyAccount() throws Exception {
        // Signs in first so the session and driver values are set as after a real sign-in.
        signIn();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        home.findViewById(R.id.my_account).performClick();
        assertEquals(MyAccount.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
