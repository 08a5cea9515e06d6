/*
 * A Cordova plugin that signs a user in with Facebook or Google and sends the outcome back to
 * JavaScript. initialize gets FirebaseAuth, registers this object as its auth-state listener and
 * sets up both providers. execute stores the caller's CallbackContext and starts a provider flow.
 * Each flow runs in another activity whose result comes back through onActivityResult. Facebook
 * success triggers a Graph profile request whose data is sent back directly. Google success
 * becomes a Firebase credential sign-in, and onAuthStateChanged then sends the email and ID token.
 * Every reply goes through the signalPlugin helpers to the most recently stored callback.
 */
package com.evderex.signinproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AuthStateListener so Firebase sign-in changes, including the one caused by the Google
 * flow, produce a reply.
 */
public class SignInProvidersPlugin extends CordovaPlugin implements FirebaseAuth.AuthStateListener {
  private final String TAG = "SignInProvidersPlugin";
  /**
   * Overwritten by every execute call, so a reply always goes to the latest caller and an earlier
   * pending call gets none; null until the first execute, which makes the helpers drop any reply.
   */
  private CallbackContext callbackContext;

  private FirebaseAuth _firebaseAuth = null;

  //////////////////////
  // Cordova plug-in lifecycle management.
  //

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    _firebaseAuth = FirebaseAuth.getInstance();
    // Paired with removeAuthStateListener in onDestroy; Firebase also invokes the listener right
    // after registration, so an already signed-in user can produce a token reply.
    _firebaseAuth.addAuthStateListener(this);

    // initialize sign-in providers (i.e. Facebook, Google).
    configureFacebookSignIn();
    // Both configure calls must run here because onActivityResult and the launch methods use the
    // request code, callback manager and Google client they set.
    configureGoogleSignIn();
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
    // Returning false makes Cordova treat the action as unknown; signInWithTwitter returns true
    // but never replies.
    boolean fnExists = true;
    this.callbackContext = callbackContext;

    try {
      if ("signInWithFacebook".equals(action)) {
        launchFacebookSignIn();
      }
      else if ("signInWithGoogle".equals(action)) {
        launchGoogleSignIn();
      }
      else if ("signInWithTwitter".equals(action)) {
        // Twitter sign-in is accepted but not implemented.
      }
      else {
        fnExists = false;
      }
    } catch (IllegalStateException e) {
      // Only IllegalStateException from the launch methods is caught and reported; fnExists stays
      // true so Cordova does not also report an invalid action.
      callbackContext.error("IllegalStateException: " + e.getMessage());
    }

