// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.authentication;

/** Business-account sign-in settings; the program supplies the client id and redirect URL. */
public abstract class ADALAuthenticator {
    public abstract String getClientId();

    protected abstract String getRedirectUrl();
}
