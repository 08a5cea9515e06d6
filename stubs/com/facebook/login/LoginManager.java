/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt here): logIn starts
 * a stand-in login screen for result, and the registered callback reads that screen's result.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    /** The login screen's action; its intent carries the requested permissions. */
    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * A result carries the user's fields as string extras under their Graph names, the denied
     * permissions as a string list, or an error message.
     */
    public static final String[] USER_FIELDS = {"id", "first_name", "last_name", "email"};
    public static final String EXTRA_DENIED_PERMISSIONS = "denied_permissions";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (data != null && data.hasExtra(EXTRA_ERROR)) {
                            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                        } else if (resultCode == Activity.RESULT_OK && data != null) {
                            AccessToken accessToken = new AccessToken(userOf(data));
                            AccessToken.setCurrentAccessToken(accessToken);
                            ArrayList<String> denied = data.getStringArrayListExtra(EXTRA_DENIED_PERMISSIONS);
                            callback.onSuccess(new LoginResult(accessToken,
                                    denied == null ? new HashSet<String>() : new HashSet<>(denied)));
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    private static JSONObject userOf(Intent data) {
        JSONObject user = new JSONObject();
        for (String field : USER_FIELDS) {
            try {
                user.putOpt(field, data.getStringExtra(field));
            } catch (JSONException e) {
                // putOpt only throws for non-finite numbers.
            }
        }
        return user;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }
}
