/*
 * Shows a system notification for data-only push messages that carry a non-empty title, in
 * addition to the base service's handling. onMessageReceived filters messages and checks
 * visibility through elol; mutat then makes sure the channel exists, builds a launch intent
 * carrying every data field, and posts the notification. The message ID, or the current time when
 * there is none, supplies both the notification ID and the PendingIntent request code, so
 * different messages do not replace each other.
 */
package com.lanbenix.app;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService;

import java.util.Map;

/**
 * Data-only FCM üzenetekből (van "title" mező, nincs notification rész)
 * rendszerértesítést mutat, ha az app nincs előtérben vagy a képernyő zárolva van.
 */
public class LanbenixMessagingService extends MessagingService {

    /**
     * Channel ID for every notification posted here; on Android O and later it is created on first
     * use.
     */
    static final String CSATORNA = "fcm_fallback_notification_channel";
    /**
     * Tag passed to notify; together with the numeric ID it identifies one notification.
     */
    static final String CIMKE = "lanbenix";

    @Override
    public void onMessageReceived(RemoteMessage uz) {
        // The base class runs first for every message, including those skipped below.
        super.onMessageReceived(uz);

        Map<String, String> adat = uz.getData();
        String cim = adat.get("title");
        // Messages that have a notification part, or whose title is missing or empty, are skipped
        // here.
        if (uz.getNotification() != null || cim == null || cim.isEmpty()) return;
        if (elol(this)) return; // előtérben nem mutatunk rendszerértesítést

        mutat(uz, cim, adat.get("body"));
    }

    /**
     * Igaz, ha az app folyamata előtérben van és a képernyő nincs zárolva.
     */
    private static boolean elol(Context kont) {
        KeyguardManager km = (KeyguardManager) kont.getSystemService(KEYGUARD_SERVICE);
        // A locked screen counts as not in front, so a notification is shown even while the
        // process is in the foreground.
        if (km != null && km.isKeyguardLocked()) return false;
        ActivityManager.RunningAppProcessInfo folyamat = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the given object with this process's state; only
        // IMPORTANCE_FOREGROUND counts as in front.
        ActivityManager.getMyMemoryState(folyamat);
        return folyamat.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private void mutat(RemoteMessage uz, String cim, String torzs) {
        NotificationManagerCompat kezelo = NotificationManagerCompat.from(this);
        if (!kezelo.areNotificationsEnabled()) return; // jog nélkül némán marad

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only when it does not exist yet, with default importance and
            // a label taken from resources.
            if (nm != null && nm.getNotificationChannel(CSATORNA) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                        CSATORNA,
                        getString(R.string.fcm_fallback_notification_channel_label),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        final String azonosito = uz.getMessageId() != null
                ? uz.getMessageId()
                : String.valueOf(System.currentTimeMillis());
        // The same int serves as the notification ID and as the PendingIntent request code.
        final int szam = azonosito.hashCode();

        Intent erkezes = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Fallback for when the package has no launch intent.
        if (erkezes == null) erkezes = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing instance of the activity forward and closes activities
        // above it.
        erkezes.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> mezo : uz.getData().entrySet()) {
            erkezes.putExtra(mezo.getKey(), mezo.getValue());
        }
        // Put after the loop, so it overrides any data field of the same name and the ID is
        // present even when it was generated from the time.
        erkezes.putExtra("google.message_id", azonosito);
        // The per-message request code keeps pending intents of different messages from sharing
        // extras; ONE_SHOT allows a single use and IMMUTABLE fixes the extras.
        PendingIntent celzas = PendingIntent.getActivity(this, szam, erkezes,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // AutoCancel removes the notification when tapped; the body is shown both as the collapsed
        // text and as the expanded big text.
        NotificationCompat.Builder epit = new NotificationCompat.Builder(this, CSATORNA)
                .setSmallIcon(R.drawable.ic_stat_lanbenix)
                .setColor(ContextCompat.getColor(this, R.color.lanbenix_notify))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_large_lanbenix))
                .setContentTitle(cim)
                .setContentText(torzs)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(torzs))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(celzas);

        try {
            kezelo.notify(CIMKE, szam, epit.build());
        } catch (SecurityException e) {
            // értesítési jogosultság hiányában nem mutatunk semmit
        }
    }
}
