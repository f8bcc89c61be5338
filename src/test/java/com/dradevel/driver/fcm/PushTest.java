/*
 * Hands FCM data messages straight to MyFireBaseMessagingService.onMessageReceived and inspects
 * the notifications recorded by Robolectric's shadow NotificationManager. The tests check the
 * title, the text and the channel, a picture loaded from the test backend, and which activity a
 * tap opens. A message missing keys must show nothing, and a token written by
 * MyAndroidFireBaseInstanceIdService must reach the backend at the next sign-in.
 */
package com.dradevel.driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.dradevel.driver.AppTest;
import com.dradevel.driver.activity.Constant;
import com.dradevel.driver.activity.MainActivity;
import com.dradevel.driver.activity.Splash;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    private static RemoteMessage message(String title, String image) {
        return message(title, image, "0");
    }

    /**
     * Sets all six data keys that messageMissingAKeyIsDropped shows are needed; leaving some out
     * produces no notification.
     */
    private static RemoteMessage message(String title, String image, String id) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", "A new trip is waiting");
        data.put("image", image);
        data.put("image_url", "");
        data.put("id", id);
        data.put("booking_status", "0");
        return new RemoteMessage.Builder("driver@fcm.googleapis.com").setData(data).build();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(RemoteMessage message) {
        // setupService runs the service through onCreate first, so onMessageReceived has a created
        // service to work in.
        Robolectric.setupService(MyFireBaseMessagingService.class).onMessageReceived(message);
    }

    private static String opens(Notification notification) {
        // Reads the Intent saved in the notification's tap PendingIntent, giving the class of the
        // activity the tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void dataMessageShowsATextNotification() throws Exception {
        signIn();
        receive(message("Trip", ""));

        // The service must have created the channel "999999"; TrackingTest expects the same id on
        // MyService's foreground notification.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("999999"));
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Trip", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new trip is waiting", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(shown));
    }

    @Test
    public void signedOutUntitledMessageLeadsToSplash() {
        receive(message("", ""));

        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Driver", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Splash.class.getName(), opens(shown));
    }

    @Test
    public void messageWithAnImageShowsThePicture() throws Exception {
        // The notification with the picture appears only after the image is fetched from the test
        // backend, so the test waits for it instead of reading it at once.
        receive(message("Trip", backend.url() + "images/driver_1.png"));

        waitFor(() -> notifications().size() == 1);
        Bitmap picture = notifications().getAllNotifications().get(0).extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, picture.getWidth());
    }

    @Test
    public void messageWithABookingIdOpensTheApp() throws Exception {
        // Both the plain and the picture variant carry booking id "42", and each must open Splash.
        receive(message("Trip", "", "42"));
        receive(message("Trip", backend.url() + "images/driver_1.png", "42"));

        waitFor(() -> notifications().size() == 2);
        assertEquals(Splash.class.getName(), opens(notifications().getAllNotifications().get(0)));
        assertEquals(Splash.class.getName(), opens(notifications().getAllNotifications().get(1)));
    }

    @Test
    public void messageMissingAKeyIsDropped() {
        RemoteMessage incomplete = new RemoteMessage.Builder("driver@fcm.googleapis.com")
                .addData("title", "Trip").addData("message", "A new trip is waiting").build();
        receive(incomplete);

        assertEquals(0, notifications().size());
    }

    @Test
    public void refreshedTokenIsSentWithTheNextSignIn() throws Exception {
        // The token is written by the service and read back through Constant.readTokenFromFile, so
        // both must use the same storage.
        Robolectric.setupService(MyAndroidFireBaseInstanceIdService.class).writeTokenToFile("token-abc");
        assertEquals("token-abc", Constant.readTokenFromFile(app));

        signIn();
        // pushTokens is keyed by driver id; "1" is the id a signed-in driver gets, as StartTest
        // shows.
        assertEquals("token-abc", backend.pushTokens.get("1"));
    }
}
