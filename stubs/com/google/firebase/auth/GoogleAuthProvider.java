/*
 * Stand-in for Firebase Auth's Google provider (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() { }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
