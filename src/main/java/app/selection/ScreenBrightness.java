package app.selection;

import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class ScreenBrightness {
    public static void setBrightness(@NonNull Window window, @IntRange(from=0, to=100) int brightness) {
        WindowManager.LayoutParams lays = window.getAttributes();
        lays.screenBrightness = brightness / (float) 100;
        if (lays.screenBrightness < 0) {
            lays.screenBrightness = 0;
        }
        if (lays.screenBrightness > 1) {
            lays.screenBrightness = 1;
        }
        window.setAttributes(lays);
    }

    public static void resetBrightness(@NonNull Window window) {
        WindowManager.LayoutParams lays = window.getAttributes();
        lays.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(lays);
    }
}
