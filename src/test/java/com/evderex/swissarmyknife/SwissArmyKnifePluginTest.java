/*
 * Tests the SwissArmyKnife plugin's actions, each reached through swiss, which makes one call and
 * waits for its first result. Robolectric shadows stand in for the device: the package manager,
 * Build fields, power and battery state, shared preferences, the notification manager and
 * channels, the sensor manager and StatFs. Several actions answer 1 or 0 for success or a yes/no,
 * and disk sizes come back as decimal strings.
 */
package com.evderex.swissarmyknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import com.evderex.android.sonova.hansaton.RunningApp;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.chat.ui.ChatUIClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

public class SwissArmyKnifePluginTest extends RunningApp {

    /**
     * Gives the directory-size test a fresh folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PluginResult swiss(String action, String rawArgs) throws Exception {
        return call("SwissArmyKnife", action, rawArgs).next();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void isAppInstalledAndLaunchAppWithUrlKnowOnlyInstalledApps() throws Exception {
        // The app's own package is the one package known to be installed.
        String self = "[\"" + activity.getPackageName() + "\"]";
        assertResult(PluginResult.Status.OK, "1", swiss("isAppInstalled", self));
        assertResult(PluginResult.Status.OK, "0", swiss("isAppInstalled", "[\"org.example.none\"]"));
        // launchAppWithUrl answers like isAppInstalled for these two packages.
        assertResult(PluginResult.Status.OK, "1", swiss("launchAppWithUrl", self));
        assertResult(PluginResult.Status.OK, "0", swiss("launchAppWithUrl", "[\"org.example.none\"]"));
    }

    @Test
    public void deviceQueriesAnswerWhatTheDeviceReports() throws Exception {
        // Locale.setDefault changes the JVM default from here on, and getLocaleCountryCode is
        // expected to read it back as DE.
        Locale.setDefault(Locale.GERMANY);
        ShadowBuild.setBrand("acme");
        ShadowBuild.setProduct("rocket");
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // The battery level is expected as level over scale in percent, so 45 of 50 gives 90.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));

        assertResult(PluginResult.Status.OK, "\"DE\"", swiss("getLocaleCountryCode", "[]"));
        // The model is expected as "M " followed by the brand and product joined by a dot.
        assertResult(PluginResult.Status.OK, "\"M acme.rocket\"", swiss("getDeviceModel", "[]"));
        assertResult(PluginResult.Status.OK, "1", swiss("isRunningInLowPowerMode", "[]"));
        assertResult(PluginResult.Status.OK, "90", swiss("getBatteryLevel", "[]"));
    }

    @Test
    public void fetchStoredNotificationsTakesTheStoredOnesAndClearsShownOnes() throws Exception {
        SharedPreferences preferences = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
        // One key follows the stored-notification naming and one does not, which shows that only
        // the first is taken and removed.
        preferences.edit().putString("normal.notification.1", "{\"title\":\"Hi\"}").putString("other", "{}").commit();
        // A posted notification on the Marketing Cloud channel, which the [true] argument is
        // expected to clear.
        notificationManager().notify(5, new Notification.Builder(activity, "com.salesforce.marketingcloud.DEFAULT_CHANNEL").build());

        // The answer is an array of the stored JSON strings parsed back into objects.
        assertResult(PluginResult.Status.OK, "[{\"title\":\"Hi\"}]", swiss("fetchStoredNotifications", "[true]"));
        assertFalse(preferences.contains("normal.notification.1"));
        assertTrue(preferences.contains("other"));
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void copyDeviceTokenFromFirebaseToMarketingCloud() throws Exception {
        // Checks only that the call answers 1.
        assertResult(PluginResult.Status.OK, "1", swiss("copyDeviceTokenFromFirebaseToMarketingCloud", "[]"));
    }

    @Test
    public void openDeviceSettingsAndTheNotificationsChannel() throws Exception {
        assertResult(PluginResult.Status.OK, "1", swiss("openDeviceSettings", "[]"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen opened is the app's notification settings, addressed by package
        // name.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The channel exists once the app has started and is enabled at first, so the answer is 1.
        assertResult(PluginResult.Status.OK, "1", swiss("isNotificationsChannelEnabled", "[]"));
        notificationManager().getNotificationChannel("com.salesforce.marketingcloud.DEFAULT_CHANNEL")
                .setImportance(NotificationManager.IMPORTANCE_NONE);
        // IMPORTANCE_NONE counts as disabled.
        assertResult(PluginResult.Status.OK, "0", swiss("isNotificationsChannelEnabled", "[]"));
        notificationManager().deleteNotificationChannel("com.salesforce.marketingcloud.DEFAULT_CHANNEL");
        // With the channel deleted the answer goes back to 1, so a missing channel is not reported
        // as disabled.
        assertResult(PluginResult.Status.OK, "1", swiss("isNotificationsChannelEnabled", "[]"));
    }

    /**
     * Args for setupSalesforceService: one object holding both a chat configuration and a case
     * configuration.
     */
    private static final String SERVICE = "[{\"chatConfiguration\": {\"liveAgentPod\": \"pod\", \"orgId\": \"org\","
            + " \"deploymentId\": \"dep\", \"buttonId\": \"btn\"}, \"caseConfiguration\": {\"communityUrl\":"
            + " \"https://community.example.org\", \"caseActionName\": \"NewCase\"}}]";

