/*
 * A base messaging service whose subclass must supply the notification's small icon. Incoming
 * messages are only logged with their sender. sendNotification builds an auto-cancelling
 * notification with the default sound that opens MainActivity, titled with the app name when no
 * title is given; scheduleJob and handleNow only write a log line.
 */
package com.fenrorix.channel_library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Abstract, so only a subclass implementing getSmallIconImage can be instantiated.
 */
public abstract class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebase";

    /**
     * Reads only the sender; neither the payload nor the notification is handled here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
    }

    /**
     * Placeholder for long-running message handling; only logs.
     */
    private void scheduleJob() {
        Log.d(getClass().getName(), "이것에 대해서는 나중에 알아 보자.");
    }

    /**
     * Placeholder for short message handling; only logs.
     */
    private void handleNow() {
        Log.d(getClass().getName(), "10초이내 처리됨");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param title notification title, the app name when null
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        // A null title falls back to the app_name string resource.
        if (null == title) {
            title = getAppName();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes activities above it;
        // FLAG_ONE_SHOT lets the pending intent be used only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when tapped; the lights flash blue, 1 ms on and 1
        // ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getSmallIconImage())
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLights(Color.BLUE, 1, 1)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns the drawable resource id used as the notification's small icon.
     */
    abstract public int getSmallIconImage();

    /**
     * Also used as the fallback notification title.
     */
    public String getAppName() {
        return getString(R.string.app_name);
    }
}
