package d.g.b.util;

import java.util.List;

public class StringUtils {

    /**
     * Joins the values with commas, as the forum takes several image URLs or tag ids in one
     * parameter; null or empty gives "".
     */
    public static String join(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
