package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the crop screen of com.yalantis:ucrop (see UCrop): no UI, it crops the centre of
 * the source to the asked aspect ratio, scales it to fit the maximum size, writes it as JPEG to
 * the destination and finishes with RESULT_OK, or RESULT_ERROR when the image can't be read or
 * written.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        boolean done = false;
        try {
            done = crop(source, destination,
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        } catch (Exception e) {
            done = false;
        }
        setResult(done ? RESULT_OK : UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        finish();
    }

    private boolean crop(Uri source, Uri destination, float ratioX, float ratioY, int maxWidth, int maxHeight)
            throws Exception {
        if (source == null || destination == null) {
            return false;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ratioX > 0 && ratioY > 0) {
            if (width * ratioY > height * ratioX) {
                width = Math.round(height * ratioX / ratioY);
            } else {
                height = Math.round(width * ratioY / ratioX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        Bitmap result = scale < 1f ? Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true) : cropped;
        OutputStream out = destination.getScheme() == null || "file".equals(destination.getScheme())
                ? new java.io.FileOutputStream(destination.getPath())
                : getContentResolver().openOutputStream(destination);
        try {
            return out != null && result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
