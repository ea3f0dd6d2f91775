package app.selection;

public class ClickThrottle {
    private static final long IGNORE_DELAY = 500;

    private static long lastClickTime = 0;

    /**
     * Check if this click follows the last recorded click too quickly.
     * @return True if the last recorded click was less than IGNORE_DELAY milliseconds ago.
     */
    public static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastClickTime;
        if (0 < delta && delta < IGNORE_DELAY) {
            return true;
        }

        lastClickTime = currentTime;
        return false;
    }
}
