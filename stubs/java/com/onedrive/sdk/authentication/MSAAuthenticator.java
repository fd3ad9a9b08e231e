// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.authentication;

/** Personal-account sign-in settings; the program supplies the client id and scopes. */
public abstract class MSAAuthenticator {
    public abstract String getClientId();

    public abstract String[] getScopes();
}
