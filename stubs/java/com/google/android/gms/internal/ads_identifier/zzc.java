// Stand-in for a Google Play services internal helper (not served): writes and reads a boolean
// in a Parcel as an int, 1 for true.
package com.google.android.gms.internal.ads_identifier;

import android.os.Parcel;

public final class zzc {
	private zzc() {
	}

	public static void zza(Parcel parcel, boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	public static boolean zza(Parcel parcel) {
		return parcel.readInt() != 0;
	}
}
