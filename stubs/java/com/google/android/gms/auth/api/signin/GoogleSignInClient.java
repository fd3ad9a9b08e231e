// Stand-in for Google Sign-In's client (see GoogleSignIn.java): the sign-in screen's intent, and
// signing out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen, offering the account the options ask for, else the local one. */
    public Intent getSignInIntent() {
        String account = options.getAccount() != null ? options.getAccount().name : GoogleSignIn.LOCAL_ACCOUNT;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Tasks.forResult(null);
    }
}
