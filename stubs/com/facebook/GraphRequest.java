/*
 * Stand-in for the Facebook SDK's Graph API request (a sign-in service, not rebuilt here): a "me"
 * request answers, on the main thread, with the requested fields that the token's user has.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(new FacebookException("An access token is required")));
                    return;
                }
                JSONObject me = new JSONObject();
                for (String field : parameters.getString("fields", "id").split(",")) {
                    try {
                        me.putOpt(field, accessToken.getUser().opt(field));
                    } catch (JSONException e) {
                        // putOpt only throws for non-finite numbers, which no user field holds.
                    }
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
