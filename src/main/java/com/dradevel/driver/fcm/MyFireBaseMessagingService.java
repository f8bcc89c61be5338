/*
 * Handles Firebase Cloud Messaging data messages; any message that carries a notification payload
 * is ignored here. It reads title, message, image, image_url, id and booking_status from the data
 * map and makes sure channel "999999" exists on Android 8 and later. It then shows the
 * notification through MyNotificationManager. When image is non-empty, an AsyncTask downloads it
 * and shows a picture notification from onPostExecute; otherwise a text notification is shown at
 * once. Parsed values sit in instance fields that each message overwrites.
 */
package com.dradevel.driver.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dradevel.driver.R;
import com.dradevel.driver.activity.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * booking_status defaults to "0", but each handled message replaces every field with the
     * values from its own data map.
     */
    String title = "", id = "", message = "", image_url = "", image = "", booking_status = "0";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "remoteMessage99999: " + remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "data: " + remoteMessage.getData());

        // Only data-only messages are handled here
        if (remoteMessage.getNotification() == null) {
            try {
                // getString throws when any of the six keys is absent. A message missing one of
                // them therefore shows no notification, and the catch only logs the error.
                JSONObject data_obj = new JSONObject(remoteMessage.getData());
                Constant.logPrint(" data_obj ", data_obj + " empty");
                title = data_obj.getString("title");
                message = data_obj.getString("message");
                image = data_obj.getString("image");
                image_url = data_obj.getString("image_url");
                id = data_obj.getString("id");
                booking_status = data_obj.getString("booking_status");

                // An empty title falls back to the app name.
                if (title == null || title.equals("")) {
                    title = getResources().getString(R.string.app_name);
                }

                // The channel id must match the "999999" used by MyNotificationManager. Creating a
                // channel that already exists does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel("999999", "Track Mania Notification", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("https://fleet-tracker.example");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(notificationChannel);
                }


                // A non-empty image selects the picture notification, which is shown once the
                // download finishes.
                if (image != null && !image.equals("")) {
                    // The values are copied now, since the next message overwrites the fields.
                    final String[] params = {id, booking_status, title, message, image, image_url};
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new sendNotification(getApplicationContext()).execute(params);
                        }
                    }).start();
                } else {
                    MyNotificationManager.getInstance(this).displayNotification(id, booking_status, title, message);
                }
            } catch (Exception e) {
                Log.d("ex..", e.toString());
            }
        }
    }

    /**
     * Downloads the image at params[4], then shows a picture notification. params come in the
     * order id, booking_status, title, message, image.
     */
    private class sendNotification extends AsyncTask<String, Void, Bitmap> {

        Context ctx;
        String title = "", id = "", image = "", message = "", booking_status = "";
        boolean is_correct_image_path = false;

        public sendNotification(Context context) {
            super();
            this.ctx = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            id = params[0];
            booking_status = params[1];
            title = params[2];
            message = params[3];
            image = params[4];

            InputStream in;
            if (!image.equals("")) {
                try {
                    // Only spaces are encoded; for example, "a b.png" becomes "a%20b.png".
                    image = image.replaceAll(" ", "%20");
                    URL url = new URL(image);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();
                    // decodeStream returns null when the data is not a decodable image.
                    Bitmap myBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    connection.disconnect();
                    is_correct_image_path = true;
                    return myBitmap;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A failed download returns null, and onPostExecute still shows the notification with
            // that null bitmap.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Arguments follow displayNotificationImage's order, with title before booking_status,
            // unlike displayNotification.
            MyNotificationManager.getInstance(getApplicationContext()).displayNotificationImage(id, title, booking_status, message, bitmap);
        }
    }
}
