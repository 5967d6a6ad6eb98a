/*
 * Checks when LanbenixMessagingService turns an FCM data message into a notification of its own
 * and what that notification holds. Messages go straight to onMessageReceived, and the tests read
 * the results from the shadow NotificationManager. To make a message show, a test locks the screen
 * or puts the process in the background so the app does not count as in front.
 */
package com.lanbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LanbenixMessagingServiceTest {
    /**
     * Created without any activity running; JUnit builds a fresh one for each test.
     */
    private final LanbenixMessagingService service = Robolectric.buildService(LanbenixMessagingService.class).create().get();
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    private static RemoteMessage.Builder message(String title) {
        // A data-only message with no notification part; its id m-1 later becomes the
        // notification's number.
        return new RemoteMessage.Builder("lanbenix@fcm.googleapis.com").setMessageId("m-1")
                .addData("title", title).addData("body", "Megjött a rendelésed").addData("ugras", "/rendelesek");
    }

    @Test
    public void aDataMessageOnALockedScreenPostsOneNotificationThatOpensTheApp() {
        // A locked screen is enough to show the message; onlyAnAppNotInFrontShowsIt shows that
        // nothing is posted without it.
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        service.onMessageReceived(message("Lanbenix").build());

        assertEquals(1, notifications.size());
        // Posted under the tag "lanbenix" with the hash of the message id, so a later post with
        // the same id replaces this one.
        Notification shown = notifications.getNotification("lanbenix", "m-1".hashCode());
        // The channel is created on demand, labelled from resources.
        assertEquals("fcm_fallback_notification_channel", shown.getChannelId());
        assertEquals(service.getString(R.string.fcm_fallback_notification_channel_label),
                manager.getNotificationChannel(shown.getChannelId()).getName());
        assertEquals(R.drawable.ic_stat_lanbenix, shown.getSmallIcon().getResId());
        assertEquals(service.getColor(R.color.lanbenix_notify), shown.color);
        assertNotNull(shown.getLargeIcon());
        assertEquals("Lanbenix", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Megjött a rendelésed", shown.extras.getString(Notification.EXTRA_TEXT));
        // The body also fills the big-text style, so a long text can be expanded.
        assertEquals("Megjött a rendelésed", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The intent saved in the content PendingIntent opens MainActivity with the message data
        // as extras: the ugras path, the title and the message id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/rendelesek", tap.getStringExtra("ugras"));
        assertEquals("Lanbenix", tap.getStringExtra("title"));
        assertEquals("m-1", tap.getStringExtra("google.message_id"));
    }

    @Test
    public void onlyAnAppNotInFrontShowsIt() {
        // The default process state counts as in front, so nothing is posted.
        service.onMessageReceived(message("Lanbenix").build());
        assertEquals(0, notifications.size());

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        // A cached importance for this process's own pid puts the app in the background.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(service.getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        service.onMessageReceived(message("Lanbenix").build());
        assertEquals(1, notifications.size());
    }

    @Test
    public void nothingIsShownWithoutATitleForANotificationPartOrWithNotificationsOff() {
        shadowOf(service.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // An empty title, a message with no data, and one with a notification part each post
        // nothing.
        service.onMessageReceived(message("").build());
        service.onMessageReceived(new RemoteMessage.Builder("lanbenix@fcm.googleapis.com").build());
        // FCM carries a notification part in the same bundle, flagged by gcm.n.e.
        service.onMessageReceived(message("Lanbenix").addData("gcm.n.e", "1").build());
        assertEquals(0, notifications.size());

        // With notifications switched off the service stops before it even creates its channel.
        notifications.setNotificationsEnabled(false);
        service.onMessageReceived(message("Lanbenix").build());
        assertEquals(0, notifications.size());
        assertNull(manager.getNotificationChannel("fcm_fallback_notification_channel"));
        assertTrue(notifications.getNotificationChannels().isEmpty());
    }
}
