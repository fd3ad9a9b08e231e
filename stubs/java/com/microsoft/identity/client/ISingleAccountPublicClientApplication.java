// Stand-in for the Microsoft Authentication Library (MSAL, not served): the members this program
// calls. Sign-in signs in one local account; no Microsoft service is contacted.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
    interface SignOutCallback {
        void onSignOut();

        void onError(MsalException exception);
    }

    interface CurrentAccountCallback {
        void onAccountLoaded(IAccount activeAccount);

        void onAccountChanged(IAccount priorAccount, IAccount currentAccount);

        void onError(MsalException exception);
    }

    void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);

    void signOut(SignOutCallback callback);

    ICurrentAccountResult getCurrentAccount() throws MsalException, InterruptedException;

    void getCurrentAccountAsync(CurrentAccountCallback callback);

    void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback);

    IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException, InterruptedException;
}
