// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service.
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.Folder;

import java.util.Calendar;

public class BaseItem {
    public String id;
    public String name;
    public Long size;
    /** Set for folders, null for files. */
    public Folder folder;
    public Calendar lastModifiedDateTime;
}
