/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt here): it stands
 * for the user that the stand-in login screen returned.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final JSONObject user;

    /** user: the user's id and whichever of first_name, last_name and email the login gave. */
    public AccessToken(JSONObject user) {
        this.user = user;
    }

    JSONObject getUser() {
        return user;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
