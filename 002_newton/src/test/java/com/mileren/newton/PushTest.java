/*
 * Drives the push path end to end under Robolectric. A broadcast reaches GcmBroadcastReceiver,
 * which starts GcmIntentService; the test then runs that service by hand and inspects the posted
 * notification, the push callback, started activities, scheduled alarms and the push events that
 * reach the backend. startPushHost must run first in each push test, because it fills the shared
 * app and launcher fields and grants the permissions and meta-data that the push manager checks.
 * Setting up a plain Activity switches the remaining cases to foreground behaviour.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.push.BackgroundPushObject;
import com.mileren.newton.push.PushObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushTest extends BackendTest {

    /**
     * This suffix is appended to the package name to form the C2D_MESSAGE permission that
     * getPushManager requires.
     */
    private static final String C2D = ".permission.C2D_MESSAGE";

    /**
     * This field is set by startPushHost, or directly by the permission test that uses startNewton
     * alone. Every helper below reads it.
     */
    private Application app;
    private ComponentName launcher;

    /**
     * Starts Newton with the host app's push part: WAKE_LOCK, C2D_MESSAGE, the sender id and icon
     * meta-data, a launcher activity, and the SDK's receiver as the manifest would register it.
     */
    private Newton startPushHost() throws Exception {
        Newton newton = startNewton();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WAKE_LOCK", app.getPackageName() + C2D);
        HostApp.putMetaData("newton_sender_id", "1234567890");
        HostApp.putMetaData("newton_notification_icon", "ic_push");
        // The launcher is registered with a MAIN/LAUNCHER filter so that opening a plain
        // notification has an activity to start. The open test compares the started component with
        // this field.
        launcher = new ComponentName(app, "host.MainActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // The receiver is registered exported for the RECEIVE action so that the broadcasts sent
        // by receive reach it.
        app.registerReceiver(new GcmBroadcastReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), Context.RECEIVER_EXPORTED);
        return newton;
    }

    private static Bundle push(String id, String type, String... more) {
        Bundle b = new Bundle();
        b.putString("push_id", id);
        b.putString("t", type);
        // Extra arguments come as key/value pairs. For example, push("p1", "N", "title", "Hello")
        // gives push_id p1, t N and title Hello. An odd count would index past the end of the
        // array.
        for (int i = 0; i < more.length; i += 2) {
            b.putString(more[i], more[i + 1]);
        }
        return b;
    }

    /** A push as the GCM client broadcasts it. */
    private void receive(Bundle push) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push));
        handleStartedService();
    }

    /** Runs the service that the receiver started, as the system would on its worker thread. */
    private void handleStartedService() {
        idle(0);
        // getNextStartedService returns the oldest service start not yet consumed, so each receive
        // takes exactly one. The assertion checks that the receiver started GcmIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent runs directly on the test thread, so the notification and any callback
        // are finished when this returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private Notification shown() {
        // Every push notification is posted under GcmIntentService.NOTIFICATION_ID, so this
        // returns the one posted last. It returns null when none was posted, which the
        // interstitial test relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /**
     * Opens the shown notification: its PendingIntent starts PushNotificationActivity, which does
     * its work and finishes in onCreate, so it never resumes.
     */
    private void openNotification() {
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent without
        // sending it, so the activity can be built from that intent directly.
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        Robolectric.buildActivity(PushNotificationActivity.class, open).create();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The events of a type (and push action, unless null) that reached the backend. */
    private List<JsonObject> events(String type, String action) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : backend.events()) {
            // A null action matches every event of the given type, whatever its push action.
            if (e.get("event_type").getAsString().equals(type) && (action == null || e.get("push_action").getAsString().equals(action))) {
                out.add(e);
            }
        }
        return out;
    }

    private List<JsonObject> pushEvents(String action, int count) throws InterruptedException {
        // This flushes the queue repeatedly until at least count matching events have arrived,
        // then reads the list again so the caller gets all of them.
        flushQueueUntil(() -> events("push event", action).size() >= count);
        return events("push event", action);
    }

    /**
     * It returns the refusal message, or an empty string when getPushManager succeeds, so a
     * contains check fails if nothing was refused.
     */
    private static String refusal(Newton newton) {
        try {
            newton.getPushManager();
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void theDeviceRegistersForPushAndAgainOnLoginAndLogout() throws Exception {
        Newton newton = startPushHost();
        newton.getPushManager().registerDevice();
        // This waits until exactly one registration and one "push registered" event have both
        // reached the backend.
        flushQueueUntil(() -> backend.pushRegistrations().size() == 1 && events("push registered", null).size() == 1);
        JsonObject first = backend.pushRegistrations().get(0);
        assertEquals(newton.getUserToken(), first.get("user_id").getAsString());
        assertEquals("y", events("push registered", null).get(0).get("succeeded").getAsString());

        CountDownLatch signedUp = new CountDownLatch(1);
        newton.getLoginBuilder().setEmail("ann@example.com").setPassword("pw-ann").setOnFlowCompleteCallback(new IBasicResponse() {
            public void onSuccess() {
                signedUp.countDown();
            }

            public void onFailure(NewtonError newtonError) {
            }
        }).getEmailSignupFlow().startLoginFlow();
        assertTrue(signedUp.await(10, TimeUnit.SECONDS));
        // Sign-up causes a second registration and logout a third. The asserts below check that
        // the second carries the new user's token and the third returns to the first user id and
        // push token.
        assertTrue(backend.awaitTrue(() -> backend.pushRegistrations().size() == 2));
        newton.userLogout();
        assertTrue(backend.awaitTrue(() -> backend.pushRegistrations().size() == 3));

        List<JsonObject> all = backend.pushRegistrations();
        assertTrue(all.get(1).get("user_id").getAsString().startsWith("N_"));
        assertEquals(first.get("user_id"), all.get(2).get("user_id"));
        assertEquals(first.get("token"), all.get(2).get("token"));
    }

    @Test
    public void thePushManagerNeedsWakeLockC2dMessageAndTheSenderId() throws Exception {
        Newton newton = startNewton();
        app = RuntimeEnvironment.getApplication();
        // The requirements are checked in order: wake lock, then C2D_MESSAGE, then the sender id
        // meta-data. Each grant moves the refusal on to the next missing piece.
        assertTrue(refusal(newton).contains("WAKE_LOCK"));
        shadowOf(app).grantPermissions("android.permission.WAKE_LOCK");
        assertTrue(refusal(newton).contains(app.getPackageName() + C2D));
        shadowOf(app).grantPermissions(app.getPackageName() + C2D);
        assertTrue(refusal(newton).contains("newton_sender_id"));
    }

    @Test
    public void aPushIsShownInBackgroundAndHandedToTheCallbackInForeground() throws Exception {
        Newton newton = startPushHost();
        List<PushObject> handed = new ArrayList<>();
        newton.getPushManager().setPushNotificationCallback(handed::add);

        // With no activity in the foreground, this push is posted as a notification and not handed
        // to the callback.
        receive(push("p1", "N", "title", "Hello", "body", "A new offer"));
        assertEquals("Hello", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new offer", shown().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(handed.isEmpty());

        // A set-up activity puts the app in the foreground, so later pushes go to the callback
        // instead.
        Robolectric.buildActivity(Activity.class).setup();
        receive(push("p2", "N", "title", "Hi", "body", "In the app"));
        Locale device = Locale.getDefault();
        // The background push is handled under a Turkish default locale, whose case mapping of the
        // letter i differs from English. It must still reach the callback. The finally block
        // restores the locale so later tests are not affected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            receive(push("p3", "B", "custom_fields", "{\"sync\":\"now\"}"));
        } finally {
            Locale.setDefault(device);
        }
        // The callback receives p2 and then p3, while p1 went to the notification earlier.
        assertEquals("p2", handed.get(0).getPushId());
        assertEquals("now", ((BackgroundPushObject) handed.get(1)).getCustomFields().get("sync"));

        // All three pushes produce a received event, shown or not. Index 2 is the background push,
        // and it is marked as not local.
        List<JsonObject> received = pushEvents("received", 3);
        assertEquals("p1", received.get(0).get("push_id").getAsString());
        assertEquals("background", received.get(2).get("push_type").getAsString());
        assertFalse(received.get(2).get("is_local").getAsBoolean());
    }

    @Test
    public void openingANotificationOpensItsUrlOrTheApp() throws Exception {
        startPushHost();
        // A "U" push with a url and in_browser set to true; opening it starts an ACTION_VIEW
        // activity for that url.
        receive(push("u1", "U", "title", "Sale", "body", "Today only", "url", "https://example.com/sale", "in_browser", "true"));
        openNotification();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/sale", browser.getDataString());

        // A plain "N" push opens the launcher activity. assertEquals on the flags requires
        // FLAG_ACTIVITY_NEW_TASK to be the only flag set.
        receive(push("n1", "N", "title", "Hello", "body", "Come back"));
        openNotification();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, launch.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags());

        // Both opens are recorded in order, and the url push also produces a url_shown event.
        List<JsonObject> opened = pushEvents("opened", 2);
        assertEquals("u1", opened.get(0).get("push_id").getAsString());
        assertEquals("n1", opened.get(1).get("push_id").getAsString());
        assertEquals("u1", pushEvents("url_shown", 1).get(0).get("push_id").getAsString());
    }

    @Test
    public void aLocalPushWaitsOnAnAlarmAndArrivesAsALocalPush() throws Exception {
        Newton newton = startPushHost();
        List<PushObject> handed = new ArrayList<>();
        newton.getPushManager().setPushNotificationCallback(handed::add);
        Calendar at = Calendar.getInstance();
        // The push is set one hour ahead, and the alarm must trigger at exactly that millisecond.
        at.add(Calendar.HOUR, 1);
        newton.getLocalPushBuilder().setDate(at).setTitle("Reminder").setBody("Your cart waits").scheduleLocalStandardPush();
        assertTrue(newton.isLocalPushScheduled());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);

        // Sending the alarm's PendingIntent fires the push. The scheduled flag is already cleared
        // before the started service runs.
        alarm.operation.send();
        assertFalse(newton.isLocalPushScheduled());
        handleStartedService();
        assertEquals("Reminder", shown().extras.getString(Notification.EXTRA_TITLE));

        SimpleObject fields = new SimpleObject();
        fields.setString("sync", "now");
        // The same Calendar is reused. getNextScheduledAlarm removes the alarm it returns, so the
        // next call yields this new alarm.
        newton.getLocalPushBuilder().setDate(at).setCustomFields(fields).scheduleLocalBackgroundPush();
        alarms().getNextScheduledAlarm().operation.send();
        handleStartedService();
        assertEquals("now", ((BackgroundPushObject) handed.get(0)).getCustomFields().get("sync"));

        // The url push is scheduled and then cancelled before it fires. A second cancel with
        // nothing scheduled throws a fixed message.
        newton.getLocalPushBuilder().setDate(at).setTitle("Sale").setBody("Today").setUrl(new URL("https://example.com/sale")).scheduleLocalUrlPush();
        newton.cancelLocalPush();
        assertFalse(newton.isLocalPushScheduled());
        try {
            newton.cancelLocalPush();
            fail("cancelling with no local push scheduled must be refused");
        } catch (Exception expected) {
            assertEquals("No local push scheduled", expected.getMessage());
        }

        // All three schedulings produce a "scheduled" event, the cancelled one included. Only the
        // two fired pushes are received, the first marked local and the second as background.
        assertEquals(3, pushEvents("scheduled", 3).size());
        List<JsonObject> received = pushEvents("received", 2);
        assertTrue(received.get(0).get("is_local").getAsBoolean());
        assertEquals("background", received.get(1).get("push_type").getAsString());
    }

    @Test
    public void aUrlPushInForegroundWaitsForTheInterstitialOrComesBackInAMinute() throws Exception {
        Newton newton = startPushHost();
        Robolectric.buildActivity(Activity.class).setup();
        receive(push("u1", "U", "title", "Sale", "body", "Today", "url", "https://example.com/sale", "in_browser", "true"));
        // With an activity in the foreground, a url push posts no notification. It is held until
        // showInterstitialContent is called.
        assertNull(shown());

        newton.showInterstitialContent();
        assertEquals("https://example.com/sale", shadowOf(app).getNextStartedActivity().getDataString());
        // The held push is used once, so a second call starts no activity.
        newton.showInterstitialContent();
        assertNull(shadowOf(app).getNextStartedActivity());

        receive(push("u2", "U", "title", "Sale", "body", "Tomorrow", "url", "https://example.com/next"));
        long before = System.currentTimeMillis();
        // Trimming memory with UI_HIDDEN sends the app to the background. The url push u2, still
        // waiting, is then put on an alarm about one minute later.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The 59–61 s window allows for the time between reading the clock and scheduling. For
        // example, with before = 1,000,000 the alarm must trigger between 1,059,000 and 1,061,000.
        assertTrue(alarm.triggerAtTime - before >= 59_000 && alarm.triggerAtTime - before <= 61_000);
        assertEquals("u2", shadowOf(alarm.operation).getSavedIntent().getStringExtra("push_id"));
        assertEquals("u1", pushEvents("url_shown", 1).get(0).get("push_id").getAsString());
    }
}
