// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
