/*
 * Stand-in for the image cropper library's crop screen: cuts the largest centred part of the
 * picture with the requested aspect ratio, scales it to the requested size, saves it as a JPEG in
 * the app's cache and returns that file's URI.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getCharSequenceExtra(CropImage.EXTRA_TITLE));
        try {
            InputStream in = getContentResolver().openInputStream((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();

            int width = source.getWidth();
            int height = source.getHeight();
            int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && aspectX > 0 && aspectY > 0) {
                if (width * aspectY > height * aspectX) {
                    width = height * aspectX / aspectY;
                } else {
                    height = width * aspectY / aspectX;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            int reqWidth = intent.getIntExtra(CropImage.EXTRA_WIDTH, 0);
            int reqHeight = intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (reqWidth > 0 && reqHeight > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
            }

            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
            // Failure ends as cancelled here; the cropper library returns its own error result
            // code, with the exception in the result.
            setResult(RESULT_CANCELED);
        }
        // Finishes straight after onCreate without showing a crop window, whereas the library's
        // screen waits for the user.
        finish();
    }
}
