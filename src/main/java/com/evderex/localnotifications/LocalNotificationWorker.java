/*
 * Runs as WorkManager background work that posts one notification built from the title, body and
 * identifier in its input data. Tapping the notification broadcasts those three values to
 * OnNotificationOpenReceiver. The work reports failure only when building or posting the
 * notification throws.
 */
package com.evderex.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.random.Random;

import org.apache.cordova.firebase.OnNotificationOpenReceiver;

public class LocalNotificationWorker extends Worker {

    private Context _context = null;
    /**
     * Both the builder and setChannelId use this channel, which must already exist on Android 8
     * and later for the notification to appear.
     */
    final private String channelId = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";

    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        _context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result result = ListenableWorker.Result.success();

        Data taskData = getInputData();
        
        String title = taskData.getString("title");
        String body = taskData.getString("body");
        String identifier = taskData.getString("identifier");

        // getIdentifier returns 0 when the app has no ic_notification drawable.
        int smallIcon = _context.getResources().getIdentifier("ic_notification", "drawable", _context.getPackageName());

        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("body", body);
        extras.putString("identifier", identifier);
        Intent notificationIntent = new Intent(_context, OnNotificationOpenReceiver.class);
        notificationIntent.putExtras(extras);

        // identifier must be non-null, as hashCode runs before the try. With FLAG_UPDATE_CURRENT,
        // notifications whose identifiers hash alike share one PendingIntent, whose extras the
        // latest one overwrites.
        PendingIntent contentIntent = PendingIntent.getBroadcast(_context, identifier.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context, channelId);
            mBuilder
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(smallIcon)
                .setChannelId(channelId)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(false);

            Notification notification = mBuilder.build();
            NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A random id means each run posts a new notification instead of replacing an earlier
            // one.
            notificationManager.notify(Random.Default.nextInt(), notification);
        } catch (Exception e) {
            result = ListenableWorker.Result.failure();
        }

        return result;
    }
}
