/*
 * Stand-in for the Marketing Cloud SDK (its servers can't be had here): init creates the SDK's
 * default notification channel, and the push message manager keeps the push token it is given.
 */
package com.salesforce.marketingcloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class MarketingCloudSdk {
    private static final String DEFAULT_CHANNEL = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";

    private static MarketingCloudSdk instance;

    private final PushMessageManager pushMessageManager = new PushMessageManager();

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(DEFAULT_CHANNEL, "Marketing", NotificationManager.IMPORTANCE_DEFAULT));
        }
        instance = new MarketingCloudSdk();
    }

    public static MarketingCloudSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MarketingCloudSdk.init has not been called");
        }
        return instance;
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }

    public static class PushMessageManager {
        private String pushToken;

        public void setPushToken(String pushToken) {
            this.pushToken = pushToken;
        }
    }
}
