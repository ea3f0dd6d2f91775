package app.player.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery while the player is open: registered when made, unregistered by the
 * player's onDestroy.
 */
public class BatteryMonitor {

    private final Context context;
    private int level = -1;
    private boolean charging;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            level = raw < 0 || scale <= 0 ? -1 : raw * 100 / scale;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
    };

    public BatteryMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registered = true;
    }

    /**
     * Safe to call more than once.
     */
    public void unregisterReceiver() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }
}
