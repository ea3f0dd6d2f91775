package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;

import java.io.File;

/**
 * Fetches an image that DiskBitmapFetcher did not find: downloads it into the cache (resuming a
 * partial file at the base path), stores it under the complete "_F" name and decodes it.
 */
public class ImageDownloader extends DiskBitmapFetcher {

    private static ImageDownloader instance;

    protected ImageDownloader() {
    }

    public static ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    @Override
    public Bitmap fetch(String url) {
        if (!ensureDirectory()) {
            return null;
        }
        File output = new File(getCompleteFilePath(url));
        File partial = new File(getBasePath(url));
        if (!HttpConnectUtils.download(new HttpRequest(url), output, partial)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(output.getAbsolutePath());
        if (bitmap == null) {
            output.delete();
        }
        return bitmap;
    }
}
