// Stand-in for the Microsoft Authentication Library (MSAL, not served): the members this program
// calls. Sign-in signs in one local account; no Microsoft service is contacted.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

public class PublicClientApplication {
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";
    private static final String LOCAL_USER = "local.user@onedrive.local";
    private static volatile IAccount account = null;

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        // The config resource is ignored, and onCreated runs at once on the caller's thread,
        // whereas real MSAL reads the config and reports back later.
        listener.onCreated(new SingleAccountApplication());
    }

    private static IAccount localAccount() {
        return new IAccount() {
            @Override
            public String getAuthority() {
                return AUTHORITY;
            }

            @Override
            public String getUsername() {
                return LOCAL_USER;
            }
        };
    }

    private static IAuthenticationResult resultFor(final IAccount signedIn) {
        return new IAuthenticationResult() {
            @Override
            public IAccount getAccount() {
                return signedIn;
            }

            @Override
            public String getAccessToken() {
                // The token is a fixed string, the same for every scope and authority.
                return "local-msal-token";
            }
        };
    }

    private static class SingleAccountApplication implements ISingleAccountPublicClientApplication {
        @Override
        public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
            // The activity, login hint and scopes are ignored and no sign-in screen appears; the
            // one local account is signed in at once.
            account = localAccount();
            callback.onSuccess(resultFor(account));
        }

        @Override
        public void signOut(SignOutCallback callback) {
            account = null;
            callback.onSignOut();
        }

        @Override
        public ICurrentAccountResult getCurrentAccount() {
            final IAccount current = account;
            return new ICurrentAccountResult() {
                @Override
                public IAccount getPriorAccount() {
                    return null;
                }

                @Override
                public IAccount getCurrentAccount() {
                    return current;
                }
            };
        }

        @Override
        public void getCurrentAccountAsync(CurrentAccountCallback callback) {
            callback.onAccountLoaded(account);
        }

        @Override
        public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
            if (account == null) callback.onError(new MsalException("no account signed in"));
            else callback.onSuccess(resultFor(account));
        }

        @Override
        public IAuthenticationResult acquireTokenSilent(String[] scopes, String authority) throws MsalException {
            if (account == null) throw new MsalException("no account signed in");
            return resultFor(account);
        }
    }
}
