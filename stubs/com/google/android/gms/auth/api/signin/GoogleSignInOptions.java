/*
 * Stand-in for Google Sign-In's options (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only the email flag and the server client ID, while the public class also carries the
 * requested scopes and other sign-in settings.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean emailRequested;
    final String serverClientId;

    private GoogleSignInOptions(boolean emailRequested, String serverClientId) {
        this.emailRequested = emailRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean emailRequested;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            emailRequested = options.emailRequested;
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested, serverClientId);
        }
    }
}
