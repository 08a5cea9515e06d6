/*
 * Checks that every listed plugin service is registered and answers an unknown action as
 * INVALID_ACTION.
 */
package com.evderex.android.sonova.hansaton;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class PluginsTest extends RunningApp {

    @Test
    public void everyPluginIsRegisteredAndAnswersAnUnknownActionAsInvalid() throws Exception {
        for (String service : new String[] {"AdMob", "DeviceId", "LocalNotifications", "NativeAudio",
                "NativeHttpRequest", "SignInProviders", "SwissArmyKnife"}) {
            // An unregistered service would come back from call as CLASS_NOT_FOUND_EXCEPTION and
            // fail this assertion.
            assertResult(PluginResult.Status.INVALID_ACTION, "\"Invalid action\"", call(service, "noSuchAction", "[]").next());
        }
    }
}
