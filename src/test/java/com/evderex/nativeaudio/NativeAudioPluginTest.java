/*
 * Drives the NativeAudio plugin against Robolectric's AudioManager on the music stream. One test
 * follows the volume listener from start to stop and checks that each reading is the volume as a
 * fraction of 15 steps. The other sets the volume from a fraction. It then presses the volume keys
 * through the web view's key listener, after listening has started.
 */
package com.evderex.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.evderex.android.sonova.hansaton.RunningApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NativeAudioPluginTest extends RunningApp {

    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void listeningSendsTheVolumeFractionOnEachSettingsChangeUntilStopped() throws Exception {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Call listening = call("NativeAudio", "startListeningToAudioVolumeUpdates", "[]");
        PluginResult first = listening.next();
        // The test takes 15 as the stream's maximum, so step 3 is expected as 3f / 15f, which is
        // 0.2.
        assertResult(PluginResult.Status.OK, String.valueOf(3f / 15f), first);
        assertTrue(first.getKeepCallback());

        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // Setting the volume does not by itself make a reading; the listener reacts to a change on
        // the system settings URI, so the test raises one.
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        assertResult(PluginResult.Status.OK, String.valueOf(6f / 15f), listening.next());

        // Only one listener may run: a second start is refused while the first call stays open.
        assertResult(PluginResult.Status.ERROR, "\"NativeAudioPlugin error: pre-existing volume observer!\"",
                call("NativeAudio", "startListeningToAudioVolumeUpdates", "[]").next());

        assertResult(PluginResult.Status.OK, "true", call("NativeAudio", "stopListeningToAudioVolumeUpdates", "[]").next());
        // Stopping sends one last reading on the first call without keeping the callback, which
        // closes it.
        PluginResult last = listening.next();
        assertResult(PluginResult.Status.OK, String.valueOf(6f / 15f), last);
        assertFalse(last.getKeepCallback());
    }

    @Test
    public void setVolumeSetsTheTruncatedStepAndTheVolumeKeysMoveIt() throws Exception {
        // 0.5 of 15 steps is 7.5, which is truncated to 7.
        assertResult(PluginResult.Status.OK, "true", call("NativeAudio", "setVolume", "[0.5]").next());
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        call("NativeAudio", "startListeningToAudioVolumeUpdates", "[]").next();
        // Robolectric's WebView hands no key to its listener, so press the keys on the listener.
        View view = appView.getView();
        // Reads the private View fields that hold the registered OnKeyListener.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(view, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(keys.onKey(view, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // Only ACTION_DOWN events move the volume: the up key takes it from 7 to 8, and two
        // VOLUME_DOWN down events take it to 6, while every volume key event is reported as
        // handled.
        assertEquals(8, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(keys.onKey(view, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(keys.onKey(view, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(keys.onKey(view, KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        // Keys other than the volume keys are reported unhandled.
        assertFalse(keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
