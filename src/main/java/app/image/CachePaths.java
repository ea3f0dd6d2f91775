package app.image;

import app.context.SdkApplication;

import java.io.File;

/**
 * Where ImageLoader keeps downloaded images: the "images" folder of the app's cache directory.
 */
public class CachePaths {

    /**
     * The folder path, ending with a separator so file names can be appended.
     */
    public static String getCachePath() {
        return new File(SdkApplication.getInstance().getCacheDir(), "images").getAbsolutePath() + File.separator;
    }
}
