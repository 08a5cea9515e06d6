package com.evderex.android.sonova.hansaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity under Robolectric, with the app's Application and config.xml, and makes the
 * web layer's calls through the activity's plugin manager as Cordova's PluginManager.exec does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    protected MainActivity activity;
    protected CordovaWebView appView;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
    }

    /** WorkManager keeps its instance in statics that outlive the test's Application. */
    @After
    public void resetWorkManager() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** Runs service.action with the JSON array rawArgs; the results arrive on the returned call. */
    protected Call call(String service, String action, String rawArgs) {
        Call call = new Call(service + "." + action, appView);
        CordovaPlugin plugin = plugin(service);
        try {
            if (plugin == null) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            } else if (!plugin.execute(action, rawArgs, call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            call.error(e.getMessage());
        }
        return call;
    }

    protected static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        assertNotNull("no result", result);
        assertEquals(message, result.getMessage());
        assertEquals(status.ordinal(), result.getStatus());
    }

    /** A call's callback, which keeps the results that Cordova would hand to the web layer. */
    protected static class Call extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Call(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            // Cordova drops what comes after a result that did not keep the callback.
            if (!isFinished()) {
                results.add(pluginResult);
            }
            super.sendPluginResult(pluginResult);
        }

        /** The next result, running the main looper while waiting up to timeoutMillis; else null. */
        public PluginResult next(long timeoutMillis) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                PluginResult result = results.poll();
                if (result != null || System.currentTimeMillis() >= end) {
                    return result;
                }
                Thread.sleep(10);
            }
        }

        public PluginResult next() throws InterruptedException {
            return next(5000);
        }
    }
}
