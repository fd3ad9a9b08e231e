/*
 * Base for Binder proxies. It holds the remote IBinder and an interface descriptor, builds request
 * parcels stamped with that descriptor, and sends them to the remote side.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {

	private final IBinder a;
	private final String b;

	protected zza(IBinder binder, String descriptor) {
		this.a = binder;
		this.b = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return a;
	}

	protected final Parcel T0() {
		// Every request starts with the descriptor token, which the receiving Binder checks.
		Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(b);
		return parcel;
	}

	/**
	 * The request is always recycled. On a RuntimeException the reply is recycled too before
	 * rethrowing; a returned reply belongs to the caller, who must recycle it.
	 */
	protected final Parcel U0(int code, Parcel request) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			a.transact(code, request, reply, 0);
			// Rethrows an exception that the remote side wrote into the reply.
			reply.readException();
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			request.recycle();
		}
		return reply;
	}
}
