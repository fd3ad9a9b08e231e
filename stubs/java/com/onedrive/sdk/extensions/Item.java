// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.generated.BaseItem;

public class Item extends BaseItem {
}