    @Test
    public void salesforceServiceSetupChatAndCases() throws Exception {
        // The chat configuration alone is refused, so the case part cannot be left out.
        assertResult(PluginResult.Status.ERROR, "\"Missing Case Configuration object\"",
                swiss("setupSalesforceService", "[{\"chatConfiguration\": {\"liveAgentPod\": \"pod\", \"orgId\": \"org\","
                        + " \"deploymentId\": \"dep\", \"buttonId\": \"btn\"}}]"));
        assertResult(PluginResult.Status.OK, "1", swiss("setupSalesforceService", SERVICE));
        // Chat availability is expected as 0 here.
        assertResult(PluginResult.Status.OK, "0", swiss("isSupportTeamAvailableForChat", "[]"));

        // The chat screen gets the visitor name as an extra and the email inside the user-data
        // bundle under Email.
        assertResult(PluginResult.Status.OK, "\"OK\"", swiss("openChatWindow", "[\"Ada\", \"ada@example.org\"]"));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("Ada", chat.getStringExtra(ChatUIClient.EXTRA_VISITOR_NAME));
        assertEquals("ada@example.org", chat.getBundleExtra(ChatUIClient.EXTRA_USER_DATA).getString("Email"));

        assertResult(PluginResult.Status.OK, "\"OK\"", swiss("openCaseCreationWindow", "[\"Ada\", \"ada@example.org\"]"));
        Intent caseScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://community.example.org", caseScreen.getStringExtra(CaseUIClient.EXTRA_COMMUNITY_URL));
        // The case screen gets the community URL and a serialized map of hidden fields that holds
        // the name and email.
        Map<?, ?> hidden = (Map<?, ?>) caseScreen.getSerializableExtra(CaseUIClient.EXTRA_HIDDEN_FIELDS);
        assertEquals("Ada", hidden.get("SuppliedName"));
        assertEquals("ada@example.org", hidden.get("SuppliedEmail"));

        // A name without an email is answered with an error rather than by opening the chat.
        assertResult(PluginResult.Status.ERROR, "\"No username or email provided\"", swiss("openChatWindow", "[\"Ada\"]"));
    }

    @Test
    public void accelerometerStreamIsMissingWithoutTheSensor() throws Exception {
        // With no accelerometer added to the shadow sensor manager, starting the stream fails with
        // no-exists.
        assertResult(PluginResult.Status.ERROR, "\"no-exists\"", swiss("startAccelerometerStream", "[]"));
    }

    @Test
    public void accelerometerStreamSendsReadingsInGWhileRunning() throws Exception {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        Call stream = call("SwissArmyKnife", "startAccelerometerStream", "[50]");
        PluginResult started = stream.next();
        // The start answer keeps the callback, so readings can follow on the same call.
        assertResult(PluginResult.Status.OK, "1", started);
        assertTrue(started.getKeepCallback());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 4.905f, 9.81f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        JSONObject reading = new JSONObject(stream.next().getMessage());
        assertEquals(0.0, reading.getDouble("x"), 1e-6);
        assertEquals(0.5, reading.getDouble("y"), 1e-6);
        assertEquals(1.0, reading.getDouble("z"), 1e-6);

        // The plugin itself is the registered SensorEventListener, so its instance is what the
        // shadow is asked about.
        SwissArmyKnifePlugin listener = (SwissArmyKnifePlugin) plugin("SwissArmyKnife");
        assertResult(PluginResult.Status.OK, "1", swiss("pauseAccelerometerStream", "[]"));
        // Pause unregisters the listener, and resume registers it again for the accelerometer.
        assertFalse(sensors.hasListener(listener));
        assertResult(PluginResult.Status.OK, "1", swiss("resumeAccelerometerStream", "[]"));
        assertTrue(sensors.hasListener(listener, accelerometer));
        assertResult(PluginResult.Status.OK, "1", swiss("stopAccelerometerStream", "[]"));
        assertFalse(sensors.hasListener(listener));
        // After stop no further result arrives on the stream's call; next(0) checks once without
        // waiting.
        assertNull(stream.next(0));

        assertResult(PluginResult.Status.OK, "1", swiss("resumeAccelerometerStream", "[]"));
        // Destroying the web view while the stream is resumed must unregister the listener as
        // well.
        appView.handleDestroy();
        assertFalse(sensors.hasListener(listener));
    }

    @Test
    public void diskSpaceOfTheStorageAndOfADirectoryTree() throws Exception {
        // registerStats takes the total, free and available block counts for a path, and sizes are
        // expected as blocks times BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 80, 60);
        // Total and available both come from external storage, 200 and 60 blocks, not from the
        // data directory's 100 and 30.
        assertResult(PluginResult.Status.OK, "\"" + 200L * ShadowStatFs.BLOCK_SIZE + "\"", swiss("getTotalDiskSpaceInBytes", "[]"));
        assertResult(PluginResult.Status.OK, "\"" + 60L * ShadowStatFs.BLOCK_SIZE + "\"", swiss("getAvailableDiskSpaceInBytes", "[]"));

        File root = folder.newFolder("tree");
        Files.write(new File(root, "a").toPath(), new byte[10]);
        File nested = new File(root, "nested");
        nested.mkdir();
        Files.write(new File(nested, "b").toPath(), new byte[32]);
        assertResult(PluginResult.Status.OK, "\"42\"", swiss("getDirectoryDiskSpaceInBytes", "[\"file://" + root + "\"]"));
    }
}
