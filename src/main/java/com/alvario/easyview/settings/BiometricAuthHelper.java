/*
 * Shows a system biometric prompt over an activity and turns its outcome into one of three
 * callbacks: success, error, or unavailable. Prompt results run on the activity's main executor.
 * Any exception during setup is reported as unavailable with code 0 and an empty message.
 */
package com.alvario.easyview.settings;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import app.catalog.AppUtils;

import androidx.core.content.ContextCompat;

import com.alvario.easyview.R;

import java.util.concurrent.Executor;

public class BiometricAuthHelper {
	public interface AuthCallback {
		void onError(int errorCode, String err);
		void onSucceeded();
		void onUnavailable(int errorCode, String err);
	}

	/**
	 * Returns false on every path, including after the prompt is shown, so the result arrives only
	 * through the callback. A null activity or callback returns before anything is shown.
	 */
	public boolean authenticate(final AppCompatActivity activity, final AuthCallback callback) {
		if (activity == null) return false;
		if (callback == null) return false;

		try {
			if (Build.VERSION.SDK_INT >= 16) {
				Executor executor = ContextCompat.getMainExecutor(activity);
				BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
						if (callback != null) {
							// Cancellation counts as an ordinary error. Missing enrolment, absent
							// or busy hardware, and permanent lockout go to onUnavailable. Every
							// other code goes to onError.
							if (errorCode == BiometricPrompt.ERROR_CANCELED) {
								callback.onError(errorCode, errString.toString());
							} else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ||
									errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
									errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
								callback.onUnavailable(errorCode, errString.toString());
							} else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
								callback.onUnavailable(errorCode, errString.toString());
							} else {
								callback.onError(errorCode, errString.toString());
							}
						}
					}
					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
					}
					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);
						if (callback != null) {
							callback.onSucceeded();
						}
					}
				});
				BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
						.setTitle(AppUtils.getStringResource(activity, R.string.fingerprint_title))
						.setSubtitle(AppUtils.getStringResource(activity, R.string.fingerprint_memo))
						.setNegativeButtonText(AppUtils.getStringResource(activity, android.R.string.cancel))
						.build();
				prompt.authenticate(info);
			} else {
				callback.onUnavailable(0, "");
			}
		} catch (Exception ignored) {
			callback.onUnavailable(0, "");
		}
		return false;
	}
}
