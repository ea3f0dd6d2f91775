/*
 * Two static hooks whose empty bodies make every call a no-op.
 */
package app.theme;

import android.app.Activity;
import android.app.Application;

public class WindowHelper {
	public static void initActivity(Activity activity) {
	}

	public static void initApplication(Application app) {
	}
}
