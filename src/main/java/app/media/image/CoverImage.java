package app.media.image;

import android.graphics.Bitmap;

/**
 * A cover picture the video player keeps; its bitmap is recycled when the player is destroyed.
 */
public class CoverImage {

    public Bitmap bitmap;
}
