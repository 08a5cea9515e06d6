/*
 * Exposes three Cordova actions around delayed notifications. Scheduling enqueues a
 * LocalNotificationWorker through WorkManager after a delay computed from a millisecond timestamp.
 * Clearing cancels that work by per-identifier tag and then prunes finished records. Reading the
 * stack returns and empties the identifiers of bundles saved through storeNotificationBundle.
 * Scheduling and clearing reply from Cordova's thread pool once their WorkManager operations
 * complete, so execute returns before the callback fires.
 */
package com.evderex.localnotifications;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class LocalNotificationsPlugin extends CordovaPlugin {
	private final String TAG = "LocalNotificationsPlugin";
	/**
	 * Prefix of every work tag; each notification's tag is this plus "_" and its identifier, e.g.
	 * "CFLocalNotifications_42".
	 */
	private final String WORKER_TAG = "CFLocalNotifications";

	@Override
	public boolean execute(final String actionAsString, final JSONArray jsonArgs, final CallbackContext callbackContext) {
		boolean success = true;

		try {
			switch (actionAsString) {
				case "getNotificationsStack":
					getNotificationsStack(callbackContext);
					break;
				case "clearAllLocalNotificationsWithIds":
					clearAllLocalNotificationsWithIds(jsonArgs, callbackContext);
					break;
				case "scheduleLocalNotification":
					scheduleLocalNotification(jsonArgs, callbackContext);
					break;
				default:
					// Unknown actions return false without touching the callback.
					success = false;
					break;
			}
		} catch (final IllegalStateException e) {
			// Only IllegalStateException is caught here; the scheduling and clearing helpers catch
			// their own errors and report them through the callback.
			callbackContext.error("IllegalStateException: " + e.getMessage());
		}

		return success;
	}

	/**
	 * Static, so bundles stored by storeNotificationBundle are shared by every plugin instance
	 * until getNotificationsStack drains them.
	 */
	private static ArrayList<Bundle> notificationStack = new ArrayList<Bundle>();

	private void clearAllLocalNotificationsWithIds(final JSONArray jsonArgs, final CallbackContext callbackContext) {
		try {
			// Argument 0 is the array of identifiers; an empty array succeeds at once without
			// calling WorkManager.
			JSONArray ids = jsonArgs.getJSONArray(0);
			if (ids.length() == 0){
				callbackContext.success(1);
				return;
			}

			final WorkManager workManager = WorkManager.getInstance();

			List<ListenableFuture<Operation.State.SUCCESS>> operationsList = new ArrayList<>();
			for (int i = 0; i < ids.length(); i++) {
				operationsList.add(workManager.cancelAllWorkByTag(WORKER_TAG + "_" + ids.getString(i)).getResult());
			}

			// The Runnable listener runs once the combined future completes, whatever its outcome,
			// so pruning follows all cancellations.
			ListenableFuture<List<Operation.State.SUCCESS>> futureResult = Futures.allAsList(operationsList);

			// Prune finished work once every cancellation has completed
			futureResult.addListener(new Runnable() {
				public void run() {
					// pruneWork drops records of finished work; success is sent only after it
					// completes.
					workManager.pruneWork().getResult().addListener(new Runnable() {
						public void run() {
							callbackContext.success(1);
						}
					}, cordova.getThreadPool());
				}
			}, this.cordova.getThreadPool());
		} catch (Exception e) {
			callbackContext.error("clearAllLocalNotifications error: " + e.toString());
		}
	}

	private void scheduleLocalNotification(final JSONArray jsonArgs, final CallbackContext callbackContext) {
		try {
			final Constraints constraints = new Constraints.Builder().build();

			Data.Builder data = new Data.Builder();
			// Arguments are the title, body, identifier and target time in epoch milliseconds.
			final String title = jsonArgs.getString(0);
			final String body = jsonArgs.getString(1);
			final String identifier = jsonArgs.getString(2);
			data.putString("title",title);
			data.putString("body",body);
			data.putString("identifier",identifier);

			final Date currentDate = new Date();
			final Date requestedDate = new Date(jsonArgs.getLong(3));
			final long delay = requestedDate.getTime() - currentDate.getTime();
			// Integer division truncates: a target 90,500 ms ahead gives 90 s. A target under
			// 1,000 ms ahead, or in the past, gives 0 or less and is rejected.
			final long delaySeconds = delay / 1000;
			if (delaySeconds <= 0){
				callbackContext.error("scheduleLocalNotification error: invalid timestamp!");
				return;
			}
			// The same string serves as the cancellation tag and the unique work name.
			final String workerTag = WORKER_TAG + "_" + identifier;
			final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
				.setInitialDelay(delaySeconds, TimeUnit.SECONDS)
				.setConstraints(constraints)
				.setInputData(data.build())
				.addTag(workerTag)
				.build();

			final WorkManager workManager = WorkManager.getInstance();
			// Cancel any pending work for this identifier before enqueuing the new one
			ListenableFuture<Operation.State.SUCCESS> futureResult = workManager.cancelAllWorkByTag(workerTag).getResult();
			futureResult.addListener(new Runnable() {
				public void run() {
					// REPLACE swaps out any unique work already under this name; success is sent
					// once the enqueue operation completes.
					ListenableFuture<Operation.State.SUCCESS> futureResultInner = workManager.enqueueUniqueWork(workerTag, ExistingWorkPolicy.REPLACE, request).getResult();
					futureResultInner.addListener(new Runnable() {
						public void run() {
							callbackContext.success(1);
						}
					}, cordova.getThreadPool());
				}
			}, this.cordova.getThreadPool());
		} catch (Exception e) {
			callbackContext.error("scheduleLocalNotification error: " + e.toString());
		}
	}

	private void getNotificationsStack(final CallbackContext callbackContext) {
		if (notificationStack == null) {
			callbackContext.success(new JSONArray());
			return;
		}
		JSONArray ids = new JSONArray();
		for (Bundle bundle : notificationStack){
			// Bundles without an identifier appear as "__INVALID__".
			ids.put(bundle.getString("identifier", "__INVALID__"));
		}

		// Clearing after reading means each stored bundle is reported once.
		notificationStack.clear();
		callbackContext.success(ids);
	}

	/**
	 * Appends without a size limit; entries stay until the next getNotificationsStack call.
	 */
	public static void storeNotificationBundle(Bundle bundle) {
		notificationStack.add(bundle);
	}

	private Context getApplicationContext() {
		return this.cordova.getActivity().getApplicationContext();
	}

	private void init() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
