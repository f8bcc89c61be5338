/*
 * Receives Firebase instance ID token refreshes and keeps only the newest token in the app-private
 * file token.txt. sendRegistrationToServer does nothing but write that file.
 */
package com.dradevel.driver.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.io.OutputStreamWriter;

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
            // MODE_PRIVATE overwrites the file on each refresh rather than adding to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("token.txt", MODE_PRIVATE));
            outputStreamWriter.write(token);
            // close flushes the writer into the file. If write throws, close is skipped, and the
            // failure is only logged.
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

}
