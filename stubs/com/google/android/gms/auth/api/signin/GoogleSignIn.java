/*
 * Stand-in for Google Sign-In's client factory (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {

    private GoogleSignIn() { }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
