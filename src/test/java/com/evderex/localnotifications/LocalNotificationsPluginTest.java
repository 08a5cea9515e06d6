/*
 * Schedules local notifications through the plugin and watches Robolectric's notification manager
 * for what is posted. schedule passes a title, body, identifier and an absolute fire time in epoch
 * milliseconds. notificationsAfter then advances the main looper's clock so the delayed work can
 * run. The tests also cover tapping a posted notification, times that are too early, and
 * cancelling by identifier.
 */
package com.evderex.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evderex.android.sonova.hansaton.RunningApp;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationsPluginTest extends RunningApp {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void schedule(String identifier, long millisAhead) throws Exception {
        // Args are [title, body, identifier, fire time], and the identifier also suffixes the
        // texts, so schedule("42", 3000) sends "Title 42", "Body 42", "42" and now + 3000.
        String args = "[\"Title " + identifier + "\", \"Body " + identifier + "\", \"" + identifier + "\", "
                + (System.currentTimeMillis() + millisAhead) + "]";
        assertResult(PluginResult.Status.OK, "1", call("LocalNotifications", "scheduleLocalNotification", args).next());
    }

    /** Lets the delay pass on the main looper's clock, then waits for the worker's threads. */
    private List<Notification> notificationsAfter(Duration delay) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(delay);
        // Polls up to 200 times at 10 ms, about two seconds, and stops at the first posted
        // notification; an empty list after that means nothing was posted.
        for (int i = 0; i < 200 && notifications().getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return notifications().getAllNotifications();
    }

    @Test
    public void scheduleLocalNotificationPostsTheNotificationAfterTheDelay() throws Exception {
        schedule("42", 3000);
        assertTrue(notifications().getAllNotifications().isEmpty());

        List<Notification> posted = notificationsAfter(Duration.ofSeconds(3));
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Title 42", shadowOf(notification).getContentTitle());
        assertEquals("Body 42", shadowOf(notification).getContentText());
        assertEquals("com.salesforce.marketingcloud.DEFAULT_CHANNEL", notification.getChannelId());

        // Tapping it hands its identifier to the stack, which reports it once.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the stack drains it, so the second call answers an empty array.
        assertResult(PluginResult.Status.OK, "[\"42\"]", call("LocalNotifications", "getNotificationsStack", "[]").next());
        assertResult(PluginResult.Status.OK, "[]", call("LocalNotifications", "getNotificationsStack", "[]").next());
    }

    @Test
    public void scheduleLocalNotificationRejectsATimeUnderASecondAhead() throws Exception {
        // 900 ms ahead is under the one-second minimum, so the plugin answers an error instead of
        // scheduling.
        assertResult(PluginResult.Status.ERROR, "\"scheduleLocalNotification error: invalid timestamp!\"",
                call("LocalNotifications", "scheduleLocalNotification", "[\"t\", \"b\", \"1\", " + (System.currentTimeMillis() + 900) + "]").next());
    }

    @Test
    public void clearAllLocalNotificationsWithIdsCancelsScheduledOnes() throws Exception {
        // next(0) idles the looper once and polls once, so clearing an empty list must answer
        // without any waiting.
        assertResult(PluginResult.Status.OK, "1", call("LocalNotifications", "clearAllLocalNotificationsWithIds", "[[]]").next(0));

        schedule("7", 2000);
        assertResult(PluginResult.Status.OK, "1", call("LocalNotifications", "clearAllLocalNotificationsWithIds", "[[\"7\"]]").next());
        // Waiting past the 2-second delay and finding nothing posted shows that the cancel reached
        // the scheduled work.
        assertTrue(notificationsAfter(Duration.ofSeconds(3)).isEmpty());
    }
}
