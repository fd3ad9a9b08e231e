// Stand-in for Google Sign-In (play-services-auth, which needs Google Play services and a Google
// account on the device): sign-in services are not rebuilt. The sign-in screen's intent offers one
// local account, and confirming that screen hands the account back in its result, as Google's
// screen does; a cancelled screen hands back none. GoogleSignInAccount, GoogleSignInOptions and the
// tasks are the real classes (play-services-base, play-services-tasks).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The sign-in screen's extra that names the account. */
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String LOCAL_ACCOUNT = "local.user@gdrive.local";
    static GoogleSignInAccount lastSignedIn = null;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) return Tasks.forException(new Exception("sign-in cancelled"));
        lastSignedIn = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        return Tasks.forResult(lastSignedIn);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }
}
