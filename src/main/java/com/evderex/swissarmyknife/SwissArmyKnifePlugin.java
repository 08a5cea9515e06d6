/*
 * Bridges named JavaScript actions from a Cordova web view to native Android work: checking and
 * launching other apps, reading stored push notifications and channel state, opening Salesforce
 * Service chat and case screens, streaming accelerometer readings, and reporting power, battery
 * and disk figures. `execute` maps each action name to a helper, and every helper answers through
 * the `CallbackContext` it was given, mostly with 1 or 0. `setupSalesforceService` fills the chat
 * and case builders that the chat, availability and case actions later read, so it has to succeed
 * first. `initialize` looks up the sensor manager and accelerometer. `startAccelerometerStream`
 * keeps one callback alive and registers this object as listener, and `onSensorChanged` feeds that
 * callback until pause, stop or `onDestroy` unregisters it.
 */
package com.evderex.swissarmyknife;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.salesforce.android.cases.core.CaseClientCallbacks;
import com.salesforce.android.cases.core.CaseConfiguration;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.CaseUIConfiguration;
import com.salesforce.android.chat.core.ChatConfiguration;
import com.salesforce.android.chat.core.ChatCore;
import com.salesforce.android.chat.core.model.AvailabilityState;
import com.salesforce.android.chat.core.model.ChatEntity;
import com.salesforce.android.chat.core.model.ChatEntityField;
import com.salesforce.android.chat.core.model.ChatUserData;
import com.salesforce.android.chat.ui.ChatUI;
import com.salesforce.android.chat.ui.ChatUIClient;
import com.salesforce.android.chat.ui.ChatUIConfiguration;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `SensorEventListener` so that the plugin itself is the object registered with the
 * sensor manager, and its `onSensorChanged` receives every accelerometer event.
 */
public class SwissArmyKnifePlugin extends CordovaPlugin implements SensorEventListener {

    /**
     * Log tag used by the debug line in `resumeAccelerometerStream`.
     */
    private final String TAG                = "SwissArmyKnifePlugin";
    /**
     * Used both to look up the default sensor in `initialize` and to filter incoming events in
     * `onSensorChanged`, so the two always agree on the sensor type.
     */
    private final int    _kMotionSensorType = Sensor.TYPE_ACCELEROMETER;

    // ==============================================================================================

    private abstract class SwissRunnable implements Runnable {
        /**
         * Runnables given to the Cordova thread pool carry their own callback so that the
         * background body can answer through `this.callbackContext`.
         */
        public CallbackContext callbackContext;

        SwissRunnable(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }
    }

    // ==============================================================================================

    private Activity                     _cordovaActivity     = null;
    /**
     * Stays null until `setupSalesforceService` succeeds; the chat-opening and availability
     * methods call it without a null check.
     */
    private ChatConfiguration.Builder    _chatConfigurationBuilder;
    private CaseConfiguration.Builder    _caseConfigurationBuilder;
    /**
     * Cleared and refilled on every chat opening, so it only ever holds the entry for the latest
     * email.
     */
    private List<ChatUserData>           _chatUserData        = new ArrayList<>();
    private List<ChatEntity>             _chatEntities        = new ArrayList<>();
    private SensorManager                _sensorManager; // System sensor manager instance.
    private Sensor                       _motionSensor;  // Accelerometer
    /**
     * The single JavaScript callback that receives accelerometer samples; a new start replaces it.
     */
    private CallbackContext              _motionSensorCallback;
    /**
     * Sampling period in microseconds handed to `registerListener`; `startAccelerometerStream`
     * recomputes it from the requested frequency.
     */
    private int                          _motionSensorSamplingInterval = 2;

