package app.share.thirdparty.strings;

import com.book.fiction.R;

/**
 * String ids of the Facebook provider.
 */
public final class ShareStringIds {
    public static final int providerName = R.string.facebook_name;

    private ShareStringIds() {
    }
}
