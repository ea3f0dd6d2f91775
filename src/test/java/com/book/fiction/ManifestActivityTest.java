package com.book.fiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build: an activity declared in the manifest starts under Robolectric with its layout from res/. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivityTest {

    @Test
    public void declaredActivityStartsWithItsLayout() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), "d.g.ui.BaseTitleActivity"), 0);
        Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(cls).setup().get();

        assertNotNull(activity.findViewById(R.id.title_base));
        assertEquals("com.book.fiction", activity.getPackageName());
    }
}
