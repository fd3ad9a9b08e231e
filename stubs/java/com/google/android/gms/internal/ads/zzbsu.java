// Stand-in for a Google Mobile Ads internal class (not served): l1 runs zzh() on its listener a.
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

public class zzbsu {
	public interface Listener {
		void zzh() throws RemoteException;
	}

	public final Listener a;

	public zzbsu(Listener listener) {
		this.a = listener;
	}
}
