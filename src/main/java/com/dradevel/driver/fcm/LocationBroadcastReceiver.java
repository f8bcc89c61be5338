/*
 * Handles location results from Google Play services that arrive as broadcasts. It filters each
 * fix by accuracy, publishes the position to Firebase at most about once a second, and every 45
 * seconds measures the route travelled and reports it. Points collect in Constant.jsonArrayRoute
 * and are timed by Constant.past_time and past_time_lite, static fields shared across broadcasts,
 * so each broadcast continues where the last one stopped. A report goes through FetchDistance,
 * which sums the route length off the main thread. It then sets speed and running status in
 * Firebase and sends the point to the server, or stores it in the local table when offline or when
 * the request fails.
 */
package com.dradevel.driver.fcm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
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

public class LocationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LUBroadcastReceiver";
    /**
     * Kept so that FetchDistance and isServiceRunning can use it after onReceive has returned.
     */
    Context context_;
    /**
     * Only intents with this action are processed; any other action is ignored.
     */
    static final String ACTION_PROCESS_UPDATES = "com.dradevel.driver.fcm.action.PROCESS_UPDATES";
    /**
     * Replaced on every broadcast and used later by FetchDistance and the request callback, so
     * those write through the helper created by the most recent broadcast.
     */
    DatabaseHelper db;
    Handler mHandler;
    PlaceAPI mPlaceAPI;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        context_ = context;
        // The work is posted to the looper of the thread running onReceive, so it runs after
        // onReceive has returned.
        mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LatLng latLng = null;
                db = new DatabaseHelper(context);

                if (intent != null) {
                    final String action = intent.getAction();
                    if (ACTION_PROCESS_UPDATES.equals(action)) {
                        // extractResult gives null when the intent carries no location result, and
                        // then nothing further happens.
                        LocationResult result = LocationResult.extractResult(intent);

                        if (result != null) {
                            Location location = result.getLastLocation();

                            if (location != null) {
                                Constant.logPrint("location", "my location is not null " + location.getLatitude() + " " + location.getLongitude());
                            } else {
                                Constant.logPrint("location", "my location is null " + location);
                            }


                            if (location != null){
                                try{
                                    // A fix accurate to under 15 m replaces the stored position. A
                                    // less accurate fix is used only when no position is stored
                                    // yet; otherwise the previous good position is processed
                                    // again. For example, a fix with 40 m accuracy arriving after
                                    // a good one changes nothing.
                                    if (location.getAccuracy() < 15.0f) {
                                        Constant.latLng_service = new LatLng(location.getLatitude(), location.getLongitude());
                                    }
                                    if (Constant.latLng_service == null) {
                                        Constant.latLng_service = new LatLng(location.getLatitude(), location.getLongitude());
                                    }

                                    Constant.logPrint("Constant.latLng_service", Constant.latLng_service + "");

                                    if (Constant.latLng_service != null) {
                                        mPlaceAPI = new PlaceAPI();

                                        final SessionManager session = new SessionManager(context);
                                        // Nothing is tracked unless a user is logged in. The ids
                                        // come from the stored login JSON; if a key is missing,
                                        // getString throws and the outer catch drops this fix.
                                        if (session.isLoggedIn()) {
                                            Constant.login_data = session.getLoginData();
                                            JSONObject json_data = new JSONObject(Constant.login_data);
                                            Constant.driver_id_services = json_data.getString("id");
                                            Constant.vehicle_id_services = json_data.getString("vehicle_id");
                                            Constant.owner_id_services = json_data.getString("owner_id");


                                            long current_time = new Date().getTime();
                                            latLng = Constant.latLng_service;
                                            // A past_time below 1000 ms, such as an unset 0, marks
                                            // the first run. A report is sent for whatever route
                                            // is held, the route is reset, and the current point
                                            // becomes the base for the 45 s distance check.
                                            if (Constant.past_time < 1000) {

                                                Constant.past_time = new Date().getTime();

                                                getDistance(Constant.jsonArrayRoute, latLng);

                                                Constant.jsonArrayRoute = new JSONArray();
                                                Constant.last_lat_long = Constant.latLng_service;
                                            }
                                            // past_time_lite is 0 only before the first Firebase
                                            // tick, so this seeds the new route with the current
                                            // point.
                                            if (Constant.past_time_lite == 0) {
                                                Constant.past_time_lite = new Date().getTime();
                                                JSONObject object = new JSONObject();
                                                object.put("lati", Double.toString(latLng.latitude));
                                                object.put("longi", Double.toString(latLng.longitude));
                                                Constant.jsonArrayRoute.put(object);
                                            }
                                            if (Constant.latLng_past == null) {
                                                Constant.latLng_past = Constant.latLng;
                                            }
                                            // Both gaps are measured from current_time, which was
                                            // taken before the first-run branch reset the clocks.
                                            // On that first run they are at or below 0, so neither
                                            // timed branch fires.
                                            long time_for_lati_long = current_time - Constant.past_time;
                                            long time_for_firebase = current_time - Constant.past_time_lite;
                                            // When more than one second has passed since the last
                                            // tick, the point is appended to the route and, if a
                                            // network is available, written to Firebase. The route
                                            // therefore gains at most one point per second.
                                            if (time_for_firebase > 1000) {
                                                Constant.past_time_lite = new Date().getTime();
                                                JSONObject object = new JSONObject();
                                                object.put("lati", Double.toString(latLng.latitude));
                                                object.put("longi", Double.toString(latLng.longitude));
                                                Constant.jsonArrayRoute.put(object);

                                                if (Constant.isNetworkConnectionAvailableSer(context)) {
                                                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                                    // The position is written under owners, then
                                                    // owner_id, then vehicle_id. The longitude key is
                                                    // lngi here, while the route and the local table use
                                                    // longi.
                                                    DatabaseReference mRef = firebaseDatabase.getReference().child("owners").child(Constant.owner_id_services).child(Constant.vehicle_id_services);
                                                    mRef.child("lati").setValue(latLng.latitude);
                                                    mRef.child("lngi").setValue(latLng.longitude);
                                                    try {
                                                        DatabaseReference mRefe = firebaseDatabase.getReference().child("owners").child(Constant.owner_id_services).child(Constant.vehicle_id_services);
                                                        // Reads the vehicle's status once, because the
                                                        // listener removes itself after its first callback.
                                                        // A status of "0" logs the user out. If reading it
                                                        // throws, for example because status has no value,
                                                        // status is written as "1".
                                                        ValueEventListener valueEventListener = new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                try {
                                                                    String status = dataSnapshot.child("status").getValue().toString();
                                                                    Constant.logPrint("statusstatus", status);
                                                                    if (status.equals("0")) {
                                                                        session.logoutUser();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                                                    DatabaseReference mRef = firebaseDatabase.getReference().child("owners").child(Constant.owner_id_services).child(Constant.vehicle_id_services);
                                                                    mRef.child("status").setValue("1");
                                                                }
                                                                mRefe.removeEventListener(this);
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                            }
                                                        };
                                                        mRefe.addValueEventListener(valueEventListener);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        mRef.child("status").setValue("1");
                                                    }
                                                }
                                            }
                                            // Every 45 s, the straight-line distance from the last
                                            // reported point decides what is reported. Under 110
                                            // m, such as 60 m, an empty route is sent, so
                                            // calculateDistance yields 0; otherwise the collected
                                            // route is sent. Either way the route starts again
                                            // empty.
                                            if (time_for_lati_long > 45000) {

                                                Constant.past_time = new Date().getTime();

                                                Location l1 = new Location("locationA");
                                                l1.setLatitude(Constant.last_lat_long.latitude);
                                                l1.setLongitude(Constant.last_lat_long.longitude);

                                                Location l2 = new Location("locationB");
                                                l2.setLatitude(latLng.latitude);
                                                l2.setLongitude(latLng.longitude);

                                                // Location.distanceTo gives this distance in metres.
                                                double distance = l1.distanceTo(l2);

                                                Constant.last_lat_long = latLng;

                                                if (distance < 110) {
                                                    getDistance(new JSONArray(), latLng);
                                                    Constant.jsonArrayRoute = new JSONArray();
                                                } else {
                                                    getDistance(Constant.jsonArrayRoute, latLng);
                                                    Constant.jsonArrayRoute = new JSONArray();
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * True when the base activity of any running task belongs to this app's package.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }


    /**
     * Joins the route, latitude and longitude into one string separated by "######", which is the
     * format FetchDistance splits. The route is turned into JSON text at call time, so later
     * changes to the array do not affect this report.
     */
    private void getDistance(JSONArray jsonArray, LatLng latLng) {

        try {
            new FetchDistance().execute(jsonArray + "######" + latLng.latitude + "######" + latLng.longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs calculateDistance off the main thread, then handles the result on the main thread,
     * where Firebase, the server request and the local table are updated.
     */
    private class FetchDistance extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String total_distance = "";
            try {
                // The parts are route JSON, latitude and longitude. The result reorders them as
                // distance, route, latitude, longitude for onPostExecute.
                String[] url_array = url[0].split("######");
                String lati = url_array[1];
                String longi = url_array[2];

                Constant.logPrint("url[0]", "" + url[0]);
                total_distance = calculateDistance(url_array[0]);
                total_distance = total_distance + "######" + url_array[0] + "######" + lati + "######" + longi;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return total_distance;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            String[] strings = s.split("######");
            String distance_str = strings[0];
            String route = strings[1];
            String lati = strings[2];
            String longi = strings[3];

            // The summed length in metres is rounded. Under 2500 the vehicle counts as running,
            // and speed is dis times 0.08, rounded: 500 gives 40. At 2500 or more, speed and
            // distance become 0 and an empty route is reported instead.
            double dis = Math.round(Double.parseDouble(distance_str));
            if (dis < 2500) {
                Constant.speed = "" + Math.round(dis * 0.08);
                Constant.distance = "" + dis;
                if (Constant.isNetworkConnectionAvailableSer(context_)) {
                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                    DatabaseReference mRef = firebaseDatabase.getReference().child("owners").child(Constant.owner_id_services).child(Constant.vehicle_id_services);
                    mRef.child("running_status").setValue("1");
                    mRef.child("speed").setValue(Constant.speed);
                    mRef.child("address").setValue(Constant.address);
                }
            } else {
                Constant.speed = "0";
                Constant.distance = "0";
                route = "[]";

                if (Constant.isNetworkConnectionAvailableSer(context_)) {
                    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                    DatabaseReference mRef = firebaseDatabase.getReference().child("owners").child(Constant.owner_id_services).child(Constant.vehicle_id_services);
                    mRef.child("running_status").setValue("0");
                    mRef.child("speed").setValue(Constant.speed);
                    mRef.child("address").setValue(Constant.address);
                }
            }
            // Both branches do the same thing: online, the point goes to the server; offline, it
            // is stored as a local row with the current Constant values.
            if (Constant.getCurrentAddressServices(context_, lati, longi)) {
                if (Constant.isNetworkConnectionAvailableSer(context_)) {
                    updateDriverCurrentLatLong(Constant.driver_id_services, lati, longi, route);
                } else {
                    db.insertOfflineData("" + lati, "" + longi, "" + Constant.city, "" + Constant.address, "" + Constant.pin_code, "" + Constant.distance, "" + Constant.speed, "" + route);
                }
            } else {
                if (Constant.isNetworkConnectionAvailableSer(context_)) {
                    updateDriverCurrentLatLong(Constant.driver_id_services, lati, longi, route);
                } else {
                    db.insertOfflineData("" + lati, "" + longi, "" + Constant.city, "" + Constant.address, "" + Constant.pin_code, "" + Constant.distance, "" + Constant.speed, "" + route);
                }
            }

            // Reloads every stored row into Constant.OfflineData after each report, so it reflects
            // the local table.
            Constant.OfflineData = db.getOfflineData();

            Constant.logPrint("OfflineData", "" + Constant.OfflineData);
        }
    }

    /**
     * Matches by fully qualified class name against the services the system reports as running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context_.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the metre distances between consecutive route points. For example, gaps of 30 m and
     * then 40 m give 70, while gaps of 30 m and then 90 m give 0. An empty or one-point route
     * gives 0; malformed JSON is logged and the sum reached so far is returned.
     */
    private String calculateDistance(String jsonArrayRoute) {
        double distance = 0.00;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayRoute);
            for (int j = 0; j < jsonArray.length(); j++) {
                if (j > 0) {
                    JSONObject object = jsonArray.getJSONObject(j);
                    JSONObject object_past = jsonArray.getJSONObject(j - 1);

                    double lati_past = Double.parseDouble(object_past.getString("lati"));
                    double longi_past = Double.parseDouble(object_past.getString("longi"));
                    double lati = Double.parseDouble(object.getString("lati"));
                    double longi = Double.parseDouble(object.getString("longi"));
                    Location l1 = new Location("locationA");
                    l1.setLatitude(lati_past);
                    l1.setLongitude(longi_past);

                    Location l2 = new Location("locationB");
                    l2.setLatitude(lati);
                    l2.setLongitude(longi);

                    double dis = l1.distanceTo(l2);

                    // a jump of 85 m or more between two points discards the whole route
                    if (dis < 85) {
                        distance = distance + (dis);
                    } else {
                        distance = 0.00;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return distance + "";
    }

    /**
     * Sends the point with the current Constant city, address, pin code, distance and speed. clone
     * gives a fresh Retrofit call, so the call returned from getUrl can be enqueued again each
     * time.
     */
    private void updateDriverCurrentLatLong(final String driver_id, final String lati, final String longi, final String array_list) {
        Constant.getUrl().updateDriverCurrentLatLong("" + driver_id,
                "" + lati, "" + longi, "" + Constant.city,
                "" + Constant.address, "" + Constant.pin_code, ""
                        + Constant.distance, "" + Constant.speed, ""
                        + array_list).clone().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // The body is parsed as JSON with a status field; a null body is only logged.
                String stringResponse = response.body();
                Constant.logPrint("response", stringResponse);
                if (stringResponse != null) {
                    try {
                        JSONObject object = new JSONObject(stringResponse);
                        String status = object.getString("status");
                        if (status.equals("1")) {

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A point the server did not get is stored locally, as when there is no connection.
                db.insertOfflineData("" + lati, "" + longi, "" + Constant.city, "" + Constant.address, "" + Constant.pin_code, "" + Constant.distance, "" + Constant.speed, "" + array_list);
            }
        });
    }
}
