/*
 * Turns an image reference string into a picture by classifying it with ImageSource.fromUri and
 * dispatching to a loader for that kind of source. The static loadDrawable returns a Drawable for
 * file paths or all-digit resource IDs, while the instance method display writes straight into an
 * ImageView. A single shared instance keeps the application context, and the protected loaders can
 * be overridden. The HTTP, content and unknown hooks have empty bodies here, so display leaves the
 * view unchanged for them.
 */
package com.bravovio.emojikeyboard.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ImageLoader {

    /**
     * Application context, so the shared instance never holds on to an Activity.
     */
    protected final Context appContext;
    private static volatile ImageLoader instance;

    /**
     * matches() needs the whole string to be digits, so "42" passes and "ic_42" does not.
     */
    private static volatile Pattern numericPattern = Pattern.compile("[0-9]*");

    public ImageLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Drawable loadDrawable(String imageUri, Context appContext) {
        Drawable drawable = null;
        // Only file references and all-digit strings yield a Drawable, and every other kind
        // returns null.
        switch (ImageSource.fromUri(imageUri)) {
            case FILE:
                drawable = loadFileDrawable(imageUri);
                break;
            default: {
                if (numericPattern.matcher(imageUri).matches()) {
                    drawable = getResourceDrawable(Integer.valueOf(imageUri), appContext);
                }
            }
        }

        return drawable;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getResourceDrawable(int drawableId, Context appContext) {
        // Non-positive IDs are never valid resources, so they return null at once. Any lookup
        // failure is printed and also gives null.
        if (drawableId <= 0) return null;

        try {
            // API 21 adds the theme-aware overload, and a null theme resolves without theme
            // attributes.
            if (Build.VERSION.SDK_INT >= 21) { //android 5.0 以上
                return appContext.getResources().getDrawable(drawableId, null);
            } else {
                return appContext.getResources().getDrawable(drawableId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static Drawable loadFileDrawable(String imageUri) {
        String filePath = ImageSource.FILE.stripScheme(imageUri);
        File imageFile = new File(filePath);
        // A missing file gives null without trying to decode.
        if (!imageFile.exists()) return null;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new BitmapDrawable(bitmap);
    }

    /**
     * Double-checked locking on the volatile field creates one instance. The context from the
     * first call is kept and later ones are ignored.
     */
    public static ImageLoader getInstance(Context appContext) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(appContext);
                }
            }
        }
        return instance;
    }

    public void display(final String imageUri, ImageView imageView) throws IOException {
        ImageSource imageSource = ImageSource.fromUri(imageUri);
        switch (imageSource) {
            case HTTP:
            case HTTPS:
                loadHttp(imageUri, imageView);
                break;

            case FILE:
                loadFile(imageUri, imageView);
                break;

            case CONTENT:
                loadContent(imageUri, imageView);
                break;

            case ASSETS:
                loadAsset(imageUri, imageView);
                break;

            case DRAWABLE:
                loadDrawableResource(imageUri, imageView);
                break;

            default:
                // Strings that are not a known source but are all digits are treated as resource
                // IDs.
                if (numericPattern.matcher(imageUri).matches()) {
                    loadResourceId(Integer.parseInt(imageUri), imageView);
                } else {
                    loadUnknown(imageUri, imageView);
                }
                break;
        }
    }

    protected void loadAsset(String imageUri, ImageView imageView) throws IOException {
        String assetPath = ImageSource.ASSETS.stripScheme(imageUri);

        Bitmap bitmap = null;
        // try-with-resources closes the asset stream, and on a read error the view is left
        // unchanged.
        try (InputStream assetStream = appContext.getAssets().open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(assetStream);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // A null view still decodes but displays nothing.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    protected void loadDrawableResource(String imageUri, ImageView imageView) {
        int resourceId = 0;
        String drawableRes = ImageSource.DRAWABLE.stripScheme(imageUri);
        // Looks the stripped name up as a mipmap first and falls back to drawable. getIdentifier
        // returns 0 when neither exists, which leaves the view unchanged.
        resourceId = appContext.getResources().getIdentifier(drawableRes, "mipmap", appContext.getPackageName());
        if (resourceId <= 0) {
            resourceId = appContext.getResources().getIdentifier(drawableRes, "drawable", appContext.getPackageName());
        }

        if (resourceId > 0 && imageView != null) {
            imageView.setImageResource(resourceId);
        }
    }

    protected void loadFile(String imageUri, ImageView imageView) throws IOException {
        String filePath = ImageSource.FILE.stripScheme(imageUri);
        File imageFile = new File(filePath);
        // A missing file or a decode failure leaves the view unchanged.
        if (!imageFile.exists()) {
            return;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }


    protected void loadResourceId(int resId, ImageView imageView) {
        // Non-positive IDs are ignored.
        if (resId > 0 && imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    protected void loadHttp(String imageUri, Object imageView) throws IOException {

    }

    protected void loadContent(String imageUri, ImageView imageView) throws FileNotFoundException {

    }


    protected void loadUnknown(String imageUri, ImageView imageView) throws IOException {
    }

}
