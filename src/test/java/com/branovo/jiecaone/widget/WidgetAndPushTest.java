/*
 * Exercises the home-screen widget through the views the widget host renders and through
 * JcWidgetService intents, and the hourly push check through the alarm the splash schedules.
 * Widget tests first call place(), which creates a widget, runs the started service and waits for
 * the first post and three pictures. click() then presses a view in the rendered widget and runs
 * the services that press started, because the widget's buttons act through service intents. Push
 * tests move the JVM's default time zone to set the local hour. tearDown restores the zone so
 * later tests keep the real one.
 */
package com.branovo.jiecaone.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovo.jiecaone.AppTest;
import com.branovo.jiecaone.Host;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.HomeActivity;
import com.branovo.jiecaone.activity.SplashScreen;
import com.branovo.jiecaone.service.PushService;
import com.branovo.jiecaone.utils.PreferencesManagerUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget and the push check, run as the widget host, the alarm and the system would. */
public class WidgetAndPushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the widget made by place(); widget() and every helper below read that widget, so
     * place() must run first.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        // A fresh shadow per test, over the app's AppWidgetManager.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        // localHour changes the JVM-wide default zone, so it is put back after every test.
        TimeZone.setDefault(zone);
    }

    private View widget() {
        // Returns the view the host rendered last for the widget, so each call sees the state
        // after the latest update.
        return widgets.getViewFor(id);
    }

    private String text() {
        return ((TextView) widget().findViewById(R.id.tv_text)).getText().toString();
    }

    private void click(int view) throws Exception {
        widget().findViewById(view).performClick();
        Host.runStartedServices();
    }

    private String content(String post) throws Exception {
        // Reads the content field of the server's post with that id, for comparison with the
        // widget's text.
        return server.post(post).getString("content");
    }

    /** Places the widget and waits for its first page and the page's pictures. */
    private void place() throws Exception {
        // Creating the widget triggers its update, which starts JcWidgetService; running the
        // started services is what makes it fetch.
        id = widgets.createWidget(JCWidget.class, R.layout.jcwidget);
        Host.runStartedServices();
        // Post 50 is the one the widget must show first.
        Host.waitFor(() -> text().equals(server.post("50").getString("content")));
        // bitmaps is a private field of the running service, read by reflection; three entries are
        // expected once the first page's pictures are cached.
        final Map<?, ?> bitmaps = ReflectionHelpers.getField(Host.service(JCWidget.JcWidgetService.class), "bitmaps");
        Host.waitFor(() -> bitmaps.size() == 3);
        // The sleep and idle let the last image loads post their widget updates before the test
        // asserts.
        Thread.sleep(200);
        Host.idle();
    }

    @Test
    public void updateLoadsFivePostsAndTheirPictures() throws Exception {
        place();
        // The widget asks for five posts per page.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("statuses/list") && r.contains("perpage=5")));
        assertEquals(View.GONE, widget().findViewById(R.id.rl_progress).getVisibility());
        // Two presses of down move from post 50 to 48.
        click(R.id.bt_down);
        click(R.id.bt_down);
        assertEquals(content("48"), text());
        // The picture is polled until it shows as a bitmap scaled to 142 dp wide, converted with
        // the app's dp2px.
        Host.waitFor(() -> widget().findViewById(R.id.iv_pic) != null
                && ((ImageView) widget().findViewById(R.id.iv_pic)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) widget().findViewById(R.id.iv_pic)).getDrawable()).getBitmap()
                        .getWidth() == (int) com.branovo.jiecaone.utils.Util.dp2px(142, app));
        Map<?, ?> bitmaps = ReflectionHelpers.getField(Host.service(JCWidget.JcWidgetService.class), "bitmaps");
        // Post 47's gif_cover value is a key in the cache, so covers are cached under that value.
        assertTrue(bitmaps.containsKey(server.post("47").getString("gif_cover")));
    }

    @Test
    public void nextAndPrevWrapAndLoadWhenEmpty() throws Exception {
        // The next action sent before any widget exists must itself trigger a load, one five-post
        // request, since the service has no posts to step through.
        app.startService(new Intent(app, JCWidget.JcWidgetService.class).setAction("com.goodnews.jiecaone.action.next"));
        Host.runStartedServices();
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("perpage=5")).count() == 1);
        place();

        // Up from the first post wraps to the last of the five, 46; down from 46 wraps back to 50.
        click(R.id.bt_up);
        assertEquals(content("46"), text());
        click(R.id.bt_down);
        assertEquals(content("50"), text());
        // Four downs from 50 reach 46 (49, 48, 47, 46), and one more wraps to 50.
        for (int i = 0; i < 4; i++) {
            click(R.id.bt_down);
        }
        assertEquals(content("46"), text());
        click(R.id.bt_down);
        assertEquals(content("50"), text());

        // Calls onStartCommand with a null intent, as a redelivered restart may; the service must
        // not fail on it.
        Host.service(JCWidget.JcWidgetService.class).onStartCommand(null, Service.START_FLAG_REDELIVERY, 9);
        // With the server's posts cleared, the refresh returns an empty page, and each later down
        // or up must request a page again, which gives the counts 4 and 5.
        server.posts.clear();
        click(R.id.bt_fresh);
        Host.waitFor(() -> widget().findViewById(R.id.rl_progress).getVisibility() == View.GONE);
        click(R.id.bt_down);
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("perpage=5")).count() == 4);
        click(R.id.bt_up);
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("perpage=5")).count() == 5);
    }

    @Test
    public void refreshReloadFailureLoginAndTheRefreshButtonsTarget() throws Exception {
        place();
        // Tapping the widget body opens HomeActivity with the login action.
        widget().findViewById(R.id.rl_widget_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.goodnews.jiecaone.action.login", open.getAction());

        // setdisablefresh makes the refresh button open the login screen; setfresh restores it, so
        // the button starts the initloading service action and no activity.
        app.startService(new Intent(app, JCWidget.JcWidgetService.class)
                .setAction("com.goodnews.jiecaone.action.setdisablefresh"));
        Host.runStartedServices();
        widget().findViewById(R.id.bt_fresh).performClick();
        assertEquals("com.goodnews.jiecaone.action.login", shadowOf(app).getNextStartedActivity().getAction());
        app.startService(new Intent(app, JCWidget.JcWidgetService.class)
                .setAction("com.goodnews.jiecaone.action.setfresh"));
        Host.runStartedServices();
        widget().findViewById(R.id.bt_fresh).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("com.goodnews.jiecaone.action.initloading", shadowOf(app).peekNextStartedService().getAction());
        shadowOf(app).clearStartedServices();

        long before = server.requests.stream().filter(r -> r.contains("perpage=5")).count();
        click(R.id.bt_fresh);
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("perpage=5")).count() == before + 1);

        // With the server stopped, the refresh fails: the reload view becomes visible and the
        // network-error toast appears.
        server.stop();
        click(R.id.bt_fresh);
        Host.waitFor(() -> widget().findViewById(R.id.reload).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstWidgetStartsTheServiceAndTheLastStopsIt() throws Exception {
        place();
        Service service = Host.service(JCWidget.JcWidgetService.class);
        Map<?, ?> bitmaps = ReflectionHelpers.getField(service, "bitmaps");
        // The host calls onDisabled when the last widget is removed; it must stop the service, and
        // the service empties its bitmap cache, so the map read earlier ends up empty.
        new JCWidget().onDisabled(app);
        Host.runStartedServices();
        assertNull(Host.service(JCWidget.JcWidgetService.class));
        assertEquals(0, bitmaps.size());
    }

    /** The device's zone set so that its clock now shows the given hour. */
    private static void localHour(int hour) {
        // Takes the first region zone (its id has a slash) whose current hour matches and whose
        // raw offset is whole hours, so the zone chosen depends on when the test runs; it fails
        // with an AssertionError when none fits.
        for (String zoneId : TimeZone.getAvailableIDs()) {
            TimeZone tz = TimeZone.getTimeZone(zoneId);
            if (zoneId.contains("/") && Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY) == hour
                    && tz.getRawOffset() % 3600000 == 0) {
                TimeZone.setDefault(tz);
                return;
            }
        }
        throw new AssertionError("no zone at hour " + hour);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushShowsANewMessageOnceWithinTheDay() throws Exception {
        // Noon local time puts the check inside the hours push runs in;
        // pushStopsOutsideTheDayAndOnFailure shows 3 o'clock is outside.
        localHour(12);
        Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The splash schedules an hourly alarm, and sending its PendingIntent directly does what
        // the alarm firing would.
        alarm.operation.send();
        Host.runStartedServices();
        Host.waitFor(() -> shadowOf(notifications()).size() == 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("今晚有新节操，快来看看吧！", shadowOf(n).getContentText().toString());
        assertEquals(SplashScreen.class.getName(),
                shadowOf(shadowOf(n.contentIntent).getSavedIntent()).getIntentClass().getName());
        // The shown message is also saved in preferences; the second check below asks the server
        // again and must show no notification for the same message.
        assertEquals("今晚有新节操，快来看看吧！", PreferencesManagerUtil.getInstance(app).getPushmessage());

        notifications().cancelAll();
        long asked = server.requests.stream().filter(r -> r.contains("pushmessage/list")).count();
        app.startService(new Intent(app, PushService.class));
        Host.runStartedServices();
        Host.waitFor(() -> server.requests.stream().filter(r -> r.contains("pushmessage/list")).count() == asked + 1);
        // The sleep and idle let a late notification post before asserting that none appeared.
        Thread.sleep(200);
        Host.idle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void pushStopsOutsideTheDayAndOnFailure() throws Exception {
        localHour(3);
        app.startService(new Intent(app, PushService.class));
        Host.runStartedServices();
        // At 3 o'clock the service stops itself without asking the server.
        assertTrue(shadowOf(Host.service(PushService.class)).isStoppedBySelf());
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("pushmessage")));

        Host.device();
        localHour(10);
        // At 10 o'clock the check runs, but with the server stopped the service still stops itself
        // and posts no notification.
        server.stop();
        app.startService(new Intent(app, PushService.class));
        Host.runStartedServices();
        Host.waitFor(() -> shadowOf(Host.service(PushService.class)).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications()).size());
    }
}
