/*
 * Signs a driver in with a mobile number and password, keeping the field views, typed values and a
 * "Yes"/"No" readiness flag in static fields of RegisterConstant so other screens can share them.
 * Both text watchers copy trimmed input into those fields and call setValue, which recomputes the
 * flag and restyles the button. The button click marks that validation errors may now be shown,
 * then either starts doLogin or flags the empty fields. doLogin posts the credentials plus device
 * id and push token, then on status "1" stores the returned data, starts the session and opens
 * MainActivity.
 */
package com.dradevel.driver.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevel.driver.R;
import com.dradevel.driver.session.SessionManager;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class Login extends AppCompatActivity {
    public AppCompatActivity activity;
    TextView go_next_step;
    public SessionManager session;
    /**
     * Stays "Yes" until the first button click, so empty-field errors are not shown while the user
     * is still filling the form.
     */
    String first_call = "Yes";
    public ProgressDialog loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        ////// initialize here /////
        activity = Login.this;
        loading = Constant.getProgressBar(activity);
        session = new SessionManager(getApplicationContext());

        RegisterConstant.mobile_number = findViewById(R.id.mobile_number);
        RegisterConstant.mobile_number_label = findViewById(R.id.mobile_number_label);
        RegisterConstant.user_password = findViewById(R.id.user_password);
        RegisterConstant.user_password_label = findViewById(R.id.user_password_label);

        go_next_step = findViewById(R.id.go_next_step);
        RegisterConstant.mobile_number.setTypeface(Constant.getFonts(activity));
        RegisterConstant.mobile_number_label.setTypeface(Constant.getFonts(activity));
        go_next_step.setTypeface(Constant.getFonts(activity));
        RegisterConstant.user_password.setTypeface(Constant.getFonts(activity));
        RegisterConstant.user_password_label.setTypeface(Constant.getFonts(activity));

        // Clears any readiness left in the shared static flag, so the button cannot submit before
        // setValue has checked the current values.
        RegisterConstant.go_next = "No";

        RegisterConstant.mobile_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RegisterConstant.user_mobile_number = s.toString().trim();
                // Once a click has happened, clearing the field shows the error again at once.
                // Typing makes the error go away, but the flag is set back to "Yes" only by
                // setValue in afterTextChanged.
                if (first_call.equals("No")) {
                    if (RegisterConstant.user_mobile_number.length() == 0) {
                        RegisterConstant.mobile_number_label.setErrorEnabled(true);
                        RegisterConstant.mobile_number_label.setError("Please enter mobile number");
                        RegisterConstant.go_next = "No";
                    } else {
                        RegisterConstant.mobile_number_label.setError("");
                        RegisterConstant.mobile_number_label.setErrorEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                /////// this is for validation here /////
                RegisterConstant.user_mobile_number = s.toString().trim();
                setValue();
            }
        });

        RegisterConstant.user_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RegisterConstant.user_pass = s.toString().trim();
                if (first_call.equals("No")) {
                    if (RegisterConstant.user_pass.length() == 0) {
                        RegisterConstant.user_password_label.setErrorEnabled(true);
                        RegisterConstant.user_password_label.setError("Please enter password");
                        RegisterConstant.go_next = "No";
                    } else {
                        RegisterConstant.user_password_label.setError("");
                        RegisterConstant.user_password_label.setErrorEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                /////// this is for validation here /////
                RegisterConstant.user_pass = s.toString().trim();
                setValue();
            }
        });

        go_next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                first_call = "No";
                // The flag is "Yes" only after setValue found both fields non-empty. Without a
                // network connection nothing at all happens on click.
                if (RegisterConstant.go_next.equals("Yes")) {
                    Constant.hideKeyBoard(activity, RegisterConstant.mobile_number);
                    if (Constant.isNetworkConnectionAvailable(activity)) {
                        doLogin();
                    }
                } else {
                    // Both checks run on their own, so when both fields are empty, both labels
                    // show an error in one click.
                    if (RegisterConstant.user_mobile_number.length() == 0) {
                        RegisterConstant.mobile_number_label.setErrorEnabled(true);
                        RegisterConstant.mobile_number_label.setError("Please enter mobile number");
                    }

                    if (RegisterConstant.user_pass.length() == 0) {
                        RegisterConstant.user_password_label.setErrorEnabled(true);
                        RegisterConstant.user_password_label.setError("Please enter password");
                    }
                }
            }
        });
        // Refills the fields from the shared static values. This runs after the watchers are
        // attached, so they store the values and refresh the button style, while first_call is
        // still "Yes" and so no errors appear.
        RegisterConstant.mobile_number.setText(RegisterConstant.user_mobile_number);
        RegisterConstant.user_password.setText(RegisterConstant.user_pass);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Constant.checkPermissions(activity);
        }
    }

    /**
     * Derives readiness from both shared values. For example, mobile "9876543210" with an empty
     * password gives "No" and the plain footer background. Once both are non-empty it gives "Yes"
     * and footer_bg_one_new. The text colour is white in both cases.
     */
    private void setValue() {
        RegisterConstant.go_next = "Yes";

        if (RegisterConstant.user_pass.length() == 0) {
            RegisterConstant.go_next = "No";
        }

        if (RegisterConstant.user_mobile_number.length() == 0) {
            RegisterConstant.go_next = "No";
        }

        if (RegisterConstant.go_next.equals("Yes")) {
            go_next_step.setBackgroundResource(R.drawable.footer_bg_one_new);
            go_next_step.setTextColor(getResources().getColor(R.color.white));
        } else {
            go_next_step.setBackgroundResource(R.drawable.footer_bg_new);
            go_next_step.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is handed to Constant.callBack instead of the default finish.
        Constant.callBack(activity);
    }

    private void doLogin() {
        // Avoids showing the same progress dialog twice if doLogin is entered again while it is
        // already visible.
        if (!loading.isShowing()) {
            loading.show();
        }

        // Token and device id are read fresh on each attempt and kept in static fields of Constant
        // before being sent.
        Constant.fcm_token = Constant.readTokenFromFile(activity);

        Constant.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Each value is joined to an empty string so the request always gets a String. clone gives
        // a new Call object to enqueue each time this method runs.
        Constant.getUrl().doLogin("" + RegisterConstant.user_mobile_number, "" + RegisterConstant.user_pass, "" + Constant.device_id, "" + Constant.fcm_token).clone().enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // The dialog is dismissed before parsing, so it also closes when the body is null
                // or the JSON fails to parse.
                loading.dismiss();
                String result = response.body();
                Constant.logPrint("response", result);
                if (result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String status = object.getString("status");
                        String message = object.getString("message");
                        // Only status "1" counts as success. Any other status shows the server's
                        // message and leaves the user on this screen.
                        if (status.equals("1")) {
                            JSONObject data_obj = object.getJSONObject("data");
                            // Keeps the string form of the returned data object in a static field,
                            // in addition to the session entry created below.
                            Constant.login_data = "" + data_obj;

                            ///// reset the register value /////
                            RegisterConstant.resetValue();
                            ////// set the register value/////
                            RegisterConstant.setValue();
                            Toast.makeText(activity, "Login successfully", Toast.LENGTH_SHORT).show();
                            session.createLoginSession(data_obj);
                            startActivity(new Intent(activity, MainActivity.class));
                            // Finishing removes this screen, so Back from MainActivity does not
                            // come back to the login form.
                            finish();
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.dismiss();
                Toast.makeText(activity, "Could not reach the server, please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
