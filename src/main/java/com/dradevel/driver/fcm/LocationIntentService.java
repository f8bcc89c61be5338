/*
 * Receives batched fused-location results, hands each one to a main-thread Handler, and tracks the
 * driver's position and route in static fields of Constant that last from one intent to the next.
 * When more than 1000 ms have passed since the last sample, it appends the fix to
 * Constant.jsonArrayRoute. When the network is also up, it writes the coordinates under
 * owners/<owner_id>/<vehicle_id> in Firebase and reads that node once, logging the driver out if
 * its status is "0". Once more than 45000 ms have passed since the last flush, getDistance passes
 * the route to FetchDistance. FetchDistance sums the route's legs in the background, sets speed
 * and running status in Firebase, then uploads the point through updateDriverCurrentLatLong, or
 * stores it in DatabaseHelper when offline. All of this happens only while SessionManager reports
 * a login.
 */
package com.dradevel.driver.fcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dradevel.driver.activity.Constant;
import com.dradevel.driver.database.DatabaseHelper;
import com.dradevel.driver.other.PlaceAPI;
import com.dradevel.driver.session.SessionManager;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationIntentService extends IntentService {


    private static final String TAG = LocationIntentService.class.getSimpleName();

    /**
     * Bound to the main looper because onCreate runs on the main thread. onHandleIntent posts its
     * whole body here, so the processing, the Firebase listener setup and the AsyncTask start all
     * happen on the main thread rather than on the IntentService worker.
     */
    Handler mHandler;

    /**
     * Only intents with exactly this action are processed; any other action, or a null intent, is
     * ignored.
     */
    static final String ACTION_PROCESS_UPDATES =
            "com.dradevel.driver.fcm.action" +
                    ".PROCESS_UPDATES";

    /**
     * Replaced with a new DatabaseHelper for every intent handled. FetchDistance.onPostExecute and
     * the upload failure callback read this field later, so they use whichever instance was set
     * most recently.
     */
    DatabaseHelper db;
    PlaceAPI mPlaceAPI;

    /**
     * TAG is passed to IntentService as the name of its worker thread.
     */
    public LocationIntentService() {
        super(TAG);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // onHandleIntent returns as soon as the work is queued, so the worker thread only forwards
        // intents and the main thread does the actual handling.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                db = new DatabaseHelper(getApplicationContext());
                if (intent != null) {
                    final String action = intent.getAction();
                    if (ACTION_PROCESS_UPDATES.equals(action)) {
                        // Null when the intent carries no location result, in which case nothing
                        // is done.
                        LocationResult result = LocationResult.extractResult(intent);
                        if (result != null) {

                            final Location location = result.getLastLocation();
                            if (location != null) {
                                Constant.logPrint("location", "my location is not null " + location.getLatitude() + " " + location.getLongitude());
                            } else {
                                Constant.logPrint("location", "my location is null " + null);
                            }

                            try {
                                if (location != null) {


                                    // getAccuracy is in meters. A fix accurate to under 15 m
                                    // always replaces the stored position, while a less accurate
                                    // one is used only when no position is stored yet, as checked
                                    // next. Example: a fix with 30 m accuracy keeps an already
                                    // stored position.
                                    if (location.getAccuracy() < 15) {
                                        Constant.latLng_service = new LatLng(location.getLatitude(), location.getLongitude());
                                    }

                                    if (Constant.latLng_service == null) {
                                        Constant.latLng_service = new LatLng(location.getLatitude(), location.getLongitude());
                                    }
                                    Constant.logPrint("Constant.latLng_service", "" + Constant.latLng_service);


                                    if (Constant.latLng_service != null) {

                                        mPlaceAPI = new PlaceAPI();
                                        final SessionManager sessionManager = new SessionManager(getApplicationContext());
                                        // The login data must be JSON with id, vehicle_id and
                                        // owner_id. If any of these is missing, getString throws
                                        // JSONException, the outer catch logs it, and this fix is
                                        // dropped.
                                        if (sessionManager.isLoggedIn()) {

                                            Constant.login_data = sessionManager.getLoginData();
                                            JSONObject jsonObject = new JSONObject(Constant.login_data);
                                            Constant.driver_id_services = jsonObject.getString("id");
                                            Constant.vehicle_id_services = jsonObject.getString("vehicle_id");
                                            Constant.owner_id_services = jsonObject.getString("owner_id");


                                            // curr_time is taken once, before the timestamps below
                                            // may be reset, so both differences are measured in
                                            // milliseconds from this instant.
                                            long curr_time = new Date().getTime();
                                            long time_diff = 1;

                                            // A past_time under 1000 ms means it has not been set
                                            // yet. On the first processed fix, the route gathered
                                            // so far is flushed at once and cleared, and the
                                            // current position becomes the baseline for the
                                            // 45-second distance check. Example: a past_time of 0
                                            // becomes now, so time_diff on this same call is about
                                            // 0 and the 45-second block is skipped.
                                            if (Constant.past_time < 1000) {
                                                Constant.past_time = new Date().getTime();
                                                getDistance(Constant.jsonArrayRoute, Constant.latLng_service);
                                                Constant.jsonArrayRoute = new JSONArray();
                                                Constant.last_lat_long = Constant.latLng_service;
                                            }

                                            // The first sample seeds the route with the current
                                            // point. The 1000 ms check below then skips this call,
                                            // because time_diff_lite is about 0.
                                            if (Constant.past_time_lite == 0) {
                                                Constant.past_time_lite = new Date().getTime();

                                                JSONObject jsonObject1 = new JSONObject();
                                                jsonObject1.put("lati", Double.toString(Constant.latLng_service.latitude));
                                                jsonObject1.put("longi", Double.toString(Constant.latLng_service.longitude));
                                                Constant.jsonArrayRoute.put(jsonObject1);
                                            }

                                            if (Constant.latLng_past == null) {
                                                Constant.latLng_past = Constant.latLng;
                                            }

                                            if (Constant.service_time_out == 0) {
                                                Constant.service_time_out = new Date().getTime();
                                            }

                                            // time_diff counts milliseconds since the last
                                            // 45-second flush; time_diff_lite counts them since
                                            // the last route sample.
                                            time_diff = curr_time - Constant.past_time;
                                            long time_diff_lite = curr_time - Constant.past_time_lite;
                                            Constant.logPrint("time_diff", "time_difftime_diff " + time_diff);
                                            // Example: fixes arriving 600 ms and 1200 ms after the
                                            // seeding sample add a point only at 1200 ms, since
                                            // 600 is not over 1000. The point is appended whether
                                            // or not the network is up.
                                            if (time_diff_lite > 1000) {
                                                Constant.past_time_lite = new Date().getTime();

                                                JSONObject jsonObject1 = new JSONObject();
                                                jsonObject1.put("lati", Double.toString(Constant.latLng_service.latitude));
                                                jsonObject1.put("longi", Double.toString(Constant.latLng_service.longitude));
                                                Constant.jsonArrayRoute.put(jsonObject1);
                                                if (Constant.isNetworkConnectionAvailableSer(getApplicationContext())) {
                                                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                                    // The position is stored under the vehicle node with
                                                    // keys lati and lngi, whereas the route JSON uses
                                                    // lati and longi.
                                                    DatabaseReference databaseReference = firebaseDatabase.getReference()
                                                            .child("owners")
                                                            .child(Constant.owner_id_services)
                                                            .child(Constant.vehicle_id_services);

                                                    databaseReference.child("lati").setValue(Constant.latLng_service.latitude);
                                                    databaseReference.child("lngi").setValue(Constant.latLng_service.longitude);

                                                    try {
                                                        final DatabaseReference ref = firebaseDatabase.getReference()
                                                                .child("owners")
                                                                .child(Constant.owner_id_services)
                                                                .child(Constant.vehicle_id_services);
                                                        // Reads the vehicle node to check its status; a
                                                        // status of "0" logs the driver out. When status is
                                                        // absent, getValue() returns null and toString
                                                        // throws, so the catch writes status "1" instead.
                                                        ref.addValueEventListener(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                try {
                                                                    String status = dataSnapshot.child("status").getValue().toString();
                                                                    Constant.logPrint("statusstatus", status);
                                                                    if (status.equals("0")) {
                                                                        sessionManager.logoutUser();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    firebaseDatabase.getReference()
                                                                            .child("owners")
                                                                            .child(Constant.owner_id_services)
                                                                            .child(Constant.vehicle_id_services).child("status").setValue("1");

                                                                }
                                                                // Removing the listener after the first snapshot
                                                                // limits it to one read per sample; onCancelled does
                                                                // not remove it.
                                                                ref.removeEventListener(this);
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError error) {
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        // If building the reference or attaching the
                                                        // listener throws, status is set to "1" in the same
                                                        // way.
                                                        e.printStackTrace();
                                                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                        database.getReference()
                                                                .child("owners")
                                                                .child(Constant.owner_id_services)
                                                                .child(Constant.vehicle_id_services).child("status").setValue("1");

                                                    }
                                                }
                                            }

                                            // Measures the straight-line distance from
                                            // last_lat_long, the position at the previous flush,
                                            // to the current position. last_lat_long is moved to
                                            // the current position before the route is sent.
                                            if (time_diff > 45000) {
                                                Constant.past_time = new Date().getTime();

                                                Location loc1 = new Location("locationA");
                                                loc1.setLatitude(Constant.last_lat_long.latitude);
                                                loc1.setLongitude(Constant.last_lat_long.longitude);

                                                Location loc2 = new Location("locationB");
                                                loc2.setLatitude(Constant.latLng_service.latitude);
                                                loc2.setLongitude(Constant.latLng_service.longitude);

                                                double distance_new = loc1.distanceTo(loc2);
                                                Constant.last_lat_long = Constant.latLng_service;
                                                Constant.logPrint("45454545", "distance_new " + distance_new);
                                                // Moving less than 110 m since the previous flush
                                                // sends an empty array, so calculateDistance returns
                                                // 0 and the point is reported with speed 0;
                                                // otherwise the gathered route is sent. Either way,
                                                // the route then starts empty again. Example: 80 m
                                                // sends "[]", which gives distance 0.0 and speed
                                                // "0".
                                                if (distance_new < 110) {
                                                    getDistance(new JSONArray(), Constant.latLng_service);
                                                    Constant.jsonArrayRoute = new JSONArray();
                                                } else {
                                                    getDistance(Constant.jsonArrayRoute, Constant.latLng_service);
                                                    Constant.jsonArrayRoute = new JSONArray();
                                                }

                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Packs the route's JSON text, the latitude and the longitude into one string joined by
     * "######", which FetchDistance splits apart again. Example: a two-point route at position
     * 12.5, 77.6 gives "[{...},{...}]######12.5######77.6". Any exception while starting the task
     * is logged, and this flush is lost.
     */
    private void getDistance(JSONArray jsonArrayRoute, LatLng latLng) {
        try {
            new FetchDistance().execute(jsonArrayRoute + "######" + latLng.latitude + "######" + latLng.longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true as soon as any running service's class name equals the name of serviceClass,
     * and false when none match.
     */
    @SuppressWarnings("deprecation")
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the distances in meters between consecutive route points, parsing lati and longi from
     * strings. Any single leg of 85 m or more sets the total to 0 and stops the loop, so one jump
     * discards the whole route. Example: legs of 30 m and 40 m give "70.0", while legs of 30 m and
     * 90 m give "0.0". An empty or one-point route gives "0.0". On a JSONException, the total
     * reached so far is returned.
     */
    private String calculateDistance(String jsonArrayRoute) {
        double total_distance = 0.0;
        try {

            JSONArray jsonArray = new JSONArray(jsonArrayRoute);
            for (int j = 0; j < jsonArray.length(); j++) {
                if (j > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    JSONObject jsonObject_1 = jsonArray.getJSONObject(j - 1);
                    double lati_1 = Double.parseDouble(jsonObject_1.getString("lati"));
                    double longi_1 = Double.parseDouble(jsonObject_1.getString("longi"));
                    double lati = Double.parseDouble(jsonObject.getString("lati"));
                    double longi = Double.parseDouble(jsonObject.getString("longi"));

                    Location loc1 = new Location("locationA");
                    loc1.setLatitude(lati_1);
                    loc1.setLongitude(longi_1);

                    Location loc2 = new Location("locationB");
                    loc2.setLatitude(lati);
                    loc2.setLongitude(longi);

                    double distance_new = loc1.distanceTo(loc2);
                    if (distance_new < 85) {
                        total_distance = total_distance + distance_new;
                    } else {
                        total_distance = 0;
                        break;
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return "" + total_distance;
    }

    /**
     * Runs calculateDistance off the main thread. It passes the total, together with the unchanged
     * route and coordinates, to onPostExecute, again joined by "######".
     */
    private class FetchDistance extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String total_distance = "0";
            try {
                // The route text contains no "######", so the parts are the route, the latitude
                // and the longitude, in that order.
                String[] link = url[0].split("######");
                String lati = link[1];
                String longi = link[2];
                Constant.logPrint("url[0]", "" + url[0]);
                total_distance = calculateDistance(link[0]);
                // Example result: "70.0######[...]######12.5######77.6". onPostExecute reads the
                // fields back by index.
                total_distance = total_distance + "######" + link[0] + "######" + lati + "######" + longi;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return total_distance;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String[] link = result.split("######");
            String total_distance = link[0];
            String route = link[1];
            String lati = link[2];
            String longi = link[3];

            // Rounded to whole meters; for example, 70.4 becomes 70.0.
            double dis = Math.round(Double.parseDouble(total_distance));

            // Under 2500 m, speed is dis times 0.08, rounded; for example, 1000 m gives "80".
            // running_status is set to "1", even when dis is 0. At 2500 m or more, speed and
            // distance become "0", the route is replaced by "[]", and running_status is "0". The
            // address written in both branches is the one stored before the lookup below.
            if (dis < 2500) {
                double speed = dis * 0.08;
                Constant.speed = "" + Math.round(speed);

                Constant.distance = "" + dis;
                if (Constant.isNetworkConnectionAvailableSer(getApplicationContext())) {
                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                    DatabaseReference databaseReference = firebaseDatabase.getReference()
                            .child("owners")
                            .child(Constant.owner_id_services)
                            .child(Constant.vehicle_id_services);

                    databaseReference.child("running_status").setValue("1");
                    databaseReference.child("speed").setValue(Constant.speed);
                    databaseReference.child("address").setValue(Constant.address);

                }
            } else {
                Constant.speed = "0";
                Constant.distance = "0";
                route = "[]";
                if (Constant.isNetworkConnectionAvailableSer(getApplicationContext())) {
                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                    DatabaseReference databaseReference = firebaseDatabase.getReference()
                            .child("owners")
                            .child(Constant.owner_id_services)
                            .child(Constant.vehicle_id_services);

                    databaseReference.child("running_status").setValue("0");
                    databaseReference.child("speed").setValue(Constant.speed);
                    databaseReference.child("address").setValue(Constant.address);
                }
            }

            // Both outcomes of the address lookup lead to the same step. When online, the point is
            // uploaded; otherwise it is stored as an offline row with the current city, address,
            // pin code, distance, speed and route.
            if (Constant.getCurrentAddressServices(getApplicationContext(), lati, longi)) {
                if (Constant.isNetworkConnectionAvailableSer(getApplicationContext())) {
                    updateDriverCurrentLatLong(Constant.driver_id_services, lati, longi, route);
                } else {
                    db.insertOfflineData(lati + "", longi + "",
                            Constant.city + "", Constant.address + "",
                            Constant.pin_code + "", Constant.distance + "",
                            Constant.speed + "", route + "");
                }
            } else {
                if (Constant.isNetworkConnectionAvailableSer(getApplicationContext())) {
                    updateDriverCurrentLatLong(Constant.driver_id_services, lati, longi, route);
                } else {
                    db.insertOfflineData(lati + "", longi + "",
                            Constant.city + "", Constant.address + "",
                            Constant.pin_code + "", Constant.distance + "",
                            Constant.speed + "", route + "");
                }
            }
            // Reloads the cached offline rows into Constant.OfflineData after every flush.
            Constant.OfflineData = db.getOfflineData();
            Constant.logPrint("OfflineData", Constant.OfflineData + "");
        }
    }


    /**
     * Returns true if any task returned by getRunningTasks has a base activity from this app's
     * package, compared case-insensitively.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks =
                activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;

        }
        return false;
    }


    /**
     * Sends the driver's current position and route to the server. A point that fails to send is
     * stored in the offline queue.
     */
    private void updateDriverCurrentLatLong(final String driver_id, final String lati, final String longi, final String array_list) {
        // The request runs asynchronously. Constant.city, address, pin_code, distance and speed
        // are read when the call is built, but onFailure reads them again when it runs, so a
        // stored row may carry newer values than the ones that were sent.
        Constant.getUrl().updateDriverCurrentLatLong(
                "" + driver_id, "" + lati, "" + longi, "" + Constant.city, "" + Constant.address,
                "" + Constant.pin_code, "" + Constant.distance, "" + Constant.speed,
                "" + array_list).clone().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // A non-success HTTP response has a null body and is only logged; only onFailure
                // stores the point offline.
                String obj = response.body();
                Constant.logPrint("response service", obj);
                if (obj != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(obj);
                        String status = jsonObject.getString("status");
                        if (status.equals("1")) {

                        } else {

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                db.insertOfflineData(lati + "", longi + "",
                        Constant.city + "", Constant.address + "",
                        Constant.pin_code + "", Constant.distance + "",
                        Constant.speed + "", array_list + "");
            }
        });
    }

}
