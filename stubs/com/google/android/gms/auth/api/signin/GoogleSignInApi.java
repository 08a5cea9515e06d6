/*
 * Stand-in for Google Sign-In's API (a sign-in service, not rebuilt here): it reads the result of
 * the stand-in sign-in screen that GoogleSignInClient.getSignInIntent starts.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** The status code of a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN);
        if (idToken != null) {
            return new GoogleSignInResult(new GoogleSignInAccount(idToken), Status.RESULT_SUCCESS);
        }
        if (data == null || !data.hasExtra(GoogleSignInClient.EXTRA_STATUS_CODE)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        return new GoogleSignInResult(null, new Status(
                data.getIntExtra(GoogleSignInClient.EXTRA_STATUS_CODE, SIGN_IN_CANCELLED),
                data.getStringExtra(GoogleSignInClient.EXTRA_STATUS_MESSAGE)));
    }
}
