/*
 * Foreground service that keeps location updates flowing for as long as it lives. onCreate makes
 * the notification channel, promotes the service to the foreground and registers a PendingIntent
 * with the fused location provider, so each fix goes to LocationIntentService rather than to this
 * object. onDestroy unregisters with that same PendingIntent, which is why the client and the
 * intent are kept in fields.
 */
package com.dradevel.driver.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dradevel.driver.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Keeps the driver tracked while signed in: a foreground service (notification 99999) that asks
 * the fused location provider to deliver each fix to LocationIntentService.
 */
public class MyService extends Service {
    private FusedLocationProviderClient client;
    private PendingIntent pendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id must match the one the notification is built with, or Android 8 and later
        // will not show it.
        String CHANNEL_ID = "999999";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Track Mania Notification", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Tracking your location")
                .setOngoing(true)
                .build();
        // Must run soon after MainActivity's startForegroundService, or the system stops the app.
        // MyAccountTest posts this same id 99999 before logging out.
        startForeground(99999, notification);

        Intent intent = new Intent(this, LocationIntentService.class);
        intent.setAction(LocationIntentService.ACTION_PROCESS_UPDATES);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so removeLocationUpdates in
        // onDestroy matches this registration.
        pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(1000);
        client = LocationServices.getFusedLocationProviderClient(this);
        try {
            // Without location permission this throws SecurityException. The exception is printed,
            // and the service stays in the foreground with no updates.
            client.requestLocationUpdates(request, pendingIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service after it is killed. All setup is
        // in onCreate, so repeated start commands do nothing more.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        client.removeLocationUpdates(pendingIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
