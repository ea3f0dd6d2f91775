package app.share.thirdparty.resources;

import com.book.fiction.R;

/**
 * Resource ids of the Google provider.
 */
public final class ShareResourceIds {
    public static final int providerName = R.string.google_name;

    private ShareResourceIds() {
    }
}
