// Stand-in for Google's token service (play-services-auth-base, which needs Google Play services):
// sign-in services are not rebuilt, so a signed-in account gets a local access token, which the
// loopback Drive stand-in (com.alvario.easyview.standin.LocalDriveServer) accepts.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("no account signed in");
        return "local-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
