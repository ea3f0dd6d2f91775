package com.book.fiction.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.context.SdkConfig;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Hosts the app for {@link Start}: one run, the steps of the command line in order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric hands a bound service no binder: the media browser of the dock is told the player can't be
        // bound, as a phone would when the service is missing, instead of crashing on a null binder
        shadowOf(app).declareActionUnbindable("android.media.browse.MediaBrowserService");
        // a phone creates the manifest's content providers as the process starts (FacebookInitProvider sets up the
        // Facebook SDK there); Robolectric makes one only when it is first queried
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        // a phone has an ANDROID_ID and mobile data switched on; Robolectric has neither
        if (SdkConfig.androidId == null) SdkConfig.androidId = "start-device";
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        String joined = System.getProperty(Start.ARGS, "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0001", -1);
        Intent launch = null;
        int i = 0;
        for (; i < args.length; i++) {
            if ("--activity".equals(args[i])) {
                launch = new Intent(Intent.ACTION_MAIN).setClassName(app, args[++i]);
            } else if ("--uri".equals(args[i])) {
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse(args[++i]));
            } else if ("--extra".equals(args[i])) {
                if (launch == null) launch = launcherIntent();
                putExtra(launch, args[++i]);
            } else {
                break;
            }
        }
        if (launch == null) launch = launcherIntent();
        open(launch);
        settle(500);
        print();
        for (; i < args.length; i++) {
            String step = args[i];
            switch (step) {
                case "--tap": {
                    String id = args[++i];
                    View v = find(id);
                    if (v == null) throw new IllegalArgumentException("no view with id " + id);
                    v.performClick();
                    break;
                }
                case "--type": {
                    String[] kv = args[++i].split("=", 2);
                    View v = find(kv[0]);
                    if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field with id " + kv[0]);
                    ((EditText) v).setText(kv.length > 1 ? kv[1] : "");
                    break;
                }
                case "--back":
                    top().onBackPressed();
                    break;
                case "--wait":
                    settle(Long.parseLong(args[++i]));
                    break;
                case "--shot":
                    shot(args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            settle(300);
            print();
        }
    }

    private Intent launcherIntent() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("the manifest has no launcher activity");
        return intent;
    }

    private static void putExtra(Intent intent, String nameValue) {
        String[] kv = nameValue.split("=", 2);
        String value = kv.length > 1 ? kv[1] : "";
        if (value.matches("-?\\d{1,9}")) {
            intent.putExtra(kv[0], Integer.parseInt(value));
        } else if ("true".equals(value) || "false".equals(value)) {
            intent.putExtra(kv[0], Boolean.parseBoolean(value));
        } else {
            intent.putExtra(kv[0], value);
        }
    }

    /** Starts the activity that the intent names or resolves to, on top of the stack. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalArgumentException("no activity handles " + intent);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the main looper and the app's background work run for about ms milliseconds, following new screens. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        follow();
    }

    /** Starts what the top activity started, and drops finished activities. */
    private void follow() throws ClassNotFoundException {
        while (!stack.isEmpty()) {
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                continue;
            }
            if (top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause().stop().destroy();
                if (stack.isEmpty()) return;
                stack.get(stack.size() - 1).resume();
                continue;
            }
            return;
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) return null;
        View v = root().findViewById(id);
        return v != null ? v : top().getWindow().getDecorView().findViewById(id);
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== (no activity)");
            return;
        }
        System.out.println("== " + top().getClass().getName());
        texts(top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("   (dialog)");
            texts(dialog.getWindow().getDecorView());
        }
        System.out.flush();
    }

    private void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("   [" + idName(view) + "] " + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    private void shot(String file) throws Exception {
        View root = root();
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (screen saved to " + file + ")");
    }
}
