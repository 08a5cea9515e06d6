/*
 * Reports the volume of one audio stream to a Cordova callback as a fraction of that stream's
 * maximum. It reports once on construction, again on each content change it is notified of, and a
 * last time when stopSendingUpdates is called. Every report but the last keeps the callback open,
 * so later results reach the same JavaScript handler; the last one lets the callback close.
 */
package com.evderex.nativeaudio;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

class AudioContentObserver extends ContentObserver
{
  private AudioManager _audioManager;
  private CallbackContext _callbackContext;
  private int _streamType;

  public AudioContentObserver (AudioManager audioManager, CallbackContext callbackContext, int streamType)
  {
    super(new Handler());
    _audioManager = audioManager;
    _callbackContext = callbackContext;
    _streamType = streamType;
    sendVolumeKeepingCallback(true);
  }

  @Override
  public boolean deliverSelfNotifications()
  {
    return false;
  }

  @Override
  public void onChange(boolean selfChange)
  {
    sendVolumeKeepingCallback(true);
  }

  void stopSendingUpdates()
  {
    sendVolumeKeepingCallback(false);
  }

  private float getVolume()
  {
    // The float cast avoids integer division: a volume of 7 with a maximum of 15 gives about
    // 0.467, not 0.
    return (float)_audioManager.getStreamVolume(_streamType) / _audioManager.getStreamMaxVolume(_streamType);
  }

  private void sendVolumeKeepingCallback(boolean keepingCallback)
  {
    PluginResult result = new PluginResult(PluginResult.Status.OK, getVolume());
    result.setKeepCallback(keepingCallback);
    _callbackContext.sendPluginResult(result);
  }
}
