package com.dradevel.driver.fcm;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;

import com.dradevel.driver.AppTest;
import com.dradevel.driver.activity.Constant;
import com.dradevel.driver.activity.Login;
import com.dradevel.driver.database.DatabaseHelper;
import com.dradevel.driver.session.SessionManager;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends AppTest {

    private static Intent fix(Intent intent, double lati, double longi, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lati);
        location.setLongitude(longi);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The extra name is the key LocationResult uses for a result carried in an Intent, so the
        // code under test extracts this fix as it would one from the fused provider.
        return intent.setAction(LocationIntentService.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
    }

    /** Delivers a fix to LocationIntentService as the fused provider does. */
    private void deliver(double lati, double longi, float accuracy) {
        Robolectric.buildIntentService(LocationIntentService.class, fix(new Intent(app, LocationIntentService.class), lati, longi, accuracy))
                .create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    private static DatabaseReference vehicle() {
        // 21 matches the owner_id a signed-in driver gets in RegisterConstant, as StartTest shows.
        return FirebaseDatabase.getInstance().getReference().child("owners").child("21").child("11");
    }

    private static Map<?, ?> vehicleNode() {
        final Object[] value = new Object[1];
        vehicle().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(getMainLooper()).idle();
        // Null when nothing is stored at the path yet; a node with children arrives as a Map.
        return (Map<?, ?>) value[0];
    }

    @Test
    public void trackingServiceRunsInTheForeground() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        assertEquals(99999, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("999999", notification.getChannelId());
    }

    @Test
    public void fixReachesTheRealtimeDatabaseAndTheBackend() throws Exception {
        signIn();
        Constant.past_time_lite = System.currentTimeMillis() - 2000;
        deliver(18.52, 73.85, 5);

        Map<?, ?> node = vehicleNode();
        // The node holds doubles under lati and lngi, while the backend gets strings under lati,
        // as the assertions below show.
        assertEquals(18.52, node.get("lati"));
        assertEquals(73.85, node.get("lngi"));
        assertEquals("1", node.get("status"));
        waitFor(() -> backend.positions.size() == 1);
        assertEquals("18.52", backend.positions.get(0).get("lati"));
        assertEquals("1", backend.positions.get(0).get("driver_id"));
        assertEquals("1", vehicleNode().get("running_status"));
    }

    @Test
    public void receiverHandlesAFixToo() throws Exception {
        signIn();
        Constant.past_time_lite = System.currentTimeMillis() - 2000;
        app.sendBroadcast(fix(new Intent().setPackage(app.getPackageName()), 18.6, 73.9, 5));
        shadowOf(getMainLooper()).idle();

        assertEquals(18.6, vehicleNode().get("lati"));
        waitFor(() -> backend.positions.size() == 1);
    }

    @Test
    public void statusZeroSignsTheDriverOut() throws Exception {
        signIn();
        // Status "0" is written into the node before the fix; the test expects that fix to sign
        // the driver out and start Login from the application context.
        vehicle().child("status").setValue("0");
        Constant.past_time_lite = System.currentTimeMillis() - 2000;
        deliver(18.52, 73.85, 5);

        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineFixIsQueued() throws Exception {
        signIn();
        // A null active network means the app sees no connection, so the fix must go to
        // Constant.OfflineData and never to the backend.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        deliver(18.52, 73.85, 5);

        waitFor(() -> Constant.OfflineData.length() == 1);
        assertEquals("18.52", Constant.OfflineData.getJSONObject(0).getString("lati"));
        assertTrue(backend.positions.isEmpty());
    }

    @Test
    public void unreachableBackendQueuesTheFix() throws Exception {
        signIn();
        // With the backend stopped, both fixes go into the DatabaseHelper queue in arrival order,
        // so index 1 holds the broadcast fix at 18.6.
        backend.stop();
        deliver(18.52, 73.85, 5);
        // Zeroing past_time makes the time since the last report far longer than 45 s, just as
        // report's 46 s backdating does.
        Constant.past_time = 0;
        app.sendBroadcast(fix(new Intent().setPackage(app.getPackageName()), 18.6, 73.9, 5));

        waitFor(() -> new DatabaseHelper(app).getOfflineData().length() == 2);
        assertEquals("18.6", new DatabaseHelper(app).getOfflineData().getJSONObject(1).getString("lati"));
    }

    @Test
    public void onlyFixesUnder15mReplaceAKnownPosition() {
        // The first 40 m fix is taken because no position is known yet; the second 40 m fix leaves
        // it unchanged, and the 10 m fix replaces it.
        deliver(18.50, 73.80, 40);
        assertEquals(new LatLng(18.50, 73.80), Constant.latLng_service);
        deliver(18.51, 73.81, 40);
        assertEquals(new LatLng(18.50, 73.80), Constant.latLng_service);
        deliver(18.52, 73.82, 10);
        assertEquals(new LatLng(18.52, 73.82), Constant.latLng_service);
    }

    /** Sends a route with the 45 s report and returns what the backend got. */
    private Map<String, String> report(int points, double step) throws Exception {
        JSONArray route = new JSONArray();
        for (int i = 0; i < points; i++) {
            route.put(new JSONObject().put("lati", Double.toString(18.5 + i * step)).put("longi", "73.8"));
        }
        // The route and last position are seeded directly in Constant. past_time goes 46 s back to
        // pass the 45 s interval, and past_time_lite is reset to now.
        Constant.jsonArrayRoute = route;
        Constant.last_lat_long = new LatLng(18.0, 73.0);
        Constant.past_time = System.currentTimeMillis() - 46000;
        Constant.past_time_lite = System.currentTimeMillis();
        int before = backend.positions.size();
        deliver(18.52, 73.8, 5);
        waitFor(() -> backend.positions.size() == before + 1);
        return backend.positions.get(before);
    }

    @Test
    public void routeDistanceAndSpeedRules() throws Exception {
        signIn();
        // This first delivery posts one position, so each later report call waits for exactly one
        // more.
        deliver(18.52, 73.8, 5);
        waitFor(() -> backend.positions.size() == 1);

        // Three points 0.0005° apart span 0.001° of latitude, about 110.6 m near 18.5° N; speed is
        // distance × 0.08 rounded: 110.6 × 0.08 = 8.85, giving "9".
        Map<String, String> steps = report(3, 0.0005);
        double distance = Double.parseDouble(steps.get("distance"));
        assertEquals(110.6, distance, 1);
        assertEquals("" + Math.round(distance * 0.08), steps.get("speed"));
        assertEquals(3, new JSONArray(steps.get("route")).length());

        // Steps of 0.001° (about 110 m each) count as a jump and give "0.0" distance and "0"
        // speed; note "0.0" here and "0" for a dropped route.
        Map<String, String> jump = report(3, 0.001);
        assertEquals("0.0", jump.get("distance"));
        assertEquals("0", jump.get("speed"));

        // 40 points 0.0007° apart span 0.0273°, about 3 km. That route is dropped: distance "0",
        // an empty route, and running_status set to "0".
        Map<String, String> far = report(40, 0.0007);
        assertEquals("0", far.get("distance"));
        assertEquals("[]", far.get("route"));
        assertEquals("0", vehicleNode().get("running_status"));
    }
}
