/*
 * Shows the signed-in driver's profile as fetched from the server, and lets the driver replace the
 * profile photo or the licence front and back photos, or log out. onCreate binds the views,
 * prefills names from RegisterConstant's static values and, when the network is up, calls
 * getDriverDetails. On success that call stores the returned data in the session and
 * Constant.login_data, and setData then reads that JSON back into the views. A photo change runs
 * selectImageOption, the pick chooser, a crop screen and onActivityResult, which decodes the crop
 * and calls doUpdateImage. The shared field image_select_from, set by whichever button was tapped,
 * decides both the crop shape and which upload argument carries the image; a successful upload
 * calls getDriverDetails again.
 */
package com.dradevel.driver.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.dradevel.driver.R;
import com.dradevel.driver.fcm.MyService;
import com.dradevel.driver.session.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAccount extends AppCompatActivity {
    AppCompatActivity activity;
    TextInputEditText driver_first_name, driver_licence_address, driver_mobile_no;
    TextInputEditText driver_last_name, driver_licence_no;
    TextInputEditText driver_licence_exp_date;
    TextInputLayout driver_last_name_label, driver_first_name_label, driver_mobile_no_label;
    TextInputLayout driver_licence_no_label, driver_licence_address_label;
    TextInputLayout driver_licence_exp_date_label;
    /**
     * Expiry date in the local display format, or empty when the server sends "0000-00-00", an
     * empty string or "null"; written only in setData.
     */
    private static String driver_licence_exp_date_str_local = "";
    TextView select_vehicle;
    ImageView update_profile_img;
    TextView dl_front_img_txt, dl_back_img_txt;
    SessionManager session;
    ScrollView main_bg;
    private ProgressDialog loading;

    CircleImageView user_icon;
    TextView user_name, user_phone_top;

    ImageView dl_front_img_click, dl_back_img_click, dl_front_img, dl_back_img;

    String file_string = "";
    /**
     * Target of the current pick-and-crop round: "profile", "front" or "back". The click listeners
     * set it before selectImageOption, and onActivityResult and doUpdateImage read it. Any other
     * value, including the initial empty string, starts no crop.
     */
    private String image_select_from = "";
    /**
     * Decoded cropped image waiting for upload; replaced on each crop result.
     */
    Bitmap bitmap = null;
    private PermissionUtil permissionUtil;
    private static final int SELECT_PICTURE_CAMERA = 101;
    /**
     * Request code passed when asking for camera permissions in selectImageOption.
     */
    private static final int SELECT_PICTURE = 201;
    private static final int CROP_IMAGE = 301;
    private Uri outputFileUri;
    String mCurrentPhotoPath = "";
    /**
     * Set only when the cropper reports that reading the picked URI needs storage permission; no
     * crop is started in that case.
     */
    private Uri selectedImageUri = null;
    private String imagepath = "";

    /**
     * Builds the screen with main_bg hidden. Only a successful getDriverDetails makes it visible,
     * so without a network at start the form never appears.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile);
        activity = MyAccount.this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        Constant.setToolbar(activity, toolbar);

        loading = Constant.getProgressBar(activity);
        session = new SessionManager(getApplicationContext());

        ((TextView) findViewById(R.id.title)).setText("");

        select_vehicle = findViewById(R.id.select_vehicle);
        main_bg = findViewById(R.id.main_bg);
        main_bg.setVisibility(View.GONE);

        driver_last_name_label = findViewById(R.id.driver_last_name_label);
        driver_first_name_label = findViewById(R.id.driver_first_name_label);
        driver_mobile_no_label = findViewById(R.id.driver_mobile_no_label);
        driver_licence_no_label = findViewById(R.id.driver_licence_no_label);
        driver_licence_exp_date_label = findViewById(R.id.driver_licence_exp_date_label);
        driver_licence_address_label = findViewById(R.id.driver_licence_address_label);

        driver_first_name = findViewById(R.id.driver_first_name);
        driver_last_name = findViewById(R.id.driver_last_name);
        driver_mobile_no = findViewById(R.id.driver_mobile_no);
        driver_licence_no = findViewById(R.id.driver_licence_no);
        driver_licence_exp_date = findViewById(R.id.driver_licence_exp_date);
        driver_licence_address = findViewById(R.id.driver_licence_address);

        update_profile_img = findViewById(R.id.update_profile_img);

        // Prefill from RegisterConstant's static values; setData overwrites these once the server
        // replies.
        driver_first_name.setText(RegisterConstant.user_first_name);
        driver_last_name.setText(RegisterConstant.user_last_name);
        driver_mobile_no.setText(RegisterConstant.user_mobile_number);
        driver_licence_no.setText(RegisterConstant.user_mobile_number);

        user_icon = findViewById(R.id.user_icon);
        user_name = findViewById(R.id.user_name);
        user_phone_top = findViewById(R.id.user_phone_top);

        user_name.setTypeface(Constant.getFonts(activity));
        user_phone_top.setTypeface(Constant.getFonts(activity));

        permissionUtil = new PermissionUtil();

        dl_front_img_click = findViewById(R.id.dl_front_img_click);
        dl_front_img = findViewById(R.id.dl_front_img);
        dl_front_img_txt = findViewById(R.id.dl_front_img_txt);
        dl_front_img_txt.setTypeface(Constant.getFonts(activity));
        dl_front_img_click.setVisibility(View.GONE);
        // Sets the target before opening the picker, so the later crop result is treated as the
        // licence front and cropped as a rectangle.
        dl_front_img_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image_select_from = "front";
                selectImageOption();
            }
        });

        dl_back_img_click = findViewById(R.id.dl_back_img_click);
        dl_back_img = findViewById(R.id.dl_back_img);
        dl_back_img_txt = findViewById(R.id.dl_back_img_txt);
        dl_back_img_txt.setTypeface(Constant.getFonts(activity));
        dl_back_img_click.setVisibility(View.GONE);
        // Same flow as the front button, but the result is uploaded as the licence back image.
        dl_back_img_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image_select_from = "back";
                selectImageOption();
            }
        });

        driver_mobile_no.setTypeface(Constant.getFonts(activity));
        driver_last_name.setTypeface(Constant.getFonts(activity));
        driver_first_name.setTypeface(Constant.getFonts(activity));
        driver_licence_no.setTypeface(Constant.getFonts(activity));
        driver_licence_exp_date.setTypeface(Constant.getFonts(activity));
        driver_licence_address.setTypeface(Constant.getFonts(activity));

        driver_last_name_label.setTypeface(Constant.getFonts(activity));
        driver_first_name_label.setTypeface(Constant.getFonts(activity));
        driver_mobile_no_label.setTypeface(Constant.getFonts(activity));
        driver_licence_no_label.setTypeface(Constant.getFonts(activity));
        driver_licence_exp_date_label.setTypeface(Constant.getFonts(activity));
        driver_licence_address_label.setTypeface(Constant.getFonts(activity));

        // Replaces the progress dialog created earlier; getDriverDetails and doUpdateImage show
        // and dismiss whichever instance is held here at that time.
        loading = Constant.getProgressBar(activity);

        // Profile target: the picked image gets the square crop and goes in the first image
        // argument of the upload.
        update_profile_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                image_select_from = "profile";
                selectImageOption();
            }
        });

        final LinearLayout logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Log Out!");
                builder.setMessage("Are you sure?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posted with zero delay on a Handler of the current (main) thread, so the
                        // logout steps run after this click callback returns.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Order: clear the static user fields, stop the background service
                                // if it is running, clear notifications, then end the session.
                                RegisterConstant.resetValue();
                                if (isServiceRunning(MyService.class)) {
                                    stopService(new Intent(activity, MyService.class));
                                }
                                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                nMgr.cancel(99999);
                                // cancelAll also removes every other notification this app has
                                // posted, not just the one cancelled above.
                                nMgr.cancelAll();
                                session.logoutUser();
                            }
                        }, 0);
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Buttons are coloured after show(), when getButton returns them.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#D6483F"));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#008000"));
            }
        });

        // Offline at start: no fetch is made and main_bg stays hidden.
        if (Constant.isNetworkConnectionAvailable(activity)) {
            getDriverDetails();
        }
    }

    /**
     * Walks every running service that ActivityManager reports and compares fully qualified class
     * names; returns true on the first match, false if none match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests the driver's data with driver_id and the string "[]" as the second argument. On
     * status "1" it saves the data object in the session, reads Constant.login_data back from it,
     * reveals the form and calls setData. Any other status shows the server's message. A null body
     * or a parse error only closes the dialog and leaves the screen unchanged.
     */
    private void getDriverDetails() {
        if (!loading.isShowing()) {
            loading.show();
        }
        Call<String> call = Constant.getUrl().getDashboard(RegisterConstant.driver_id + "", "[]");
        // A Retrofit Call can run only once, so a clone is enqueued.
        call.clone().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull final Call<String> call, @NonNull Response<String> response) {
                loading.dismiss();
                final String result = response.body();
                Constant.logPrint("response", result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("message");
                        if (status.equals("1")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // image_url is read from the top level, not from data; setData puts it
                            // in front of each image file name to build the full URL.
                            Constant.user_img_url = jsonObject.getString("image_url");
                            // setData parses Constant.login_data, so the session must be written
                            // and read back before setData runs.
                            session.createLoginSession(data);
                            Constant.login_data = session.getLoginData();

                            main_bg.setVisibility(View.VISIBLE);
                            setData();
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

    /**
     * Copies values from Constant.login_data into the views. All reads share one try block, so a
     * missing key stops every later field from being filled and only prints a stack trace.
     */
    private void setData() {
        try {

            Constant.drivers_data_obj = new JSONObject(Constant.login_data);

            Constant.logPrint("Constant.drivers_data_obj", Constant.drivers_data_obj + "");

            driver_first_name.setText(Constant.drivers_data_obj.getString("f_name"));
            driver_last_name.setText(Constant.drivers_data_obj.getString("l_name"));
            driver_mobile_no.setText(Constant.drivers_data_obj.getString("mobile_no"));

            driver_licence_no.setText(Constant.drivers_data_obj.getString("license_no"));

            String expire_date_str = Constant.drivers_data_obj.getString("license_exp_date");
            // A placeholder or empty date leaves the field blank. Any other value is parsed with
            // Constant.serverDate and reformatted with Constant.localDate; a parse failure jumps
            // to the catch and skips the rest.
            if (expire_date_str.equals("0000-00-00") || expire_date_str.equals("") || expire_date_str.equals("null")) {
                driver_licence_exp_date_str_local = "";
            } else {
                Date expire_date = Constant.serverDate().parse(expire_date_str);
                driver_licence_exp_date_str_local = "" + Constant.localDate().format(expire_date);
            }

            // The layout is enabled only while the text is set, then disabled again, so the expiry
            // date is shown but cannot be edited.
            driver_licence_exp_date_label.setEnabled(true);
            driver_licence_exp_date.setText(driver_licence_exp_date_str_local);
            driver_licence_exp_date_label.setEnabled(false);

            driver_licence_no.setText(Constant.drivers_data_obj.getString("license_no"));
            driver_licence_address.setText(Constant.drivers_data_obj.getString("address"));
            // Name and upper-cased number joined with " / ": name "Truck" with number "ab12" gives
            // "Truck / AB12". Both throw if "vehicle" is absent.
            select_vehicle.setText(Constant.drivers_data_obj.getJSONObject("vehicle").getString("name") + " / " + Constant.drivers_data_obj.getJSONObject("vehicle").getString("vehicle_no").toUpperCase());
            // The header uses RegisterConstant's values rather than the fetched JSON, so it
            // reflects whatever those static fields held.
            user_name.setText(RegisterConstant.user_full_name);
            user_phone_top.setText("+91 - " + RegisterConstant.user_mobile_number);


            // Each image loads only when its file name is non-empty; the URL is image_url followed
            // by that name.
            if (!Constant.drivers_data_obj.getString("profile_image").equals("")) {
                Constant.setImage(Constant.user_img_url + Constant.drivers_data_obj.getString("profile_image"), user_icon);
            }

            if (!Constant.drivers_data_obj.getString("license_front_image").equals("")) {
                Constant.setImage(Constant.user_img_url + Constant.drivers_data_obj.getString("license_front_image"), dl_front_img);
            }

            if (!Constant.drivers_data_obj.getString("license_back_image").equals("")) {
                Constant.setImage(Constant.user_img_url + Constant.drivers_data_obj.getString("license_back_image"), dl_back_img);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Where PermissionUtil says runtime permissions apply, the picker opens only if the camera
     * permissions are already held; otherwise they are requested with SELECT_PICTURE. The request
     * itself opens no picker, so a later tap with permission held opens it. On older versions the
     * picker opens directly.
     */
    private void selectImageOption() {
        if (permissionUtil.checkMarshMellowPermission()) {
            if (permissionUtil.verifyPermissions(activity, permissionUtil.getCameraPermissions())) {
                CropImage.startPickImageActivity(activity);
            } else {
                ActivityCompat.requestPermissions(activity, permissionUtil.getCameraPermissions(), SELECT_PICTURE);
            }
        } else {
            CropImage.startPickImageActivity(activity);
        }
    }

    /**
     * Handles two results in turn. The pick-chooser result starts a crop shaped by
     * image_select_from. The crop result is decoded into bitmap and uploaded when online.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(this, imageReturnedIntent);
                // If reading the URI needs storage permission, the URI is only kept in
                // selectedImageUri and nothing further happens here.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    selectedImageUri = imageUri;
                } else {
                    switch (image_select_from) {
                        case "profile":
                            startCropImageSquare(imageUri);
                            break;
                        case "front":
                            startCropImageRectangle(imageUri);
                            break;
                        case "back":
                            startCropImageRectangle(imageUri);
                            break;
                    }
                }
            }
        }

        // resultCode is not checked here; any failure reading the result or its URI lands in the
        // outer catch and is printed.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            final CropImage.ActivityResult result = CropImage.getActivityResult(imageReturnedIntent);
            try {
                Uri uri = result.getUri();

                File fileUri = new File(uri.getPath());
                FileInputStream in;
                try {
                    in = new FileInputStream(fileUri);
                    // The whole cropped file is decoded into memory. A missing file is caught
                    // silently, so no upload happens and no message is shown.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (Constant.isNetworkConnectionAvailable(activity)) {
                        doUpdateImage();
                    }
                } catch (FileNotFoundException e) {

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Profile crop: ratio fixed at 80:80 (1:1), output requested at 400×400, rotation and
     * multi-touch allowed, zoom capped at 1.
     */
    private void startCropImageSquare(Uri fileUri) {
        CropImage.activity(fileUri).setAspectRatio(80, 80).setRequestedSize(400, 400).setAllowRotation(true).setAutoZoomEnabled(true).setFixAspectRatio(true).setActivityTitle("Crop Image").setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true).setMaxZoom(1).start(this);
    }

    /**
     * Licence crop: ratio fixed at 80:40 (2:1), output requested at 400×200, shared by the front
     * and back images.
     */
    private void startCropImageRectangle(Uri fileUri) {
        CropImage.activity(fileUri).setAspectRatio(80, 40).setRequestedSize(400, 200).setAllowRotation(true).setAutoZoomEnabled(true).setFixAspectRatio(true).setActivityTitle("Crop Image").setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true).setMaxZoom(1).start(this);
    }

    /**
     * Uploads bitmap as a Base64 JPEG in one of three image arguments chosen by image_select_from,
     * leaving the other two empty. For "front" the call is driver_id, "", image, "". The server
     * message is shown whenever the body parses, and status "1" triggers getDriverDetails so
     * setData reloads the new image.
     */
    private void doUpdateImage() {
        if (!loading.isShowing()) {
            loading.show();
        }
        Call<String> call = null;
        switch (image_select_from) {
            case "profile":
                call = Constant.getUrl().doUpdateProfileImage(RegisterConstant.driver_id + "", getToString(bitmap), "", "");
                break;
            case "front":
                call = Constant.getUrl().doUpdateProfileImage(RegisterConstant.driver_id + "", "", getToString(bitmap), "");
                break;
            case "back":
                call = Constant.getUrl().doUpdateProfileImage(RegisterConstant.driver_id + "", "", "", getToString(bitmap));
                break;
        }
        call.clone().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull final Call<String> call, @NonNull Response<String> response) {
                loading.dismiss();
                final String result = response.body();
                Constant.logPrint("response update", result);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("message");
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        if (status.equals("1")) {
                            getDriverDetails();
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

    /**
     * Compresses to JPEG at quality 100, then encodes with Base64.DEFAULT, which wraps the output
     * with line breaks every 76 characters. bm must be non-null; decodeStream returns null for
     * data it cannot read.
     */
    public String getToString(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
}
