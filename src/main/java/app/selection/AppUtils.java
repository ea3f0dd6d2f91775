/*
 * Gathers static helpers used across screens. They open activities with a right-to-left slide,
 * turn dates, counts and elapsed times into localized strings, and fill episode and progress
 * labels. They also build episode range labels, sort episodes, and turn a billing Purchase into a
 * HistoryOrder. Most helpers read their text from string resources through the given Context, so
 * that Context must carry those strings. The only shared state is the last accepted click time
 * behind isFastClick. buildEpisodeRanges and splitRange work as a pair: splitRange splits each
 * label from buildEpisodeRanges back into its bounds.
 */
package app.selection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.HistoryOrder;
import com.bravovio.util.SecurityUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class AppUtils {

    /**
     * Starts clazz for a result with request code 1000 and passes name under the login_from extra.
     * The slide animation is set right after the start call because overridePendingTransition only
     * applies to the transition just requested.
     */
    public static void startActivityWithLoginFrom(Activity a, Class<?> clazz, String name) {
        Intent intent = new Intent();
        intent.setClass(a, clazz);
        intent.putExtra("login_from", name);
        a.startActivityForResult(intent, 1000);
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Sizes a placeholder view to the status bar height so that content below it starts under the
     * bar. Below KitKat the placeholder collapses to 0. From KitKat on it takes the height from
     * StatusBarUtils, and a height of 0 or less leaves the current value alone. The layout params
     * are edited in place, so the view must already have them.
     */
    public static void setStatusBarPlaceholderHeight(Activity activity, View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.getLayoutParams().height = 0;
        } else {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(activity);
            if (statusBarHeight > 0) {
                view.getLayoutParams().height = statusBarHeight;
            }
        }
    }

    /**
     * timestamp is in seconds and is scaled to milliseconds. The date uses the device's default
     * time zone, so 0 gives 1970-01-01 in UTC but 1969-12-31 in zones west of it. A fresh
     * formatter is made on each call, so no formatter is shared between threads.
     */
    public static String formatDate(long timestamp) {
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Keeps whole hours only, by integer division: 7199 gives "1", and so does 3600.
     */
    public static String secondsToHours(long seconds) {
        long hours = seconds / (60 * 60);
        return String.valueOf(hours);
    }

    /**
     * Matches the whole string, ignoring case, so a valid address inside other text fails. A null
     * email makes the matcher throw.
     */
    public static boolean isValidEmail(String email) {
        String regex = "^[a-z0-9]+([._+\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(email);
        return matcher.matches();
    }

    /**
     * Counts under 10000 are shown as they are. Below 100 million they are scaled to ten-thousands
     * with up to two decimals, so 12345 becomes 1.23 inside popularity_ten_thousand. From 100
     * million up they are scaled to hundred-millions, so 150000000 becomes 1.5. The pattern drops
     * trailing zeros, so 20000 gives 2.
     */
    public static String formatPopularity(Context context, int count) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        if (count < 10000) {
            return decimalFormat.format(count);
        } else if (count < 100000000) {
            return context.getResources().getString(R.string.popularity_ten_thousand, decimalFormat.format(count / 10000f));
        } else {
            return context.getResources().getString(R.string.popularity_hundred_million, decimalFormat.format(count / 100000000f));
        }
    }

    /**
     * Formats the current wall-clock time in the default locale's short time style, which shows
     * hours and minutes without seconds.
     */
    public static String getCurrentTimeString() {
        long time = System.currentTimeMillis();
        Date mydate = new Date(time);
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        return format.format(mydate);
    }

    /**
     * Copies the order id, and the purchase time in milliseconds as a decimal string. The raw
     * receipt JSON and its signature each go through SecurityUtils.encode with that same purchase
     * time as the second argument.
     */
    public static HistoryOrder toHistoryOrder(Purchase p) {
        HistoryOrder order = new HistoryOrder();
        order.orderId = p.getOrderId();
        order.purchaseTime = String.valueOf(p.getPurchaseTime());
        order.encryptedReceipt = SecurityUtils.encode(p.getOriginalJson(), p.getPurchaseTime());
        order.encryptedSignature = SecurityUtils.encode(p.getSignature(), p.getPurchaseTime());
        return order;
    }

    /**
     * Any text that does not parse as a decimal int yields defaultValue: null, empty, "12a", or a
     * number outside the int range.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Sorts the list in place and returns that same list; a null list is returned unchanged. order
     * 0 sorts by ascending index, and any other value sorts descending by swapping the operands.
     * The sort is stable, so episodes with equal indexes keep their relative order.
     */
    public static ArrayList<ComicDetailEpisodesResult.ComicEpisode> sortEpisodesByNumber(ArrayList<ComicDetailEpisodesResult.ComicEpisode> list, final int order) {
        if (list != null) {
            Collections.sort(list, new Comparator<ComicDetailEpisodesResult.ComicEpisode>() {
                @Override
                public int compare(ComicDetailEpisodesResult.ComicEpisode o1, ComicDetailEpisodesResult.ComicEpisode o2) {
                    int i1, i2;
                    if (order == 0) {
                        i1 = o1.index;
                        i2 = o2.index;
                    } else {
                        i1 = o2.index;
                        i2 = o1.index;
                    }
                    // Compares instead of subtracting, so indexes far apart cannot overflow into
                    // the wrong sign.
                    return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
                }
            });
        }
        return list;
    }

    /**
     * Resolves selectableItemBackground from the context's theme. The TypedArray is recycled once
     * the drawable is read, and the drawable stays usable afterwards.
     */
    public static Drawable getSelectableItemBackground(Context context) {
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    /**
     * timestamp is in seconds. The elapsed time is shown in the coarsest unit that fits, with
     * truncating division. For example, 59 seconds is just_now and 7200 seconds is 2 hours. 40
     * days is 1 month, since months count as 30 days, and 400 days is 1 year, since years count as
     * 365 days. A timestamp in the future gives a negative delta, which also reads as just_now.
     */
    public static String formatTimeAgo(Context context, long timestamp) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        // The difference is narrowed to int, which holds spans up to about 68 years.
        int delta = (int) (nowSeconds - timestamp);
        if (delta < 60) {
            return context.getResources().getString(R.string.just_now);
        } else if (delta < 3600) {
            return context.getResources().getString(R.string.minutes_ago, delta / 60);
        } else if (delta < 24 * 3600) {
            return context.getResources().getString(R.string.hours_ago, delta / 3600);
        } else if (delta < 24 * 3600 * 30) {
            return context.getResources().getString(R.string.days_ago, delta / (24 * 3600));
        } else if (delta < 24 * 3600 * 365) {
            return context.getResources().getString(R.string.months_ago, delta / (24 * 3600 * 30));
        } else {
            return context.getResources().getString(R.string.years_ago, delta / (24 * 3600 * 365));
        }
    }

    /**
     * Type 1 gives the read label and type 2 the video label. Any other type gives an empty
     * string.
     */
    public static String getVipLabel(Context context, int type) {
        if (type == 1) {
            return context.getResources().getString(R.string.vip_read);
        } else if (type == 2) {
            return context.getResources().getString(R.string.vip_video);
        } else {
            return "";
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * close.
     */
    public static void hideKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shared by every caller of isFastClick, so a click on one screen counts against the next
     * check on any other.
     */
    private static long lastClickTime;

    /**
     * Returns false and records the time when more than 500 ms have passed since the last accepted
     * click; otherwise returns true. A click that gets true does not move the mark. So after a
     * click accepted at 0 ms, a click at 300 ms gets true and one at 600 ms gets false.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Shows currentTime and its share of totalTime as a percentage, with "%" passed as a separate
     * format argument. The share is capped at 100, so 150 of 100 shows 100. A totalTime of 0 with
     * a positive currentTime gives an infinite ratio, which the cap also turns into 100.
     */
    public static void setPersonVideoLastHistory(Context context, TextView textView, int currentTime, int totalTime) {
        float number = (float) currentTime / (float) totalTime * 100;
        if (number > 100) {
            number = 100;
        }
        textView.setText(context.getResources().getString(R.string.person_video_last_history, currentTime, number, "%"));
    }

    /**
     * Same capped percentage as setPersonVideoLastHistory, formatted with the book progress
     * string.
     */
    public static void setPersonBookLastHistory(Context context, TextView textView, int currentTime, int totalTime) {
        float number = (float) currentTime / (float) totalTime * 100;
        if (number > 100) {
            number = 100;
        }
        textView.setText(context.getResources().getString(R.string.person_book_last_history, currentTime, number, "%"));
    }

    /**
     * Picks the string by videoType: 1 uses the comic strings, 2 and 4 the video strings, and 3
     * the book strings. Within each group, latestIndex 0 selects the plain episode text and any
     * other value the update text. latestIndex only chooses the string, and index is the only
     * format argument. Any other videoType leaves the text unchanged.
     */
    public static void setEpisodeText(Context context, TextView episodeTextView, int index, int latestIndex, int videoType) {
        if (videoType == 1) {
            if (latestIndex == 0) {
                episodeTextView.setText(context.getResources().getString(R.string.comic_episode_text, index));
            } else {
                episodeTextView.setText(context.getResources().getString(R.string.comic_update_episode_text, index));
            }
        } else if (videoType == 2 || videoType == 4) {
            if (latestIndex == 0) {
                episodeTextView.setText(context.getResources().getString(R.string.video_episode_text, index));
            } else {
                episodeTextView.setText(context.getResources().getString(R.string.video_update_episode_text, index));
            }
        } else if (videoType == 3) {
            if (latestIndex == 0) {
                episodeTextView.setText(context.getResources().getString(R.string.book_episode_text, index));
            } else {
                episodeTextView.setText(context.getResources().getString(R.string.book_update_episode_text, index));
            }
        }
    }

    public static void saveDockBarHeight(Context context, int dockBarHeight) {
        PrefsHelper.setDockBarHeight(context, dockBarHeight);
    }

    /**
     * Same capped percentage, formatted with the general progress string.
     */
    public static void setPersonLastHistory(Context context, TextView textView, int currentTime, int totalTime) {
        float number = (float) currentTime / (float) totalTime * 100;
        if (number > 100) {
            number = 100;
        }
        textView.setText(context.getResources().getString(R.string.person_last_history, currentTime, number, "%"));
    }

    /**
     * Same computation and string as setPersonVideoLastHistory.
     */
    public static void setPersonVideoLastHistoryAgain(Context context, TextView textView, int currentTime, int totalTime) {
        float number = (float) currentTime / (float) totalTime * 100;
        if (number > 100) {
            number = 100;
        }
        textView.setText(context.getResources().getString(R.string.person_video_last_history, currentTime, number, "%"));
    }

    /**
     * Splits itemCount items into groups of groupSize and labels each group. orderType 0 counts
     * up: 25 items in groups of 10 give 1~10, 11~20, 21~25. Any other orderType counts down from
     * itemCount: 25~16, 15~6, 5~1. A group holding one item gets that number alone, so 21 items
     * end with 21 going up or 1 going down. Returns null when itemCount is 0 or less, because no
     * group is made.
     */
    public static String[] buildEpisodeRanges(int itemCount, int groupSize, int orderType) {
        // Float division with ceil rounds a partial last group up, so 25 / 10 gives 3.
        final int count = (int) Math.ceil((float) itemCount / (float) groupSize);
        String[] ranges = null;

        if (count > 0) {
            ranges = new String[count];

            for (int i = 0; i < count; ++i) {
                if (orderType == 0) {
                    int start = i * groupSize + 1;
                    int end = start + groupSize - 1;
                    // The last ascending group is cut off at itemCount.
                    if (end > itemCount) {
                        end = itemCount;
                    }
                    if (start == end) {
                        ranges[i] = String.valueOf(start);
                    } else {
                        ranges[i] = start + "~" + end;
                    }
                } else {
                    int start = (itemCount - i * groupSize);
                    int end = start - groupSize + 1;
                    // The last descending group would run below 1, so it stops at 1.
                    if (end < 1) {
                        end = 1;
                    }
                    if (start == end) {
                        ranges[i] = String.valueOf(start);
                    } else {
                        ranges[i] = start + "~" + end;
                    }
                }
            }
        }

        return ranges;
    }

    /**
     * Splits a label from buildEpisodeRanges back into its bounds: "1~10" gives two parts, a
     * single-number label gives one, and null gives null.
     */
    public static String[] splitRange(String range) {
        if (range != null) {
            return range.split("~");
        }
        return null;
    }

    /**
     * Plain start with the same slide transition, set after startActivity so that it applies to
     * this start.
     */
    public static void startActivityWithTransition(Activity a, Class<?> clazz) {
        Intent intent = new Intent();
        intent.setClass(a, clazz);
        a.startActivity(intent);
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Same as startActivityWithLoginFrom without the login_from extra; the result comes back with
     * request code 1000.
     */
    public static void startActivityForResultWithTransition(Activity a, Class<?> clazz) {
        Intent intent = new Intent();
        intent.setClass(a, clazz);
        a.startActivityForResult(intent, 1000);
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
