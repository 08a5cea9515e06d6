/*
 * Checks that getDeviceId answers a lowercase UUID followed by a device description, and that a
 * second call answers the identical message.
 */
package com.evderex.deviceId;

import static org.junit.Assert.assertTrue;

import com.evderex.android.sonova.hansaton.RunningApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class DeviceIdPluginTest extends RunningApp {

    @Test
    public void getDeviceIdMakesOneIdAndKeepsIt() throws Exception {
        PluginResult first = call("DeviceId", "getDeviceId", "[]").next();
        String id = first.getStrMessage();
        assertTrue(id, id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12} - robolectric\\.robolectric @ Android .+"));
        // Comparing against the first message rather than a fixed string shows the id is kept, not
        // made anew.
        assertResult(PluginResult.Status.OK, first.getMessage(), call("DeviceId", "getDeviceId", "[]").next());
    }
}
