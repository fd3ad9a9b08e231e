/*
 * Runnable that calls zzh on its owner's a field and passes any RemoteException with a message to
 * zzccn.zzl instead of throwing.
 */
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

final class l1 implements Runnable {
    final zzbsu b;
    @Override
    public final void run() {
        try {
            this.b.a.zzh();
        } catch (RemoteException e) {
            zzccn.zzl("#007 Could not call remote method.", e);
        }
    }

    l1(zzbsu owner) {
        this.b = owner;
    }
}
