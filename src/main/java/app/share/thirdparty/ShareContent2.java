package app.share.thirdparty;

import android.graphics.Bitmap;

/**
 * What a share sends: the title, the text, the target link, the link or picture shown, and a
 * summary. Facebook shares imageUrl as the link and summary as the picture.
 */
public class ShareContent2 {
    public String title;
    public String text;
    public String targetUrl;
    public String imageUrl;
    public String summary;
    /** A picture to share, if one was loaded; released by its owner. */
    public Bitmap thumbnail;
}
