// Stand-in for a Google Play services internal interface (not served): the advertising-id
// service calls that zzg makes over its binder.
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface {
	String getId() throws RemoteException;

	boolean zzb(boolean b) throws RemoteException;

	boolean zzc() throws RemoteException;
}
