package com.dradevel.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.dradevel.driver.R;
import com.dradevel.driver.session.SessionManager;

/**
 * The launcher screen: opens the home screen for a signed-in driver, with the driver's values
 * restored from the session, and the sign-in screen otherwise.
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        SessionManager session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            Constant.login_data = session.getLoginData();
            RegisterConstant.setValue();
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, Login.class));
        }
        finish();
    }
}
