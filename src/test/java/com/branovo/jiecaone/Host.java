/*
 * Holds static state that outlives each test's application: controllers of the services and
 * activities the helpers created, reset by device along with the app's own singletons. AppTest
 * calls startServer and then device before each test. Tests then drive the app by starting
 * activities with start or startNext, running queued main-thread work with idle or waitFor, and
 * running requested services with runStartedServices. The nested shadows take effect only through
 * the Config annotation on AppTest, which registers them.
 */
package com.branovo.jiecaone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.branovo.jiecaone.utils.AccessTokenKeeper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/**
 * What Android would do for the app and Robolectric does not: a connected network, a mounted SD
 * card, granted install-time permissions, the shadows that let HomeActivity's
 * LocalActivityManager run, receivers given their activity, creating the activities the app starts
 * and destroying those it finishes, and the stub server reached through the JVM's proxy setting.
 * Tests and the start share it.
 */
public final class Host {

    private Host() {
    }

    /** LocalActivityManager asks this before it starts a child activity. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class ShadowSandboxAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Treating no intent as a sandbox intent lets LocalActivityManager start every child
            // the normal way.
            return false;
        }
    }

    /** Children of an ActivityGroup see their real parent. */
    @Implements(Activity.class)
    public static class ShadowChildActivity extends ShadowActivity {
        @RealObject
        private Activity real;

        @Override
        @Implementation
        protected Activity getParent() {
            // Answers with the Activity's own mParent field rather than the shadow's default, so a
            // child started through an ActivityGroup gets its group.
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    /** A receiver registered on an activity gets that activity as its context, as on Android. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowOuterContext extends ShadowContextImpl {
        @RealObject
        private Context real;

        @Override
        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            // The instrumentation's shadow does the registration, given flags 0 and the outer
            // context, so the stored wrapper records the activity instead of the ContextImpl.
            Object instrumentation = Shadow.extract(
                    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
            return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                    ClassParameter.from(BroadcastReceiver.class, receiver), ClassParameter.from(IntentFilter.class, filter),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Context.class, outer));
        }

        @Override
        @Implementation
        protected void sendBroadcast(final Intent intent) {
            // Delivery is posted to the main looper, so onReceive runs at the next idle rather
            // than inside sendBroadcast.
            android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
            for (final ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                // Receivers are matched on the action alone, and each gets the context recorded
                // when it registered.
                if (w.getIntentFilter().matchAction(intent.getAction())) {
                    main.post(() -> w.getBroadcastReceiver().onReceive(w.getContext(), intent));
                }
            }
        }
    }

    /** An update for a provider reaches every widget of that provider, as on Android. */
    @Implements(AppWidgetManager.class)
    public static class ShadowProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Resolves the provider to its widget ids and applies the views to each through the
            // per-id overload.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Keyed by service class; at most one controller per class, dropped when the service is
     * stopped.
     */
    private static final java.util.Map<Class<?>, ServiceController<? extends Service>> services =
            new java.util.HashMap<Class<?>, ServiceController<? extends Service>>();

    /** Runs each service start the app asked for, keeping one instance of each service as Android does. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the start queue: the first start of a class creates it, and every start calls
        // onStartCommand with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        Intent stopped;
        // Stops run after all starts of this call, so a service started and stopped in one batch
        // is created, started and destroyed; a stop for a service never started here is ignored.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(
                    Class.forName(stopped.getComponent().getClassName()));
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public static Service service(Class<? extends Service> cls) {
        // Null when the service was never started here or has been stopped.
        return services.containsKey(cls) ? services.get(cls).get() : null;
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0, "stubs/data.json");
        server.start();
        // The standard JVM HTTP proxy properties point at the stub's port, read after start so it
        // is the port in use.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** A new process for each test: the app's singletons start empty, as they would. */
    public static void device() {
        // These static collections outlive each test's application, so they are emptied first.
        services.clear();
        started.clear();
        // Nulls each class's static instance field by name, so no object built against an earlier
        // test's application is left there; a renamed field makes ReflectionHelpers throw.
        ReflectionHelpers.setStaticField(com.branovo.jiecaone.data.JCDBOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.branovo.jiecaone.data.JiecaoInfoDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.branovo.jiecaone.data.FriendsListDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.branovo.jiecaone.utils.PreferencesManagerUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(com.branovo.jiecaone.control.image.ImageLoader.class, "instance", null);
        // The update agent's static autoPopup and listener fields are put back to true and null
        // for each test.
        ReflectionHelpers.setStaticField(com.umeng.update.UmengUpdateAgent.class, "autoPopup", true);
        ReflectionHelpers.setStaticField(com.umeng.update.UmengUpdateAgent.class, "listener", null);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network to anything that asks ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the uid property is cleared; testAccount sets all three again.
        System.clearProperty("weibo.test.uid");
    }

    /** The stand-in's sign-in answers with the stub server's test account. */
    public static void testAccount(StubServer server) throws Exception {
        // Copies the stub account's uid, token and screen name into system properties, where code
        // running in the same JVM can read them.
        System.setProperty("weibo.test.uid", server.account.getString("uid"));
        System.setProperty("weibo.test.token", server.account.getString("token"));
        System.setProperty("weibo.test.name", server.account.getString("screen_name"));
    }

    /** Signed in already, as after an earlier sign-in. */
    public static void signedIn(StubServer server) throws Exception {
        testAccount(server);
        com.branovo.jiecaone.utils.UserInfo user = new com.branovo.jiecaone.utils.UserInfo();
        user.setUid(server.account.getString("uid"));
        user.setUserName(server.account.getString("screen_name"));
        Context app = RuntimeEnvironment.getApplication();
        // Keeps the same token and user the stub account holds, so the app finds a signed-in
        // session at start without a sign-in step.
        AccessTokenKeeper.keepAccessToken(app,
                new com.weibo.sdk.android.Oauth2AccessToken(server.account.getString("token"), "604800"));
        AccessTokenKeeper.keepUserInfo(app, user);
    }

    /**
     * Controllers of activities created through start, kept so idle can destroy the ones that
     * finished.
     */
    private static final List<ActivityController<? extends Activity>> started =
            new ArrayList<ActivityController<? extends Activity>>();

    /** The next activity the app started, created as Android would; null when none. */
    public static Activity startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent is taken off the queue even when null is returned, so an intent without a
        // component is dropped.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, post-create and resume and makes it
            // visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A class named in the intent but missing from the classpath fails the test.
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main thread has queued, then destroys the started activities the app finished, as Android does. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy because finished controllers are removed from started inside the
        // loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(started)) {
            if (controller.get().isFinishing()) {
                started.remove(controller);
                // Pause, stop, destroy in lifecycle order, so the activity's teardown callbacks
                // all run.
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds, as the app's background work finishes. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails after 15 seconds; the condition is checked before each idle, and a 20 ms sleep
        // gives background threads time to post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the work that satisfied the condition queued, and destroys
        // activities it finished.
        idle();
    }

    /** The text of every shown TextView under the view, in tree order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, matching what the user sees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screens/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured exactly at the display size and laid out at the origin so the decor view has a
        // full-screen size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory is relative to the working directory and created if missing.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
