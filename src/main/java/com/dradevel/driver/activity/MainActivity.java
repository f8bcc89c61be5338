/*
 * Home screen after sign-in. On each creation, rotation included, it starts MyService, which runs
 * the location tracking, and the my_account button opens MyAccount. If the service is already
 * running, it just receives another start command.
 */
package com.dradevel.driver.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dradevel.driver.R;
import com.dradevel.driver.fcm.MyService;

/**
 * The signed-in driver's home: starts the background tracking and leads to the account screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Intent service = new Intent(this, MyService.class);
        // From Android 8 a plain background start is refused, and MyService then has to call
        // startForeground, which it does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        findViewById(R.id.my_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyAccount.class));
            }
        });
    }
}
