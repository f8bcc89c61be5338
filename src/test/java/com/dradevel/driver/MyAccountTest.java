/*
 * Tests the account screen against the backend: the fetched details, a placeholder expiry date,
 * changing the profile and licence-front photos through pick and crop, a vanished server, and both
 * answers to the log-out dialog. open waits until main_bg is visible, which is when the details
 * have arrived. changePhoto plays the chooser and the cropper by hand and feeds their results back
 * to the screen, after which the upload and reload finish asynchronously and are awaited through
 * width.
 */
package com.dradevel.driver;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevel.driver.activity.Login;
import com.dradevel.driver.activity.MyAccount;
import com.dradevel.driver.activity.RegisterConstant;
import com.dradevel.driver.fcm.MyService;
import com.dradevel.driver.session.SessionManager;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAccountTest extends AppTest {

    /**
     * Signs in with the given seeded driver and builds MyAccount. The visibility wait ties the
     * return to the details request finishing.
     */
    private MyAccount open(String mobile, String password) throws Exception {
        Login login = signIn(mobile, password);
        waitFor(login::isFinishing);
        MyAccount account = Robolectric.buildActivity(MyAccount.class).setup().get();
        waitFor(() -> account.findViewById(R.id.main_bg).getVisibility() == View.VISIBLE);
        return account;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 while no bitmap is shown, so waitFor can poll until a downloaded picture with the
     * expected width arrives.
     */
    private static int width(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    @Test
    public void detailsAreFetchedAndShown() throws Exception {
        MyAccount account = open("9876543210", "driver123");

        assertEquals("Ravi", text(account, R.id.driver_first_name));
        assertEquals("Kumar", text(account, R.id.driver_last_name));
        assertEquals("9876543210", text(account, R.id.driver_mobile_no));
        assertEquals("MH1220190001234", text(account, R.id.driver_licence_no));
        // Expects the expiry date in the dd-MM-yyyy form that Constant.localDate uses.
        assertEquals("31-03-2027", text(account, R.id.driver_licence_exp_date));
        assertEquals("12 Station Road, Pune", text(account, R.id.driver_licence_address));
        assertEquals("Truck / MH12AB1234", text(account, R.id.select_vehicle));
        assertEquals("Ravi Kumar", text(account, R.id.user_name));
        // The top phone line carries the +91 prefix.
        assertEquals("+91 - 9876543210", text(account, R.id.user_phone_top));
        // The picture loads on a background thread, so the test polls until the 64-pixel-wide
        // image is in place.
        waitFor(() -> width(account, R.id.user_icon) == 64);
    }

    @Test
    public void placeholderExpiryDateIsLeftBlank() throws Exception {
        MyAccount account = open("9123456780", "van456");
        assertEquals("Devi", text(account, R.id.driver_last_name));
        // This driver's expiry date from the server is a placeholder, and the screen must show it
        // as empty.
        assertEquals("", text(account, R.id.driver_licence_exp_date));
    }

    /** Picks a 300×240 picture with the given button, crops it and lets the upload reload the details. */
    private void changePhoto(MyAccount account, int button) throws Exception {
        // Granted first, so the button opens the chooser instead of asking for permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.findViewById(button).performClick();
        // The chooser itself never runs, and its result is faked below.
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode);

        // A 300×240 red PNG in the cache directory serves as the picked picture.
        Bitmap picture = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // RESULT_OK with the file's URI makes the screen start the cropper next.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The real CropImageActivity runs with the screen's crop intent. With the options the
        // screen passes, it finishes during setup, and its result code and intent are handed back
        // as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertTrue(cropper.isFinishing());
        shadowOf(account).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    public void profilePhotoIsCroppedUploadedAndShown() throws Exception {
        MyAccount account = open("9876543210", "driver123");
        changePhoto(account, R.id.update_profile_img);

        // The 300×240 pick comes back 400 pixels wide here and 400 high below, so the crop step,
        // not the source, sets the output size.
        waitFor(() -> width(account, R.id.user_icon) == 400);
        JSONObject data = new JSONObject(new SessionManager(app).getLoginData());
        // The stored name begins with the driver id and the field name. The rest varies, so only
        // the prefix is checked.
        assertTrue(data.getString("profile_image").startsWith("driver_1_profile_image_"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.user_icon)).getDrawable()).getBitmap();
        assertEquals(400, shown.getHeight());
    }

    @Test
    public void licenceFrontPhotoGoesInTheFrontArgument() throws Exception {
        MyAccount account = open("9876543210", "driver123");
        changePhoto(account, R.id.dl_front_img_click);

        waitFor(() -> width(account, R.id.dl_front_img) == 400);
        JSONObject data = new JSONObject(new SessionManager(app).getLoginData());
        assertTrue(data.getString("license_front_image").startsWith("driver_1_license_front_image_"));
        // Only the front argument may change: the profile image stays driver_1.png and the back
        // stays empty. This catches arguments passed to doUpdateProfileImage in the wrong order.
        assertEquals("driver_1.png", data.getString("profile_image"));
        assertEquals("", data.getString("license_back_image"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.dl_front_img)).getDrawable()).getBitmap();
        // The licence picture is 400 wide by 200 high, a 2:1 crop unlike the square profile photo.
        assertEquals(200, shown.getHeight());
    }

    @Test
    public void unreachableServerClosesTheDialogOnUploadAndOnDetails() throws Exception {
        MyAccount account = open("9876543210", "driver123");
        // Stopping the server after the details loaded makes the upload and the later details
        // request both fail.
        backend.stop();
        // Toasts from sign-in are cleared, so the count starts at 0.
        ShadowToast.reset();
        changePhoto(account, R.id.update_profile_img);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MyAccount again = Robolectric.buildActivity(MyAccount.class).setup().get();
        // A second screen's details request fails too and shows the second toast. main_bg staying
        // GONE means the details were never shown.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, again.findViewById(R.id.main_bg).getVisibility());
    }

    private AlertDialog askToLogOut(MyAccount account) {
        account.findViewById(R.id.logout).performClick();
        // The log-out button is expected to show an AlertDialog, and the cast fails otherwise.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void logOutNoKeepsTheScreen() throws Exception {
        MyAccount account = open("9876543210", "driver123");
        AlertDialog dialog = askToLogOut(account);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal and the click handler run.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(account.isFinishing());
        assertTrue(new SessionManager(app).isLoggedIn());
        assertEquals("1", RegisterConstant.driver_id);
    }

    @Test
    public void logOutYesEndsTheSessionAndShowsLogin() throws Exception {
        MyAccount account = open("9876543210", "driver123");
        // MyService is made to appear running and notification 99999 is posted, so the test can
        // see log-out stop the service and cancel the notification.
        ActivityManager.RunningServiceInfo tracking = new ActivityManager.RunningServiceInfo();
        tracking.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(tracking));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(99999, new NotificationCompat.Builder(app, "999999").setSmallIcon(R.drawable.icon).build());
        // Earlier starts are cleared so the next started activity is the one log-out launches.
        shadowOf(app).clearNextStartedActivities();

        askToLogOut(account).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals("", RegisterConstant.driver_id);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK must be set so Back cannot return to the account screen.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
