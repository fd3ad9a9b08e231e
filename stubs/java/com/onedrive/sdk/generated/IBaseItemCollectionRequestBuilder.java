// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.OneDriveClient;

public interface IBaseItemCollectionRequestBuilder {
    OneDriveClient.ItemCollectionRequest buildRequest();

    OneDriveClient.ItemRequestBuilder byId(String id);
}
