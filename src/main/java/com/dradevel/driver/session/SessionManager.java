package com.dradevel.driver.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dradevel.driver.activity.Login;

import org.json.JSONObject;

/**
 * Keeps the signed-in driver's data, as the backend returned it, in the app's preferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "driver_session";
    private static final String IS_LOGIN = "is_login";
    private static final String LOGIN_DATA = "login_data";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(JSONObject data) {
        pref.edit().putBoolean(IS_LOGIN, true).putString(LOGIN_DATA, data.toString()).apply();
    }

    public String getLoginData() {
        return pref.getString(LOGIN_DATA, "");
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Forgets the driver and shows the sign-in screen as a new task, so Back cannot return.
     */
    public void logoutUser() {
        pref.edit().clear().apply();
        Intent intent = new Intent(context, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
