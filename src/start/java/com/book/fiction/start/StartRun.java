package com.book.fiction.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.context.SdkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Hosts the app for {@link Start}: one run, the steps of the command line in order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {StartRun.Binding.class, StartRun.Session.class, StartRun.Controller.class})
public class StartRun {
    private static StartRun running;
    /** The media controllers that the app made, which a phone's system tells of their session's changes. */
    private static final List<MediaController> controllers = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Set<SurfaceView> surfaced = new HashSet<>();
    /** The services that run, by class, as the system keeps one instance of each. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The bindings, which Robolectric lists with the services started. */
    private final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());
    private int startId;
    private Application app;
    /** What the steps have shown so far: toasts, notifications posted, media players made. */
    private int toastsSeen;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        running = this;
        // a view animation's frames come at the looper clock's pace, as on a phone: unpaused, Robolectric runs them at
        // once and moves the clock ahead by the animation's length
        ShadowChoreographer.setPaused(true);
        // the native graphics look their JNI classes up on first use, which can fail on a background thread: done here
        // on the main thread first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // a phone creates the manifest's content providers as the process starts (FacebookInitProvider sets up the
        // Facebook SDK there); Robolectric makes one only when it is first queried
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        // a phone has an ANDROID_ID, a mounted card with room to spare, and Wi-Fi with mobile data switched on;
        // Robolectric has none of these
        if (SdkConfig.androidId == null) SdkConfig.androidId = "start-device";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null),
                Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, 1000000, 900000, 900000);
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        // ...and hands the app's receivers the sticky connectivity broadcast as they register
        network(true);
        // the system's HTTP stack gives every request a User-Agent from http.agent, which only a phone sets
        if (System.getProperty("http.agent") == null) System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the media a player is given can be played: a minute long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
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
        settle(1500);
        print();
        for (; i < args.length; i++) {
            String step = args[i];
            switch (step) {
                case "--tap-text": {
                    View v = byText(top().getWindow().getDecorView(), args[++i]);
                    while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                    if (v == null) throw new IllegalArgumentException("no clickable view shows " + args[i]);
                    v.performClick();
                    break;
                }
                case "--tap": {
                    String id = args[++i];
                    View v = find(id);
                    if (v == null) throw new IllegalArgumentException("no view with id " + id);
                    // a touch on a view that takes no clicks goes to the nearest parent that does
                    View target = v;
                    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                    (target.isClickable() ? target : v).performClick();
                    break;
                }
                case "--type": {
                    // ID=TEXT types into the first text field with that id, ID#N=TEXT into the Nth
                    String[] kv = args[++i].split("=", 2);
                    String[] idN = kv[0].split("#", 2);
                    List<EditText> fields = new ArrayList<>();
                    editTexts(root(), idN[0], fields);
                    if (fields.isEmpty()) editTexts(top().getWindow().getDecorView(), idN[0], fields);
                    int n = idN.length > 1 ? Integer.parseInt(idN[1]) : 1;
                    if (fields.size() < n) throw new IllegalArgumentException("no text field with id " + kv[0]);
                    fields.get(n - 1).setText(kv.length > 1 ? kv[1] : "");
                    break;
                }
                case "--back": {
                    // as on a phone, the back key goes down and up through dispatchKeyEvent (of a dialog that shows)
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    boolean toDialog = dialog != null && dialog.isShowing();
                    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                        if (toDialog) dialog.dispatchKeyEvent(key); else top().dispatchKeyEvent(key);
                    }
                    break;
                }
                case "--touch": {
                    // a touch at X,Y (pixels) of the top activity's window: down, then up
                    String[] xy = args[++i].split(",");
                    long down = SystemClock.uptimeMillis();
                    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                                Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
                        top().dispatchTouchEvent(event);
                        event.recycle();
                    }
                    break;
                }
                case "--network":
                    network("on".equals(args[++i]));
                    break;
                case "--broadcast":
                    app.sendBroadcast(new Intent(args[++i]));
                    break;
                case "--push": {
                    // one data message to the manifest's messaging service, on a thread of its own as Firebase does
                    RemoteMessage.Builder message = new RemoteMessage.Builder("start@fcm.googleapis.com");
                    for (String pair : args[++i].split(",")) {
                        String[] kv = pair.split("=", 2);
                        message.addData(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    ResolveInfo info = app.getPackageManager().resolveService(
                            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
                    FirebaseMessagingService service = (FirebaseMessagingService) service(info.serviceInfo.name, null).get();
                    Thread thread = new Thread(() -> service.onMessageReceived(message.build()));
                    thread.start();
                    thread.join();
                    break;
                }
                case "--notification": {
                    // a tap on the posted notification whose title or text holds TEXT sends its content intent
                    String text = args[++i];
                    Notification tapped = null;
                    for (Notification n : notifications()) {
                        if ((title(n) + " | " + text(n)).contains(text)) tapped = n;
                    }
                    if (tapped == null) throw new IllegalArgumentException("no notification shows " + text);
                    tapped.contentIntent.send();
                    break;
                }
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
        // the screen below goes to the background, as on a phone
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(controller);
        controller.setup();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private long nextFrame;

    /** Lets the main looper and the app's background work run for about ms milliseconds, following new screens. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // the looper's clock goes no faster than the real one, which the app's network answers take
            long step = System.currentTimeMillis() + 50;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            if (step >= nextFrame && !stack.isEmpty()) {
                // as a phone's display, the screen is drawn now and then, so what fades in from its first frame has faded in by the next shot
                nextFrame = step + 200;
                draw(root());
            }
            Thread.sleep(Math.max(1, step - System.currentTimeMillis()));
        } while (System.currentTimeMillis() < end);
        follow();
    }

    /** Starts what the top activity started, and drops finished activities. */
    private void follow() throws ClassNotFoundException {
        if (!stack.isEmpty()) surfaces(top().getWindow().getDecorView());
        runServices();
        while (!stack.isEmpty()) {
            Activity top = top();
            ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null && app.getPackageManager().resolveActivity(next, 0) == null) {
                    if (forResult != null && forResult.requestCode >= 0) {
                        // no installed app answers it: as on a phone, the caller gets it back cancelled, with no data
                        shadowOf(top).callOnActivityResult(forResult.requestCode, Activity.RESULT_CANCELED, null);
                    } else {
                        // as on a phone, a link that no activity of the app claims goes to another app
                        System.out.println("   (no activity of the app handles " + (next.getData() != null ? next.getDataString() : next) + ": it leaves the app)");
                    }
                    continue;
                }
                open(next);
                if (forResult != null && forResult.requestCode >= 0) requestCodes.put(top(), forResult.requestCode);
                continue;
            }
            if (top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause().stop().destroy();
                if (stack.isEmpty()) return;
                // as on a phone, the caller gets the result of what it started for one before it resumes
                Integer requestCode = requestCodes.remove(top);
                if (requestCode != null) {
                    shadowOf(top()).callOnActivityResult(requestCode, shadowOf(top).getResultCode(),
                            shadowOf(top).getResultIntent());
                }
                stack.get(stack.size() - 1).restart().resume();
                continue;
            }
            return;
        }
    }

    /** Hands each service command the app sent to its service, creating it first, and ends stopped services. */
    private void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bound.remove(intent)) continue;
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    System.out.println("   (no service handles " + intent + ")");
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            service(component.getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null) stopService(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        }
    }

    /** The running service of that class, created first if it runs not yet. */
    private ServiceController<? extends Service> service(String name, Intent intent) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * As on a phone, binding a service of the app creates it (the one instance of its class) and hands the binding its
     * binder; Robolectric hands a binding no binder.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ResolveInfo info = running.app.getPackageManager().resolveService(intent, 0);
            if (info != null && running.app.getPackageName().equals(info.serviceInfo.packageName)) {
                try {
                    shadowOf(running.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                            new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name),
                            running.service(info.serviceInfo.name, intent).get().onBind(intent));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.bound.add(intent);
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * A media session as a phone's system keeps it; Robolectric gives a session binders that do nothing. A command of
     * its controllers, X(package, args...), goes to the session's callback as onX(package, pid, uid, args...), and the
     * extras and metadata it sets reach its controllers and their callbacks (its playback state reaches a compat
     * controller through the session's own binder).
     */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle info) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, info));
            Object callback = ReflectionHelpers.getField(session, "mCbStub");
            // the extras and metadata last set, which the system gives a controller that asks
            Map<String, Object> last = new ConcurrentHashMap<>();
            ISessionController given = ReflectionHelpers.getField(session.getSessionToken(), "mBinder");
            ISessionController commands = (ISessionController) Proxy.newProxyInstance(StartRun.class.getClassLoader(),
                    new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                for (Method on : callback.getClass().getMethods()) {
                    if (on.getName().equalsIgnoreCase("on" + method.getName()) && on.getParameterCount() == args.length + 2) {
                        List<Object> passed = new ArrayList<>(Arrays.asList(args));
                        passed.addAll(1, Arrays.asList(Process.myPid(), Process.myUid()));
                        return on.invoke(callback, passed.toArray());
                    }
                }
                return method.getName().startsWith("get") && last.containsKey(method.getName().substring(3))
                        ? last.get(method.getName().substring(3)) : method.invoke(given, args);
            });
            ReflectionHelpers.setField(session.getSessionToken(), "mBinder", commands);
            ISession binder = ReflectionHelpers.getField(session, "mBinder");
            ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(StartRun.class.getClassLoader(),
                    new Class<?>[] {ISession.class}, (proxy, method, args) -> {
                boolean extras = "setExtras".equals(method.getName());
                if (extras || "setMetadata".equals(method.getName())) {
                    if (args[0] != null) last.put(method.getName().substring(3), args[0]); else last.remove(method.getName().substring(3));
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (MediaController c : controllers) {
                            if (ReflectionHelpers.getField(c, "mSessionBinder") != commands) continue;
                            ShadowMediaController shadow = Shadow.extract(c);
                            if (extras) shadow.setExtras((Bundle) args[0]); else shadow.setMetadata((MediaMetadata) args[0]);
                            for (MediaController.Callback cb : shadow.getCallbacks()) {
                                if (extras) cb.onExtrasChanged((Bundle) args[0]); else cb.onMetadataChanged((MediaMetadata) args[0]);
                            }
                        }
                    });
                }
                return method.invoke(binder, args);
            }));
        }
    }

    /** Keeps the media controllers that the app makes, for their session to reach; each starts with the session's extras and metadata. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(controller);
            ISessionController binder = ReflectionHelpers.getField(controller, "mSessionBinder");
            try {
                setExtras(binder.getExtras());
                setMetadata(binder.getMetadata());
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets the connectivity that the app sees, Wi-Fi or none, and tells its receivers. */
    private void network(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    /** A phone gives an attached SurfaceView its surface; Robolectric leaves the callbacks to the caller. */
    private void surfaces(View v) {
        if (v instanceof SurfaceView && v.isAttachedToWindow() && surfaced.add((SurfaceView) v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, v.getWidth(), v.getHeight());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void editTexts(View v, String idName, List<EditText> found) {
        if (v instanceof EditText && v.getId() != View.NO_ID && idName.equals(idName(v))) found.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), idName, found);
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
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            if (text == null && toast.getView() != null) text = firstText(toast.getView());
            System.out.println("   (toast) " + text);
        }
        for (Notification n : notifications()) {
            if (notified.add(n)) System.out.println("   (notification) " + title(n) + " | " + text(n));
        }
        for (MediaPlayer player : new ArrayList<>(players)) {
            ShadowMediaPlayer shadow = shadowOf(player);
            Object source = shadow.getDataSource() == null ? "" : ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
            System.out.println("   (media) " + shadow.getState() + " " + source);
            if (shadow.getState() == ShadowMediaPlayer.State.END) players.remove(player);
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

    /** The text of the first text view in a toast's own view. */
    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = firstText(((ViewGroup) v).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification n) {
        // a notification of a big style may set only the expanded title and text
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        return String.valueOf(title != null ? title : n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (text == null) text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        return String.valueOf(text != null ? text : n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    private static Bitmap draw(View root) {
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // as a display's draw, this one carries the current drawing time, from which the view animations it starts count
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(canvas);
        return bitmap;
    }

    private void shot(String file) throws Exception {
        Bitmap bitmap = draw(root());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (screen saved to " + file + ")");
    }
}
