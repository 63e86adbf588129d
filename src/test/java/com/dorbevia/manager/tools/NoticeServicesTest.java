/*
 * Runs the VersionCheck and Push services the way SplashActivity's alarms would, against the local
 * BackendServer, and checks the notifications they post. A listener on the app's Volley request
 * queue counts finished requests; runScheduled notes the count, runs the service built from the
 * alarm's saved Intent, then waits until the count rises so the server's answer has been handled.
 * Each test runs a service twice and expects the second run to post nothing.
 */
package com.dorbevia.manager.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MapListActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.SplashActivity;
import com.dorbevia.manager.TestSupport;
import com.dorbevia.manager.stubs.backend.BackendServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The repeating VersionCheck and Push services that SplashActivity schedules. */
@RunWith(RobolectricTestRunner.class)
public class NoticeServicesTest {
    /**
     * Compared before and after a service run to tell when its request has finished.
     */
    private final AtomicInteger answered = new AtomicInteger();
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Counts every finished request on the queue, including ones sent by SplashActivity, so
        // the wait only proves that some request ended after the service started.
        G.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered.incrementAndGet());
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        // Building SplashActivity schedules the alarms that runScheduled searches.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** Runs the service the splash screen's alarm would start and waits for the server's answer. */
    private <T extends android.app.IntentService> void runScheduled(Class<T> service) {
        AlarmManager alarms = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm is matched to its service by the component class name in the Intent its
            // PendingIntent saved.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(service.getName())) {
                int before = answered.get();
                // create then handleIntent runs the service's intent handling directly on the test
                // thread with the alarm's Intent.
                Robolectric.buildIntentService(service, intent).create().handleIntent();
                TestSupport.waitFor(() -> answered.get() > before);
                return;
            }
        }
        // Reached only when SplashActivity scheduled no alarm for that service.
        throw new AssertionError("no alarm for " + service.getName());
    }

    private String onlyTitle() {
        assertEquals(1, notifications.getAllNotifications().size());
        return notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void versionCheckNotifiesANewVersionOnceAndTheListShowsTheUpdateEntry() {
        runScheduled(VersionCheck.class);
        assertEquals("Update available", onlyTitle());
        assertEquals(2, G.getPreferences().getInt("lastCheckVersion", 0));

        MapListActivity list = Robolectric.buildActivity(MapListActivity.class).setup().get();
        // A freshly built list screen shows the update entry once the check has found a new
        // version.
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtUpdate).getVisibility());

        // cancelAll empties the shadow's list, so the count after the second run reflects only
        // that run.
        manager.cancelAll();
        runScheduled(VersionCheck.class);
        // The server answers the same notice again, so zero means the service itself skipped the
        // repeat.
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void pushNotifiesANewMessageOnce() {
        runScheduled(Push.class);
        assertEquals("News from the team", onlyTitle());

        manager.cancelAll();
        runScheduled(Push.class);
        assertEquals(0, notifications.getAllNotifications().size());
    }
}