    // ==============================================================================================

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // Returning false tells Cordova the action name is unknown; a recognised action returns
        // true even when its helper replied with an error.
        boolean supported = true;
        try {
            switch (action) {
                case "isAppInstalled":
                    isApplicationInstalled(data, callbackContext);
                    break;
                case "launchAppWithUrl":
                    launchAppWithData(data, callbackContext);
                    break;
                case "getLocaleCountryCode":
                    callbackContext.success(Locale.getDefault().getCountry());
                    break;
                case "fetchStoredNotifications":
                    fetchStoredNotifications(data, callbackContext);
                    break;
                case "copyDeviceTokenFromFirebaseToMarketingCloud":
                    copyDeviceTokenFromFirebaseToMarketingCloud(callbackContext);
                    break;
                case "openDeviceSettings":
                    openDeviceSettings(callbackContext);
                    break;
                case "isNotificationsChannelEnabled":
                    isNotificationsChannelEnabled(callbackContext);
                    break;
                case "setupSalesforceService":
                    setupSalesforceService(data, callbackContext);
                    break;
                case "isSupportTeamAvailableForChat":
                    determineIfSupportTeamAvailableForChat(callbackContext);
                    break;
                case "openChatWindow":
                    openChatWindow(data, callbackContext);
                    break;
                case "openCaseCreationWindow":
                    openCaseCreationWindow(data, callbackContext);
                    break;
                case "startAccelerometerStream":
                    startAccelerometerStream(data, callbackContext);
                    break;
                case "resumeAccelerometerStream":
                    resumeAccelerometerStream(callbackContext);
                    break;
                case "pauseAccelerometerStream":
                    pauseAccelerometerStream(callbackContext);
                    break;
                case "stopAccelerometerStream":
                    stopAccelerometerStream(callbackContext);
                    break;
                // --
                case "doesSupportPromotionalCodes":
                    callbackContext.success(1);
                    break;
                case "presentPromotionalCodeRedemptionScreen":
                    callbackContext.success(0);
                    break;
                case "getDeviceModel":
                    // Reply has the form "M brand.product", built from the `Build` constants.
                    callbackContext.success("M " + Build.BRAND + "." + Build.PRODUCT);
                    break;
                case "isRunningInLowPowerMode":
                    callbackContext.success(isRunningInLowPowerMode() ? 1 : 0);
                    break;
                case "getBatteryLevel":
                    // Sends a whole-number percentage, for example level 57 of scale 100 gives
                    // 57.0, which rounds to 57; missing battery extras give 0.
                    callbackContext.success(Math.round(getBatteryLevel()));
                    break;
                case "getTotalDiskSpaceInBytes":
                    // Byte counts are sent as strings because `CallbackContext.success` has an int
                    // overload but no long one, and disk sizes can exceed the int range.
                    callbackContext.success(String.valueOf(getTotalDiskSpaceInBytes()));
                    break;
                case "getAvailableDiskSpaceInBytes":
                    callbackContext.success(String.valueOf(getAvailableDiskSpaceInBytes()));
                    break;
                case "getDirectoryDiskSpaceInBytes":
                    getDirectoryDiskSpaceInBytes(data, callbackContext);
                    break;
                case "showNativeBackgroundView":
                    callbackContext.success(1);
                    break;
                case "reloadApp":
                    callbackContext.success(1);
                    break;
                case "setAssetsSerializationPath":
                    callbackContext.success(1);
                    break;
                default:
                    supported = false;
                    break;
            }
        } catch (IllegalStateException e) {
            callbackContext.error("IllegalStateException: " + e.getMessage());
        }
        return supported;
    }

    // ==============================================================================================

    private void isApplicationInstalled(final JSONArray data, final CallbackContext callbackContext) {

        PackageManager packageManager = getApplicationContext().getPackageManager();
        boolean exists;
        try {
            // `getPackageInfo` throws when the package is not installed, and a missing
            // package-name argument throws too; both end in a reply of 0.
            packageManager.getPackageInfo(data.getString(0), 0);
            exists = true;
        } catch (Exception e) {
            exists = false;
        }

        callbackContext.success(exists ? 1 : 0);
    }

    // ==============================================================================================

    private void launchAppWithData(final JSONArray data, final CallbackContext callbackContext) {
        final PackageManager packageManager = getApplicationContext().getPackageManager();
        // Lookup and launch run on a Cordova pool thread, and the reply is sent from that thread.
        cordova.getThreadPool().execute(new SwissRunnable(callbackContext) {
            @Override
            public void run() {
                boolean appCanLaunch;
                try {
                    String packageName = data.getString(0);
                    final Intent launchIntent =
                            packageManager.getLaunchIntentForPackage(packageName);
                    // Started for a result with request code 0 and this plugin as receiver; any
                    // exception on this path, including a missing argument, reports 0.
                    cordova.startActivityForResult(SwissArmyKnifePlugin.this, launchIntent, 0);
                    appCanLaunch = true;
                } catch (Exception e) {
                    appCanLaunch = false;
                }
                this.callbackContext.success(appCanLaunch ? 1 : 0);
            }
        });
    }

    // ==============================================================================================

    private void copyDeviceTokenFromFirebaseToMarketingCloud(final CallbackContext callbackContext) {
        try {
            // Hands the current Firebase token to the Marketing Cloud push manager; any exception,
            // such as an uninitialised SDK, makes the reply 0 instead of 1.
            MarketingCloudSdk
                    .getInstance()
                    .getPushMessageManager()
                    .setPushToken(FirebaseInstanceId.getInstance().getToken());
        } catch (Exception e) {
            callbackContext.success(0);
            return;
        }
        callbackContext.success(1);
    }

    // ==============================================================================================

    private void fetchStoredNotifications(JSONArray data, CallbackContext callbackContext) {
        Context context = getApplicationContext();
        // Stored pushes live in the private "PushNotifications" preferences, each under a key
        // prefixed "normal.notification." that holds a JSON text.
        SharedPreferences preferences = context.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        Map<String, ?> normalNotificationEntries = preferences.getAll();
        JSONArray jsonStoredNotificationList = new JSONArray();

        for (String key : normalNotificationEntries.keySet()) {
            if (key.startsWith("normal.notification.")) {
                // The fallback text cannot be parsed, so a missing value ends in the catch below
                // and is skipped.
                String jsonItem = preferences.getString(key, "{~invalid-json~|");
                try {
                    jsonStoredNotificationList.put(new JSONObject(jsonItem));
                } catch (JSONException err) {
                    // Entries that fail to parse are skipped before the removal step, so they stay
                    // stored and are retried on every later fetch.
                    continue;
                }
                // Removal is only queued in the editor; it takes effect when `apply` runs after
                // the reply.
                preferencesEditor.remove(key);
            }
        }
        try {
            // The optional first argument, when true, also cancels every notification the app is
            // showing; a non-boolean value is ignored and nothing is cancelled.
            boolean clear = data.length() > 0 ? data.getBoolean(0) : false;
            if (clear) {
                ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancelAll();
            }
        } catch (JSONException err) { }

        callbackContext.success(jsonStoredNotificationList);
        // Runs after the reply, so JavaScript already has the array; the returned entries are gone
        // from storage on the next fetch.
        preferencesEditor.apply();
    }

    // ==============================================================================================

    private void openDeviceSettings(CallbackContext callbackContext) {
        Intent settingsIntent;
        // Android O and later open the app's own notification settings page; older versions open
        // the app details screen, addressed by a "package:" URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsIntent = new Intent().setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getContext().getPackageName());
        } else {
            settingsIntent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + cordova.getContext().getPackageName()));
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        // Reply 1 only means the settings screen was started, not that the user changed anything.
        cordova.getActivity().startActivity(settingsIntent);
        callbackContext.success(1);
    }

    // ==============================================================================================

    private void isNotificationsChannelEnabled(CallbackContext callbackContext) {
        boolean isChannelEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager systemNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Only this channel's importance is checked; a channel not created yet counts as
            // enabled. Below Android O there are no channels, so the reply is always 1.
            NotificationChannel channel = systemNotificationManager.getNotificationChannel("com.salesforce.marketingcloud.DEFAULT_CHANNEL");
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                isChannelEnabled = false;
            }
            callbackContext.success(isChannelEnabled ? 1 : 0);
        } else {
            callbackContext.success(1);
        }
    }

    // ==============================================================================================

    private void setupSalesforceService(JSONArray data, CallbackContext callbackContext) {
        // Each step first sets the message naming what it is about to read, so the catch reports
        // the failing step. For example, a missing "caseConfiguration" reports "Missing Case
        // Configuration object", while the chat builder has already been replaced.
        String errorMessage = null;
        try {
            errorMessage = "Invalid Service SDK configuration object";
            JSONObject configuration = (JSONObject) data.get(0);

            errorMessage = "Missing Chat Configuration object";
            JSONObject chatConfiguration = (JSONObject) configuration.get("chatConfiguration");
            errorMessage = "Missing one or more Chat Configuration values";
            String liveAgentPod     = chatConfiguration.getString("liveAgentPod");
            String organizationId   = chatConfiguration.getString("orgId");
            String deploymentId     = chatConfiguration.getString("deploymentId");
            String buttonId         = chatConfiguration.getString("buttonId");
            // The library builder takes the values in the order org id, button id, deployment id,
            // live-agent pod, which differs from the read order above.
            _chatConfigurationBuilder = new ChatConfiguration.Builder(
                    organizationId, buttonId, deploymentId, liveAgentPod);

            errorMessage = "Missing Case Configuration object";
            JSONObject caseConfiguration = (JSONObject) configuration.get("caseConfiguration");
            errorMessage = "Missing Community URL or Case Action Name";
            String communityUrl = caseConfiguration.getString("communityUrl");
            String caseActionName = caseConfiguration.getString("caseActionName");
            // Both builders are kept in fields and are reused and mutated by later chat and case
            // calls, not rebuilt.
            _caseConfigurationBuilder = new CaseConfiguration.Builder(communityUrl, caseActionName);
        } catch (JSONException err) {
            callbackContext.error(errorMessage);
            return;
        }
        callbackContext.success(1);
    }

    // ==============================================================================================

    private void openChatWindow(JSONArray data, CallbackContext callbackContext) {
        String username;
        String email;
        try {
            // Argument 0 is the visitor name and argument 1 the email; a missing index throws
            // `JSONException` and gives the error reply.
            username = (String)data.get(0);
            email = (String)data.get(1);
        } catch (JSONException err) {
            callbackContext.error("No username or email provided");
            return;
        }
        // Must come before the builder calls below, because it resets the shared lists that they
        // attach.
        setupChatWithUsername(username, email);
        final Activity mainActivity = cordova.getActivity();
        _chatConfigurationBuilder.chatUserData(_chatUserData);
        _chatConfigurationBuilder.chatEntities(_chatEntities);
        // The chat UI skips the pre-chat form and starts minimized. The client is created
        // asynchronously, and its handler starts the session on the Cordova activity and then
        // replies success without a payload.
        ChatUI.configure(
                new ChatUIConfiguration.Builder()
                        .chatConfiguration(_chatConfigurationBuilder.build())
                        .disablePreChatView(true)
                        .defaultToMinimized(true)
                        .build()
        )
                .createClient(getApplicationContext())
                .onResult(new Async.ResultHandler<ChatUIClient>() {
                    @Override
                    public void handleResult(Async<?> async,
                                             ChatUIClient chatUIClient) {
                        chatUIClient.startChatSession(mainActivity);
                        callbackContext.success();
                    }
                });
    }

    // ----------------------------------------------------------------------------------------------

    private void setupChatWithUsername(String username, String email) {
        // Clearing first prevents user data and entities from an earlier chat opening from piling
        // up in the shared lists.
        _chatUserData.clear();
        _chatEntities.clear();
        _chatConfigurationBuilder.visitorName(username);
        // A single user-data entry labelled "Email" carries the address, and the entity field
        // below refers to it.
        ChatUserData chatUserData = new ChatUserData("Email", email, true, new String[0]);
        _chatUserData.add(chatUserData);
        // The field looks up a Contact by exact email match and creates one when none is found;
        // the resulting record is linked to the transcript's ContactId field.
        ChatEntityField chatEntityField = new ChatEntityField.Builder()
                .doFind(true)
                .doCreate(true)
                .isExactMatch(true)
                .build("Email", chatUserData);
        ChatEntity chatEntity = new ChatEntity.Builder()
                .showOnCreate(true)
                .addChatEntityField(chatEntityField)
                .linkToTranscriptField("ContactId")
                .build("Contact");
        _chatEntities.add(chatEntity);
    }

    // ==============================================================================================

    private Context getApplicationContext() {
        // Helpers that need a context use the application context of the Cordova activity rather
        // than the activity itself.
        return cordova.getActivity().getApplicationContext();
    }

    // ==============================================================================================

    private void determineIfSupportTeamAvailableForChat(final CallbackContext callbackContext) {
        // Builds a configuration from the current chat builder, including any user data left from
        // the last chat opening, and asks for agent availability asynchronously.
        ChatCore
                .configureAgentAvailability(_chatConfigurationBuilder.build())
                .check()
                .onResult(new Async.ResultHandler<AvailabilityState>() {
                    @Override
                    public void handleResult(Async<?> async,
                                             AvailabilityState availabilityState) {
                        // Unknown becomes an error reply, no agents becomes 0 and available agents
                        // becomes 1.
                        switch (availabilityState.getStatus()) {
                            case Unknown:
                                callbackContext.error("Unknown error");
                                break;
                            case NoAgentsAvailable:
                                callbackContext.success(0);
                                break;
                            case AgentsAvailable:
                                callbackContext.success(1);
                                break;
                        }
                    }
                });
    }

    // ==============================================================================================

    private void openCaseCreationWindow(JSONArray data, CallbackContext callbackContext) {
        String username;
        String email;
        try {
            username = (String)data.get(0);
            email = (String)data.get(1);
        } catch (JSONException err) {
            callbackContext.error("No username or email provided");
            return;
        }
        // Every case gets status New, a fixed subject, and the caller's email and name as hidden
        // fields captured from the arguments.
        CaseClientCallbacks caseClientCallbacks = new CaseClientCallbacks() {
            @Override
            public Map<String, String> getHiddenFields() {
                Map<String, String> fields = new HashMap<>();
                fields.put("Status", "New");
                fields.put("Subject", "Android App - Read description");
                fields.put("SuppliedEmail", email);
                fields.put("SuppliedName", username);
                return fields;
            }
        };
        final Activity mainActivity = cordova.getActivity();
        // The case UI is reconfigured with these callbacks on every call. Its client is then
        // fetched asynchronously and launched on the activity before the empty success reply.
        CaseUI.with(mainActivity).configure(
                CaseUIConfiguration.create(
                        _caseConfigurationBuilder.callbacks(caseClientCallbacks).build()
                )
        );
        CaseUI.with(mainActivity).uiClient().onResult(new Async.ResultHandler<CaseUIClient>() {
            @Override
            public void handleResult(Async<?> async,
                                     CaseUIClient caseUIClient) {
                caseUIClient.launch(mainActivity);
                callbackContext.success();
            }
        });
    }

    // ==============================================================================================

    private void startAccelerometerStream(JSONArray data, final CallbackContext callbackContext) {
        // When `initialize` found no accelerometer, the caller gets the error "no-exists" and no
        // callback is stored.
        if (_motionSensor == null) {
            callbackContext.error("no-exists");
            return;
        }
        // Read new frequency if passed
        double newFrequency;
        try {
            newFrequency = data.getDouble(0);
        } catch (JSONException e) {
            // A missing or non-numeric first argument falls back to 30 Hz.
            newFrequency = 30;
        }
        // Configure new sampling rate for the motion sensor in microseconds
        _motionSensorSamplingInterval = (int)(1.0 / newFrequency * 1_000_000);
        // Drop the previous callback in case there was one and keep
        // newly passed callbackContext as a new valid listener
        if (_motionSensorCallback != null) {
            // The replaced callback is deleted from the JavaScript callback registry, so the
            // earlier caller stops being tracked there.
            removeCallbackWithId(_motionSensorCallback.getCallbackId());
        }
        _motionSensorCallback = callbackContext;
        // Starts notifications
        resumeAccelerometerStream(null);
        // Keep alive this callback with data
        PluginResult result = new PluginResult(PluginResult.Status.OK, 1);
        // Keeping the callback open lets each later sensor sample be delivered to this same
        // JavaScript callback.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    // ==============================================================================================

    private void resumeAccelerometerStream(final CallbackContext callbackContext) {
        if (_motionSensor != null) {
            Log.d(TAG, "ARRANCAMELA POLLA");
            // The stored period is passed as the sampling-rate argument, which the sensor
            // framework reads as microseconds.
            _sensorManager.registerListener(this, _motionSensor, _motionSensorSamplingInterval);
        }
        if (callbackContext != null) {
            // Replies 1 when a sensor exists and listening resumed, and 0 when there is no
            // accelerometer and nothing was registered.
            callbackContext.success((_motionSensor != null) ? 1 : 0);
        }
    }

    // ==============================================================================================

    private void pauseAccelerometerStream(final CallbackContext callbackContext) {
        // Unregisters this listener from every sensor. `_motionSensorCallback` is kept, so a later
        // resume sends samples to the same callback again.
        _sensorManager.unregisterListener(this);
        if (callbackContext != null) {
            callbackContext.success(1);
        }
    }

    // ==============================================================================================

    private void stopAccelerometerStream(final CallbackContext callbackContext) {
        // Stopping unregisters exactly as pausing does, then replies 1 itself.
        pauseAccelerometerStream(null);
        callbackContext.success(1);
    }

    // ==============================================================================================

    private boolean isRunningInLowPowerMode() {
        PowerManager powerManager = (PowerManager)_cordovaActivity.getSystemService(Context.POWER_SERVICE);
        // `isPowerSaveMode` needs API 21; older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android5's SDK
            return powerManager.isPowerSaveMode();
        } else {
            return false;
        }
    }

    // ----------------------------------------------------------------------------------------------

    private float getBatteryLevel() {
        // Passing a null receiver returns the sticky battery-status intent without registering
        // anything.
        Intent batteryIntent =
                _cordovaActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(level == -1 || scale == -1) {
            return 0.0f;
        }
        // For example, level 45 on scale 50 gives 0.9 × 100 = 90.0.
        return ((float)level / scale) * 100.0f;
    }

    // ----------------------------------------------------------------------------------------------

    private long getTotalDiskSpaceInBytes() {
        // Despite the helper's name, it returns total bytes. When the two sizes differ the
        // external one is chosen, and when they are equal both are the same, so the result is
        // always the external storage figure.
        long sizeOfMobile   = getAvailableBytesForPath(Environment.getDataDirectory().getPath());
        long sizeOfExternal = getAvailableBytesForPath(Environment.getExternalStorageDirectory().getPath());
        return (sizeOfMobile != sizeOfExternal) ? sizeOfExternal : sizeOfMobile;
    }

    private long getAvailableDiskSpaceInBytes() {
        // Same choice as above, using free bytes available to the app; the result is always the
        // external storage value.
        long sizeOfMobile   = getFreeBytesForPath(Environment.getDataDirectory().getPath());
        long sizeOfExternal = getFreeBytesForPath(Environment.getExternalStorageDirectory().getPath());
        return (sizeOfMobile != sizeOfExternal) ? sizeOfExternal : sizeOfMobile;
    }

    // ----------------------------------------------------------------------------------------------

    private void getDirectoryDiskSpaceInBytes(final JSONArray data, final CallbackContext callbackContext) {
        // The directory walk can touch many files, so it runs on a pool thread and replies from
        // there.
        cordova.getThreadPool().execute(new SwissRunnable(callbackContext) {
            @Override
            public void run() {
                String targetPath;
                long size = 0;
                try {
                    targetPath = (String) data.get(0);
                } catch (JSONException e) {
                    this.callbackContext.error("Invalid or missing path");
                    return;
                }
                File targetDir;
                try {
                    targetDir = new File(targetPath.replace("file://", ""));
                    // Local aux variables
                    Stack<File> dirlist = new Stack<File>();
                    // Prepare list
                    dirlist.clear();
                    // An explicit stack gives a depth-first walk without recursion: directories
                    // are pushed for later and only regular files add their length.
                    dirlist.push(targetDir);
                    while (!dirlist.isEmpty()) {
                        File dirCurrent = dirlist.pop();
                        // `listFiles` returns null for a path that is not a readable directory, so
                        // a plain file path or a missing path adds nothing and the reply is "0".
                        File[] fileList = dirCurrent.listFiles();
                        if (fileList != null) {
                            for (File f : fileList) {
                                if (f.isDirectory())
                                    dirlist.push(f);
                                else
                                    size += f.length();
                            }
                        }
                    }
                } catch (Exception e) {}
                // The total is sent as a string because it is a long.
                callbackContext.success(String.valueOf(size));
            }
        });
    }

    // ----------------------------------------------------------------------------------------------

    private long getAvailableBytesForPath(final String path) {
        // `StatFs` is built outside the try, so a bad path throws to the caller, while a failure
        // inside `getTotalBytes` yields 0.
        StatFs fs = new StatFs(path);
        long currentSize = 0;
        try {
            currentSize = fs.getTotalBytes();
        } catch (Exception e) {}
        return currentSize;
    }

    private long getFreeBytesForPath(final String path) {
        // Same pattern as above, but reads the bytes available to the app.
        StatFs fs = new StatFs(path);
        long currentSize = 0;
        try {
            currentSize = fs.getAvailableBytes();
        } catch (Exception e) {}
        return currentSize;
    }

    // ==============================================================================================

    private void removeCallbackWithId(final String callbackId) {
        final CordovaWebView webView = this.webView;
        // Web view JavaScript must be evaluated on the UI thread, so the deletion is posted there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Deletes the entry for this id from `cordova.callbacks`, so JavaScript stops
                // holding the old accelerometer callback.
                webView.getEngine().evaluateJavascript("delete cordova.callbacks[\"" + callbackId + "\"]", null);
            }
        });
    }

    // ==============================================================================================

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Check type of sensor
        if (event.sensor.getType() != _kMotionSensorType) {
            // Events from any other sensor type are ignored.
            return;
        }

        // Check if we have any listener
        if (_motionSensorCallback == null) {
            // Without a stored callback there is nowhere to send the sample.
            return;
        }

        // Check if accuracy is at least medium... otherwise,
        // the outcome is going to look ugly in the app
        if (event.accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            // Sensor status constants rise with quality, so only medium and high accuracy readings
            // get through.
            return;
        }

        // Each axis is divided by 9.81 to convert m/s² to g; a device lying flat reads about 9.81
        // on z, which becomes 1.0.
        double gravities[] = {event.values[0]/9.81, event.values[1]/9.81, event.values[2]/9.81};

        // Generate JSON object
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("x", gravities[0]);    // m/s² to g
            jsonData.put("y", gravities[1]);    // m/s² to g
            jsonData.put("z", gravities[2]);    // m/s² to g
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonData);
            // Keeping the callback lets the stream go on after each sample; a `JSONException` just
            // drops that one sample.
            result.setKeepCallback(true);
            _motionSensorCallback.sendPluginResult(result);
        } catch (JSONException err) {
        }
    }

    /**
     * Accuracy is checked on each event in `onSensorChanged`, so change notifications need no
     * handling.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    // ==============================================================================================

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Must run before any action: it sets the activity, sensor manager and accelerometer that
        // the other helpers read. `getDefaultSensor` returns null on devices without an
        // accelerometer, and `startAccelerometerStream` then replies "no-exists".
        super.initialize(cordova, webView);
        this._cordovaActivity = this.cordova.getActivity();

        // Instantiate motion sensor to track acceleration
        _sensorManager = (SensorManager)
                _cordovaActivity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        _motionSensor = _sensorManager.getDefaultSensor(_kMotionSensorType);
    }

    @Override
    public void onDestroy() {
        // Unregistering before the plugin is torn down stops sensor events from reaching a
        // destroyed plugin.
        _sensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
