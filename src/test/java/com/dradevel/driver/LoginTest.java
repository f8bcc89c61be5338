/*
 * Tests the sign-in screen against the backend: the seeded driver, a wrong password, an
 * unreachable server, empty fields, the button's ready styling and the Back key. Tests that reach
 * the network poll with waitFor, and the others act at once on a freshly built Login.
 */
package com.dradevel.driver;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.dradevel.driver.activity.Login;
import com.dradevel.driver.activity.MainActivity;
import com.dradevel.driver.activity.RegisterConstant;
import com.dradevel.driver.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void seededDriverSignsInAndGetsHome() throws Exception {
        Login login = signIn("9876543210", "driver123");
        // Finishing marks the end of the asynchronous sign-in, and only then are the session and
        // RegisterConstant checked.
        waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new SessionManager(app).isLoggedIn());
        // Expects RegisterConstant to be filled from the server's answer: driver 1 with the
        // vehicle name Truck.
        assertEquals("1", RegisterConstant.driver_id);
        assertEquals("Truck", RegisterConstant.vehicle_name);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        Login login = signIn("9876543210", "wrong");
        // The toast must show the server's message word for word.
        waitFor(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void unreachableServerClosesTheDialogAndSaysSo() throws Exception {
        // With the server stopped before sign-in, the request cannot connect, which drives the
        // failure path.
        backend.stop();
        Login login = signIn("9876543210", "driver123");
        waitFor(() -> "Could not reach the server, please try again".equals(ShadowToast.getTextOfLatestToast()));

        // The progress dialog must be dismissed on failure, since the user cannot cancel it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void tapWithEmptyFieldsShowsBothErrors() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextInputLayout mobile = login.findViewById(R.id.mobile_number_label);
        TextInputLayout password = login.findViewById(R.id.user_password_label);
        // No error is shown before the first tap.
        assertNull(mobile.getError());

        login.findViewById(R.id.go_next_step).performClick();

        assertEquals("Please enter mobile number", mobile.getError().toString());
        assertEquals("Please enter password", password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void buttonRestylesOnlyWhenBothFieldsAreFilled() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextView button = login.findViewById(R.id.go_next_step);
        // The colour is read before any typing, so the test does not depend on the layout's
        // starting colour.
        int notReady = buttonColour(button);

        ((TextView) login.findViewById(R.id.mobile_number)).setText("9876543210");
        assertEquals(notReady, buttonColour(button));
        assertEquals("No", RegisterConstant.go_next);

        ((TextView) login.findViewById(R.id.user_password)).setText("driver123");
        // 0xFF2E7D32 is the fully opaque ready colour, set only when both fields hold text,
        // together with go_next "Yes".
        assertEquals(0xFF2E7D32, buttonColour(button));
        assertEquals("Yes", RegisterConstant.go_next);

        ((TextView) login.findViewById(R.id.mobile_number)).setText("");
        // Emptying either field must bring back the original colour.
        assertEquals(notReady, buttonColour(button));
    }

    @Test
    public void backLeavesForTheHomeScreen() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.onBackPressed();

        Intent home = shadowOf(login).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private static int buttonColour(TextView button) {
        // Assumes the background is a GradientDrawable, whose getColor returns a ColorStateList
        // with the plain colour as its default.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }
}
