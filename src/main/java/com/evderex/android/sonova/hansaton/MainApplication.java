package com.evderex.android.sonova.hansaton;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.salesforce.marketingcloud.MarketingCloudSdk;

/**
 * Starts what the plugins expect to be running: WorkManager, which they reach through
 * WorkManager.getInstance(), and the Marketing Cloud SDK, which creates the notification channel
 * that local notifications are posted to.
 */
public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        WorkManager.initialize(this, new Configuration.Builder().build());
        MarketingCloudSdk.init(this);
    }
}
