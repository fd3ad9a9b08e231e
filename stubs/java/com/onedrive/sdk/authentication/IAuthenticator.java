// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IAuthenticator {
    void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger);

    IAccountInfo getAccountInfo();

    IAccountInfo loginSilent();

    void logout();

    void logout(ICallback<Void> callback);
}
