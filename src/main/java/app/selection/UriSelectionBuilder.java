/*
 * Builds a SQL selection that limits a query to the row whose _id is the URI's trailing id, joined
 * with any extra selection.
 */
package app.selection;

import android.content.ContentUris;
import android.net.Uri;

public class UriSelectionBuilder {
    public static String buildIdSelection(Uri uri, String baseSelection) {
        StringBuffer extrabuf = new StringBuffer();

        long key = ContentUris.parseId(uri);
        extrabuf.append("_id");
        extrabuf.append("=");
        extrabuf.append(key);

        // For a URI ending in /7 and the base name='a', the result is _id=7 and name='a'; a null
        // or empty base gives just _id=7.
        if (baseSelection != null && baseSelection.length() > 0) {
            extrabuf.append(" and ");
            extrabuf.append(baseSelection);
        }
        return extrabuf.toString();
    }
}
