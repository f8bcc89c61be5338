/*
 * Builds and posts the app's notifications on channel "999999", either as text or as a big picture
 * that also serves as the large icon. A process-wide singleton holds the first Context it receives
 * and a SessionManager. The SessionManager decides which screen a tap opens. Each notification
 * gets a random id, so new notifications appear beside earlier ones instead of replacing them.
 */
package com.dradevel.driver.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dradevel.driver.R;
import com.dradevel.driver.activity.MainActivity;
import com.dradevel.driver.activity.Splash;
import com.dradevel.driver.session.SessionManager;

import java.util.Random;

public class MyNotificationManager {

    /**
     * Holds the Context from the first getInstance call; contexts passed later are ignored.
     */
    private Context mCtx;
    static SessionManager sessionManager;
    private static MyNotificationManager mInstance;

    private MyNotificationManager(Context context) {
        mCtx = context;
    }

    /**
     * synchronized, so concurrent first calls build only one instance. Only that first call
     * creates the shared SessionManager and relaxes StrictMode on the calling thread to permit
     * everything.
     */
    public static synchronized MyNotificationManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyNotificationManager(context);
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            sessionManager = new SessionManager(context);
        }
        return mInstance;
    }

    public void displayNotification(String id, String booking_status, String title, String message) {
        Random rand = new Random();
        // nextInt(8999) returns 0 to 8998, so n ranges from 1000 to 9998. Two notifications
        // replace each other only if their draws collide.
        int n = rand.nextInt(8999);
        n = n + 1000;
        Log.d("Random", "" + n);

        // Any other id opens the launcher screen, which leads on by the session.
        Intent intent = new Intent(mCtx, Splash.class);
        if (id.equals("0") || id.equals("")) {
            // The login state is read when the notification is built, not when it is tapped.
            if (sessionManager.isLoggedIn()) {
                intent = new Intent(mCtx, MainActivity.class);
            } else {
                intent = new Intent(mCtx, Splash.class);
            }
        }

        String CHANNEL_ID = "999999";
        // Because the request code is always 0 and FLAG_UPDATE_CURRENT is set, notifications that
        // open the same activity share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(mCtx.getResources().getColor(R.color.colorPrimary))
                .setFullScreenIntent(pendingIntent, false)
                .setStyle(new NotificationCompat.BigTextStyle());

        NotificationManager mNotification = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotification != null) {
            mNotification.notify(n, mBuilder.build());
        }
    }

    public void displayNotificationImage(String id, String title, String booking_status, String message, Bitmap image) {
        // Defaults to Splash; the id rule below can switch it to MainActivity.
        Intent intent = new Intent(mCtx, Splash.class);
        Random rand = new Random();
        int n = rand.nextInt(8999);
        n = n + 1000;
        Log.d("Random", "" + n);

        // Same id rule as in displayNotification.
        if (id.equals("0") || id.equals("")) {
            if (sessionManager.isLoggedIn()) {
                intent = new Intent(mCtx, MainActivity.class);
            } else {
                intent = new Intent(mCtx, Splash.class);
            }
        }
        String CHANNEL_ID = "999999";
        PendingIntent pendingIntent = PendingIntent.getActivity(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The downloaded bitmap serves as both the large icon and the expanded picture.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(image)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(mCtx.getResources().getColor(R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(pendingIntent, false)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));

        NotificationManager mNotification = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotification != null) {
            mNotification.notify(n, mBuilder.build());
        }
    }

}
