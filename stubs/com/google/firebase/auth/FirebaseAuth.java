/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt here): signing in with a Google
 * credential makes a user whose email is the Google ID token's "email" claim, and every listener
 * hears of each sign-in and sign-out, and once when it is added. A token that is no JWT fails.
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split("\\.");
        if (parts.length != 3) {
            return Tasks.forException(new IllegalArgumentException("the ID token is malformed"));
        }
        currentUser = new FirebaseUser(emailClaimOf(parts[1]), UUID.randomUUID().toString());
        notifyListeners();
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    /** The "email" claim of a JWT's payload, or null when the payload has none or is unreadable. */
    private static String emailClaimOf(String payload) {
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
            return claims.has("email") ? claims.getString("email") : null;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
