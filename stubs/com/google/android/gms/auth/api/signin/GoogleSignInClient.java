/*
 * Stand-in for Google Sign-In's client (a sign-in service, not rebuilt here): its sign-in intent
 * starts a stand-in sign-in screen, whose result carries either the ID token or a status.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.STAND_IN_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_EMAIL_REQUESTED = "email_requested";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_EMAIL_REQUESTED, options.emailRequested);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
