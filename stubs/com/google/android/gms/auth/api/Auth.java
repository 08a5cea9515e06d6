/*
 * Stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() { }
}
