/*
 * Stand-in for a Firebase Auth user (a sign-in service, not rebuilt here): its ID token is the one
 * the stand-in issued at sign-in.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;
    private final String idToken;

    FirebaseUser(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
