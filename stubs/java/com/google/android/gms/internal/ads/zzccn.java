// Stand-in for a Google Mobile Ads internal logger (not served): writes to the Android log.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class zzccn {
	private zzccn() {
	}

	public static void zzl(String message, Throwable error) {
		Log.w("Ads", message, error);
	}
}
