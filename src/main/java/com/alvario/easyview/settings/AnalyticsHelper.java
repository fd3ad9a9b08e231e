/*
 * Starts analytics once per process: the first call stores the shared analytics instance, logs one
 * select-content event tagged with the app's id and name, then initializes the default app. Any
 * exception is swallowed.
 */
package com.alvario.easyview.settings;

import android.content.Context;
import android.os.Bundle;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;

public class AnalyticsHelper {
	private static FirebaseAnalytics analytics;
	
	public static void initAnalytics(Context context) {
		try {
			// Later calls return here, so the event is logged at most once while the field stays
			// set.
			if (analytics != null) return;
			analytics = FirebaseAnalytics.getInstance(context);
			Bundle keyValue = new Bundle();
			String appId = AppUtils.getStringResource(context, R.string.firebase_app_id);
			String appName = AppUtils.getStringResource(context, R.string.app_name);
			keyValue.putString(FirebaseAnalytics.Param.ITEM_ID, appId);
			keyValue.putString(FirebaseAnalytics.Param.ITEM_NAME, appName);
			keyValue.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, keyValue);
			FirebaseApp.initializeApp(context);
		} catch (Exception ignored) {
		}
	}
}
