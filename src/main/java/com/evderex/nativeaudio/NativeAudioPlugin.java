/*
 * Cordova plugin that lets JavaScript watch and set the music stream volume and takes over the
 * hardware volume keys. On the first call, execute fetches the AudioManager and binds the volume
 * keys to that stream. The start action installs this class as the web view's key listener and
 * registers one AudioContentObserver on system settings, whose callback then receives volume
 * fractions. The stop action and onDestroy both go through removeVolumeObserver, which sends a
 * final result, unregisters the observer and clears it, so a later start can create a new one.
 */
package com.evderex.nativeaudio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeAudioPlugin extends CordovaPlugin implements View.OnKeyListener
{

  private final String TAG = "NativeAudioPlugin";
  private int kStreamType = AudioManager.STREAM_MUSIC;
  private AudioContentObserver _volumeObserver;
  private AudioManager _audioManager;

  private void init()
  {
  }

  public NativeAudioPlugin()
  {
  }

  @Override
  public boolean execute(String action, JSONArray data, final CallbackContext callbackContext)
  {
    boolean validRequest = true;
    final Activity activity = this.cordova.getActivity();
    Context context = activity.getApplicationContext();
    // _audioManager is shared with onKey, and the key listener is only installed further down,
    // after this has run; onDestroy sets it back to null, so the next execute fetches it again.
    if(_audioManager == null)
    {
      _audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

      // hardware volume keys control kStreamType while this activity is in front
      activity.setVolumeControlStream(kStreamType);
    }

    try
    {
      if ("startListeningToAudioVolumeUpdates".equals(action))
      {
        // set listener in cordova to separate events depending on
        // volume up/down
        webView.getView().setOnKeyListener(this);

        // Only one observer may be registered at a time. A second start reports an error on its
        // own new callback, while the first callback keeps receiving updates.
        if (_volumeObserver == null)
        {
          _volumeObserver = new AudioContentObserver(_audioManager, callbackContext, kStreamType);
          ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
          // Watches Settings.System and all its descendants. The observer does not check which
          // setting changed, so any change there resends the current volume.
          contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, _volumeObserver);
        }
        else
        {
          callbackContext.error("NativeAudioPlugin error: pre-existing volume observer!");
        }
      }
      else if ("stopListeningToAudioVolumeUpdates".equals(action))
      {
        removeVolumeObserver();

        // remove onkeylistener in cordova view (it will restore default cordova behavior)
        webView.getView().setOnKeyListener(null);

        // Replies true on the stop call's own callback; the start callback was already closed by
        // the observer's final, non-kept result.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
      }
      else if("setVolume".equals(action))
      {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        double newVolumeFraction = data.getDouble(0);
        double maxVolume = audioManager.getStreamMaxVolume(kStreamType);
        // Truncates toward zero: with a maximum of 15 and a fraction of 0.5, 7.5 becomes step 7.
        // Flags 0 change the volume without showing the system volume UI.
        double targetVolume = (int)(maxVolume * newVolumeFraction);
        audioManager.setStreamVolume(kStreamType, (int)targetVolume, 0);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
      }
      else
      {
        // Returning false tells Cordova that the action is unknown.
        validRequest = false;
      }
    }
    catch (JSONException jsonException)
    {
      callbackContext.error("NativeAudioPlugin: invalid inputs: " + jsonException.getMessage());
    }
    catch (SecurityException se)
    {
      callbackContext.error(se.getMessage());
    }
    catch (RuntimeException re)
    {
      callbackContext.error(re.getMessage());
    }

    // Errors caught above still return true, because they have already been reported through the
    // callback.
    return validRequest;
  }

  // handle the volume keys through the audio manager instead of cordova's default behavior
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    // Returning true consumes the key, so the web view does not also handle it. Only the two
    // volume keys are consumed, on both their down and up events.
    boolean processEvent = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        // A press sends a key-down and a key-up event; only the key-down moves the volume.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
          _audioManager.adjustStreamVolume(kStreamType, AudioManager.ADJUST_LOWER, 0);
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_UP:
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
          _audioManager.adjustStreamVolume(kStreamType, AudioManager.ADJUST_RAISE, 0);
        }
        break;
      default:
        //let event continue normally, don't process this here
        processEvent = false;
        break;
    }

    return processEvent;
  }

  private void removeVolumeObserver()
  {
    final Activity activity = this.cordova.getActivity();
    final Context context = activity.getApplicationContext();
    // Does nothing when no observer exists, so stop and onDestroy may both run it in any order.
    if (_volumeObserver != null)
    {
      // The last result is sent before unregistering, so the start callback closes with the
      // current volume.
      _volumeObserver.stopSendingUpdates();
      context.getApplicationContext().getContentResolver().unregisterContentObserver(_volumeObserver);
      _volumeObserver = null;
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    removeVolumeObserver();
    _audioManager = null;
  }
}
