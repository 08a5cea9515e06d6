/*
 * Tests the SignInProviders plugin's Facebook and Google sign-in by answering the screen each call
 * opens, instead of reaching a provider. signIn starts the action and runs the main looper so the
 * plugin can start its screen for a result. It then feeds resultCode and data back to that screen
 * as a finished activity would, and returns the first result. The tests check the user array on
 * success and the error on a cancel or failure.
 */
package com.evderex.signinproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.evderex.android.sonova.hansaton.RunningApp;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;

public class SignInProvidersPluginTest extends RunningApp {

    /** Starts the sign-in and answers the screen it opened with resultCode and data. */
    private PluginResult signIn(String action, int resultCode, Intent data) throws Exception {
        Call call = call("SignInProviders", action, "[]");
        // Idling first lets a posted start of the screen run, so the started intent is recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, data);
        return call.next();
    }

    private static Intent facebookUser() {
        return new Intent().putExtra("id", "1001").putExtra("first_name", "Ada")
                .putExtra("last_name", "Lovelace").putExtra("email", "ada@example.org");
    }

    @Test
    public void signInWithFacebookAnswersTheUser() throws Exception {
        // The Facebook answer is [signed in, id, first name, last name, email].
        assertResult(PluginResult.Status.OK, "[true,\"1001\",\"Ada\",\"Lovelace\",\"ada@example.org\"]",
                signIn("signInWithFacebook", Activity.RESULT_OK, facebookUser()));
    }

    @Test
    public void signInWithFacebookLeavesTheEmailOutWhenItsPermissionIsDenied() throws Exception {
        Intent user = facebookUser().putStringArrayListExtra(LoginManager.EXTRA_DENIED_PERMISSIONS,
                new ArrayList<>(Collections.singletonList("email")));
        // Denying the email permission puts null in the email slot and leaves the rest as they
        // were.
        assertResult(PluginResult.Status.OK, "[true,\"1001\",\"Ada\",\"Lovelace\",null]",
                signIn("signInWithFacebook", Activity.RESULT_OK, user));
    }

    @Test
    public void signInWithFacebookCancelled() throws Exception {
        assertResult(PluginResult.Status.ERROR, "\"_USER_CANCELLED_\"",
                signIn("signInWithFacebook", Activity.RESULT_CANCELED, null));
    }

    @Test
    public void signInWithGoogleAnswersTheEmailAndTheFirebaseToken() throws Exception {
        // Builds an ID token whose middle segment is the URL-safe, unpadded Base64 of a claims
        // object holding only the email; the outer segments are fixed text.
        String claims = Base64.encodeToString("{\"email\":\"ada@example.org\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + claims + ".c2ln";
        PluginResult result = signIn("signInWithGoogle", Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInClient.EXTRA_ID_TOKEN, idToken));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONArray user = new JSONArray(result.getMessage());
        assertEquals("ada@example.org", user.getString(0));
        // The second entry must differ from the ID token that was passed in.
        assertNotEquals(idToken, user.getString(1));
    }

    @Test
    public void signInWithGoogleCancelledOrFailed() throws Exception {
        assertResult(PluginResult.Status.ERROR, "\"_USER_CANCELLED_\"",
                signIn("signInWithGoogle", Activity.RESULT_CANCELED, null));
        // With a status code and message in the data, the cancel becomes a JSON error object
        // rather than the cancel marker.
        assertResult(PluginResult.Status.ERROR, "{\"message\":\"Network error\",\"code\":7}",
                signIn("signInWithGoogle", Activity.RESULT_CANCELED, new Intent()
                        .putExtra(GoogleSignInClient.EXTRA_STATUS_CODE, 7)
                        .putExtra(GoogleSignInClient.EXTRA_STATUS_MESSAGE, "Network error")));
        // The single-segment "token" is rejected as malformed even though the result is RESULT_OK.
        assertResult(PluginResult.Status.ERROR, "\"SignInProvidersPlugin: signInWithGoogle failed: the ID token is malformed\"",
                signIn("signInWithGoogle", Activity.RESULT_OK, new Intent().putExtra(GoogleSignInClient.EXTRA_ID_TOKEN, "token")));
    }
}
