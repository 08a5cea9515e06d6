/*
 * Stand-in for the Cordova Firebase plugin's receiver of a tapped notification (no registry
 * reachable here serves that plugin). It hands the notification's extras to the local
 * notifications plugin and brings the app's launch activity to the front with them.
 */
package org.apache.cordova.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evderex.localnotifications.LocalNotificationsPlugin;

public class OnNotificationOpenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        LocalNotificationsPlugin.storeNotificationBundle(data);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtras(data);
        context.startActivity(launchIntent);
    }
}
