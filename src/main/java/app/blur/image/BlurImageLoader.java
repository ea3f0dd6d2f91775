package app.blur.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a blurred copy of a bitmap in an ImageView: {@code with(context).from(bitmap).into(view)}.
 * The bitmap is scaled down and box-blurred; the source bitmap is left untouched.
 */
public class BlurImageLoader {

    private static final int SAMPLING = 4;
    private static final int RADIUS = 6;

    private final Context context;
    private Bitmap source;

    private BlurImageLoader(Context context) {
        this.context = context;
    }

    public static BlurImageLoader with(Context context) {
        return new BlurImageLoader(context);
    }

    public BlurImageLoader from(Bitmap bitmap) {
        this.source = bitmap;
        return this;
    }

    public void into(ImageView view) {
        if (null == view || null == source || source.isRecycled()) {
            return;
        }
        view.setImageBitmap(blur(source));
    }

    static Bitmap blur(Bitmap src) {
        int w = Math.max(1, src.getWidth() / SAMPLING);
        int h = Math.max(1, src.getHeight() / SAMPLING);
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, h, w, w, 1);   // rows
        boxBlur(tmp, pixels, w, h, 1, w);   // columns
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /** Averages each pixel with RADIUS neighbours on each side along one axis. */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int lineStep, int step) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