    return fnExists;
  }

  @Override
  public void onDestroy() {
    _firebaseAuth.removeAuthStateListener(this);
    super.onDestroy();
  }

  //
  // end Cordova plug-in lifecycle management.
  //////////////////////

  //////////////////////
  // Cordova plug-in intent result handling.
  //

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Facebook's callback manager forwards this result to the FacebookCallback registered in
    // configureFacebookSignIn.
    if (requestCode == kFACEBOOK_SIGN_IN_REQUEST_CODE) {
      _facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }
    else if (requestCode == RC_SIGN_IN) { // Google Sign-In
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
      if (result.isSuccess()) {
        // The Google ID token, available because requestIdToken was set in configureGoogleSignIn,
        // becomes a Firebase credential; no access token is passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(result.getSignInAccount().getIdToken(), null);
        // Success reaches the caller through onAuthStateChanged, which sends the email and ID
        // token; only a failure is sent from here.
        _firebaseAuth.signInWithCredential(credential).addOnCompleteListener(
            new OnCompleteListener<AuthResult>() {
              @Override
              public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                  signalPluginError("SignInProvidersPlugin: signInWithGoogle failed: " + task.getException().getMessage());
                }
              }
            });
      } else {
        int statusCode = result.getStatus().getStatusCode();
        if (statusCode == 12501) { // sign-in cancelled by the user
          // Same string that Facebook's onCancel sends, so JavaScript can detect a cancel from
          // either provider the same way.
          signalPluginError("_USER_CANCELLED_");
        } else {
          // Other failures are sent as an object with the status message and numeric code; a
          // JSONException leaves whatever fields were already put.
          JSONObject jsResult = new JSONObject();
          try {
            jsResult.put("message", result.getStatus().getStatusMessage());
            jsResult.put("code", statusCode);
          } catch (JSONException e) {
            // ignore
          }
          signalPluginError(jsResult);
        }
      }
    }
  }

  //
  // end Cordova plug-in intent result handling.
  //////////////////////

  //////////////////////
  // Facebook sign-in handling.
  //

  private int kFACEBOOK_SIGN_IN_REQUEST_CODE;
  private CallbackManager _facebookCallbackManager;

  private void configureFacebookSignIn() {
    // Must equal the request code LoginManager uses for its login activity, or onActivityResult
    // would never route the Facebook result.
    kFACEBOOK_SIGN_IN_REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    _facebookCallbackManager = CallbackManager.Factory.create();
    // Registered once at initialize; every later logIn reports through this single callback.
    LoginManager.getInstance().registerCallback(_facebookCallbackManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(final LoginResult loginResult) {
            GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                  @Override
                  public void onCompleted(JSONObject object, GraphResponse response) {
                    // Failure reply [false, "", 0], sent on the success channel, so JavaScript
                    // must check the first element rather than rely on the error callback.
                    JSONArray result = new JSONArray();
                    result.put(false);
                    result.put("");
                    result.put(0);

                    if (response.getError() != null) {
                      // We errored...
                      signalPluginSuccess(result);
                    } else {
                      try {
                        // A missing id throws JSONException before result is replaced, so the
                        // catch below sends the failure array; on success the reply is [true, id,
                        // first name, last name, email], with empty names and null email when
                        // absent.
                        String uid = object.getString("id");
                        String given_name = object.has("first_name") ? object.getString("first_name") : "";
                        String family_name = object.has("last_name") ? object.getString("last_name") : "";

                        String email = object.has("email") ? object.getString("email") : null;

                        // We have the data we care about, go back to the plugin layer!
                        result = new JSONArray();
                        result.put(true);
                        result.put(uid);
                        result.put(given_name);
                        result.put(family_name);
                        result.put(email);

                        signalPluginSuccess(result);
                      } catch (JSONException e) {
                        signalPluginSuccess(result);
                      }
                    }
                  }
                });

            // Email is asked for only if the user did not decline it in this login, so a declined
            // email leaves the email slot null.
            boolean fbEmailAccessGranted = !loginResult.getRecentlyDeniedPermissions().contains("email");

            Bundle parameters = new Bundle();
            parameters.putString(
                "fields",
                "id,first_name,last_name" + (fbEmailAccessGranted ? ",email" : "")
            );
            request.setParameters(parameters);
            // Runs asynchronously; the reply is sent from onCompleted above once the Graph
            // response arrives.
            request.executeAsync();
          }
          @Override
          public void onCancel() {
            signalPluginError("_USER_CANCELLED_");
          }
          @Override
          public void onError(FacebookException error) {
            signalPluginError("SignInProvidersPlugin: signInWithFacebook failed: " + error.getMessage());
          }
        });
  }

  private void launchFacebookSignIn() {
    // Makes Cordova deliver the login activity's result to this plugin's onActivityResult.
    this.cordova.setActivityResultCallback(this);

    final int kRequestedPermissionCount = 2;
    Set<String> reqPermissions = new HashSet<>(kRequestedPermissionCount);
    reqPermissions.add("email");
    reqPermissions.add("public_profile");

    // Clearing the token and logging out first means logIn starts from no Facebook session.
    AccessToken.setCurrentAccessToken(null);
    LoginManager.getInstance().logOut();
    LoginManager.getInstance().logIn(this.cordova.getActivity(), reqPermissions);
  }

  //
  // end Facebook sign-in handling.
  //////////////////////

  //////////////////////
  // Google sign-in handling.
  //

  private static final int RC_SIGN_IN = 9000;
  private GoogleSignInClient _googleSignInClient = null;

  private void configureGoogleSignIn() {
    Activity cordovaActivity = this.cordova.getActivity();
    Context applicationContext = cordovaActivity.getApplicationContext();
    String packageName = applicationContext.getPackageName();
    // Looks the client id up by resource name at runtime; if no such string exists getIdentifier
    // returns 0 and getString throws Resources.NotFoundException during initialize.
    String stringDefaultWebClientId =
        applicationContext.getString(applicationContext.getResources().getIdentifier("default_web_client_id", "string", packageName));

    // The ID token requested here is what onActivityResult exchanges for a Firebase credential.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(stringDefaultWebClientId)
        .build();

    _googleSignInClient = GoogleSignIn.getClient(cordovaActivity, gso);
  }

  private void launchGoogleSignIn() {
    this.cordova.setActivityResultCallback(this);

    final Activity cordovaActivity = this.cordova.getActivity();
    final Intent signInIntent = _googleSignInClient.getSignInIntent();

    // Signing out of Firebase fires onAuthStateChanged with no user, which sends nothing; the
    // Google sign-out must finish before the chooser is launched so a cached account is not
    // reused.
    _firebaseAuth.signOut();
    _googleSignInClient.signOut().addOnCompleteListener(
        cordovaActivity,
        new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            // RC_SIGN_IN selects the Google branch in onActivityResult; the listener is tied to
            // the activity and is removed if it stops first.
            cordovaActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
          }
        });
  }

  //
  // end Google sign-in handling.
  //////////////////////

  //////////////////////
  // Firebase authentication state lifecycle management.
  //

  // FirebaseAuth.AuthStateListener handler.
  @Override
  public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
    final FirebaseUser user = _firebaseAuth.getCurrentUser();
    // A signed-out state sends no reply.
    if (user != null) {
      // false returns the cached token unless it has expired, in which case a fresh one is
      // fetched.
      user.getIdToken(false).addOnCompleteListener(
          new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
              if (task.isSuccessful()) {
                // Create an array suitable for JSON serialization.
                JSONArray result = new JSONArray();
                // Reply is [email, ID token]; the email can be null for accounts without one.
                result.put(user.getEmail());
                result.put(task.getResult().getToken());

                signalPluginSuccess(result);
              } else {
                // Token failure is sent as {message: "_COULD_NOT_FETCH_USER_TOKEN_", code: -1}.
                JSONObject jsResult = new JSONObject();
                try {
                  jsResult.put("message", "_COULD_NOT_FETCH_USER_TOKEN_");
                  jsResult.put("code", -1);
                } catch (JSONException e) {
                  // ignore
                }
                signalPluginError(jsResult);
              }
            }
          }
      );
    }
  }

  //
  // end Firebase authentication lifecycle management.
  //////////////////////

  //////////////////////
  // Utility methods.
  //

  private void signalPluginSuccess(final String pluginResult) {
    // Each helper reads the field once and returns silently when no caller is stored; Cordova also
    // ignores a second reply to a context already finished, so each execute gets one answer at
    // most.
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.success(pluginResult);
  }

  private void signalPluginSuccess(final int pluginResult) {
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.success(pluginResult);
  }

  private void signalPluginSuccess(final JSONObject pluginResult) {
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.success(pluginResult);
  }

  /**
   * Used for both the Facebook profile array and the Firebase email-and-token array.
   */
  private void signalPluginSuccess(final JSONArray pluginResult) {
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.success(pluginResult);
  }

  /**
   * Carries the cancel marker and provider exception messages.
   */
  private void signalPluginError(final String pluginResult) {
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.error(pluginResult);
  }

  private void signalPluginError(final int pluginResult) {
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.error(pluginResult);
  }

  /**
   * Carries the Google status failures and the token-fetch failure, each with message and code
   * fields.
   */
  private void signalPluginError(final JSONObject pluginResult) {
    final CallbackContext lastCallbackContext = this.callbackContext;
    if (lastCallbackContext == null) {
      return;
    }

    lastCallbackContext.error(pluginResult);
  }

  //
  // end Utility methods.
  //////////////////////
}
