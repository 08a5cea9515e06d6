/*
 * Returns a per-install device identifier to Cordova callers. The first getDeviceId call builds
 * one from a random UUID, the device brand and product, and an Android version label, then stores
 * it in the activity's private preferences; later calls return the stored value.
 */
package com.evderex.deviceId;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class DeviceIdPlugin extends CordovaPlugin {
	private final String TAG = "DeviceIdPlugin";
	private final String DEVICE_ID_KEY = "com.evderex.deviceId.key";

	@Override
	public boolean execute(final String actionAsString, final JSONArray jsonArgs, final CallbackContext callbackContext) {
		this.callbackContext = callbackContext;

		boolean success = true;

		try {
			if ("getDeviceId".equals(actionAsString)) {
				// Preferences private to this activity hold the id between calls.
				final SharedPreferences prefs = this.cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
				String deviceId;

				// Reuse the stored id, or create and persist a new one
				if (prefs.contains(DEVICE_ID_KEY)) {
					deviceId = prefs.getString(DEVICE_ID_KEY, "");
				} else {
					deviceId = createDeviceId();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(DEVICE_ID_KEY, deviceId);
					// commit writes synchronously, so the id is stored before success is sent.
					editor.commit();
				}

				this.callbackContext.success(deviceId);
			} else {
				// Other actions leave the callback unused and return false to Cordova.
				success = false;
			}
		} catch (final IllegalStateException e) {
			this.callbackContext.error("IllegalStateException: " + e.getMessage());
		}

		return success;
	}

	/**
	 * Overwritten on every execute call, so it holds the most recent caller's callback.
	 */
	CallbackContext callbackContext;

	private void init() {

	}

	private String createDeviceId() {
		String os_version = "";

		switch (Build.VERSION.SDK_INT) {
			case Build.VERSION_CODES.LOLLIPOP:
			case Build.VERSION_CODES.LOLLIPOP_MR1:
				os_version = "Android Lollipop (5.x)";
				break;
			case Build.VERSION_CODES.M:
				os_version = "Android Marshmallow (6.x)";
				break;
			case Build.VERSION_CODES.N:
			case Build.VERSION_CODES.N_MR1:
				os_version = "Android Nougat (7.x)";
				break;
			case Build.VERSION_CODES.O:
			case Build.VERSION_CODES.O_MR1:
				os_version = "Android Oreo (8.x)";
				break;
			case Build.VERSION_CODES.P:
				os_version = "Android Pie (9.x)";
				break;
			case Build.VERSION_CODES.Q:
				os_version = "Android Q (10.x)";
				break;
			default:
				// Versions not listed fall back to the release string, e.g. SDK 30 with release 11
				// gives "Android 11.x (SDK 30)".
				os_version = "Android " + Build.VERSION.RELEASE + ".x (SDK " + Build.VERSION.SDK_INT + ")";
				break;
		}

		String uuid = UUID.randomUUID().toString();
		// Yields "<uuid> - BRAND.PRODUCT @ <label>"; the random UUID keeps new ids apart even on
		// identical devices.
		return uuid + " - " + Build.BRAND + "." + Build.PRODUCT + " @ " + os_version;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
