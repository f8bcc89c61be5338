/*
 * Values and helpers shared by every screen and by the background tracking: the login and service
 * ids, the tracking state (last positions, timers, route, speed, distance, address), the backend
 * client and small view helpers.
 */
package com.dradevel.driver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Every member is static, so all screens, the tracking service and the tests share one copy per
 * process. Nothing here is written to storage, so a new process starts again from the initialisers
 * below.
 */
public class Constant {
    /**
     * The backend's address; every request of getUrl goes there.
     */
    public static String base_url = "https://fleet-tracker.example/api/";

    /**
     * These start as "" or "0" rather than null, so they can be concatenated or sent before a
     * sign-in fills them.
     */
    public static String login_data = "", driver_id = "0", device_id = "", fcm_token = "", user_img_url = "";
    public static JSONObject drivers_data_obj;

    public static String driver_id_services = "0", vehicle_id_services = "0", owner_id_services = "0";
    /**
     * All four start null until a position is stored, so readers must handle null before the first
     * fix.
     */
    public static LatLng latLng, latLng_past, latLng_service, last_lat_long;
    /**
     * AppTest sets past_time and past_time_lite back to 0 before each test.
     */
    public static long past_time = 0, past_time_lite = 0, service_time_out = 0;
    /**
     * AppTest replaces both arrays with new empty ones before each test, because the static
     * instance would otherwise carry entries from one test into the next.
     */
    public static JSONArray jsonArrayRoute = new JSONArray();
    public static String speed = "0", distance = "0", address = "", city = "", pin_code = "";
    public static JSONArray OfflineData = new JSONArray();

    /**
     * Created on the first call to getFonts and shared after that.
     */
    private static Typeface typeface;

    /**
     * Returns a new dialog that is not yet shown. It cannot be cancelled, so Back does not close
     * it, and every path, failure included, must dismiss it.
     */
    public static ProgressDialog getProgressBar(Activity activity) {
        ProgressDialog loading = new ProgressDialog(activity);
        loading.setMessage("Please wait...");
        loading.setCancelable(false);
        return loading;
    }

    /**
     * The first call creates the sans-serif normal face, and each later call returns that same
     * instance.
     */
    public static Typeface getFonts(Activity activity) {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * The view supplies the window token. Without an input manager nothing happens.
     */
    public static void hideKeyBoard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True when a network is connected; otherwise tells the user so.
     */
    public static boolean isNetworkConnectionAvailable(Activity activity) {
        // Runs the same check as isNetworkConnectionAvailableSer and adds a toast on failure. The
        // Ser variant takes any Context and shows nothing, so it suits code without a screen.
        if (isNetworkConnectionAvailableSer(activity)) {
            return true;
        }
        Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean isNetworkConnectionAvailableSer(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks for the location permission that the tracking service needs, when it is not held.
     */
    public static void checkPermissions(Activity activity) {
        // Only fine location is checked, but fine and coarse are requested together under request
        // code 1. The answer arrives in the activity's onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * Back from a first screen leaves the app for the home screen, as the launcher's Home does.
     */
    public static void callBack(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the home activity start outside this app's task. The calling activity is
        // not finished here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * The push token that MyAndroidFireBaseInstanceIdService saved in token.txt, or "" when there is
     * none yet.
     */
    public static String readTokenFromFile(Context context) {
        // Any failure, a missing file included, returns "". Lines are joined without separators.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("token.txt")));
            StringBuilder token = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                token.append(line);
            }
            reader.close();
            return token.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a new client on every call and reads base_url at that moment, so a base_url changed
     * by the tests applies to the next request. Retrofit requires the base URL to end in /.
     */
    public static ApiInterface getUrl() {
        return new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }

    public static void logPrint(String tag, String message) {
        // Prefixing "" passes a null message to Log.d as the text "null".
        Log.d(tag, "" + message);
    }

    public static void setToolbar(AppCompatActivity activity, Toolbar toolbar) {
        // The null check covers getSupportActionBar returning null after the toolbar is set.
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * The backend's date format.
     */
    public static SimpleDateFormat serverDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. For
        // example, 31 March 2027 becomes 2027-03-31 here and 31-03-2027 in localDate.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * The format dates are shown in.
     */
    public static SimpleDateFormat localDate() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    }

    /**
     * Downloads the picture off the main thread and shows it on the main thread.
     */
    public static void setImage(final String url, final ImageView imageView) {
        // The download runs on a new thread because Android forbids network access on the main
        // thread. The view is updated through a main-looper Handler because views may only be
        // touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only spaces are escaped, as %20. A stream that does not decode gives a null
                    // bitmap, which clears the view.
                    InputStream in = new URL(url.replaceAll(" ", "%20")).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Errors are only printed, and the view keeps its previous picture.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fills city, address and pin_code from the geocoder; true when it found the place.
     */
    public static boolean getCurrentAddressServices(Context context, String lati, String longi) {
        try {
            // A non-numeric coordinate throws NumberFormatException, which is caught below and
            // gives false. Only one result is requested.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(Double.parseDouble(lati), Double.parseDouble(longi), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address found = addresses.get(0);
                // The three fields are overwritten only on success. getLocality and getPostalCode
                // may return null, which is stored as it is.
                address = found.getAddressLine(0);
                city = found.getLocality();
                pin_code = found.getPostalCode();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No result, an empty list or any exception all end here and leave the previous address,
        // city and pin_code unchanged.
        return false;
    }
}
