package com.dradevel.driver.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Saves each refreshed FCM token to the app's private file token.txt.
 */
public class MyAndroidFireBaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyAndroidFCMIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token){
        writeTokenToFile(token);
    }
    public void writeTokenToFile(String token){
        try {
            // Mode 0 is MODE_PRIVATE, so each refresh overwrites the file rather than adding to
            // it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("token.txt", 0));
            outputStreamWriter.write(token);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

}
