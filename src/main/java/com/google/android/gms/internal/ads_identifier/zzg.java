/*
 * Client proxy for the advertising-ID service interface named in the constructor. Each call builds
 * a descriptor-stamped request through T0 and sends it through U0 with a fixed transaction code.
 * It then reads one result from the reply and recycles it.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends zza implements zze {

	zzg(IBinder binder) {
		super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
	}

	@Override
	public final String getId() throws RemoteException {
		Parcel request = T0();
		// Transaction code 1; the result is the reply's string.
		Parcel reply = U0(1, request);
		String result = reply.readString();
		reply.recycle();
		return result;
	}

	@Override
	public final boolean zzb(boolean b) throws RemoteException {
		Parcel request = T0();
		// Before sending with code 2, a boolean is written into the request through zzc.zza.
		zzc.zza(request, true);
		Parcel reply = U0(2, request);
		boolean result = zzc.zza(reply);
		reply.recycle();
		return result;
	}

	@Override
	public final boolean zzc() throws RemoteException {
		Parcel request = T0();
		// Transaction code 6 with no arguments beyond the descriptor.
		Parcel reply = U0(6, request);
		boolean result = zzc.zza(reply);
		reply.recycle();
		return result;
	}
}
