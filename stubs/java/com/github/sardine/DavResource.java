// Stand-in for Sardine's DavResource (see Sardine.java): one entry of a WebDAV folder listing.
package com.github.sardine;

import java.util.Date;

public class DavResource {
    private final String name;
    private final boolean directory;
    private final Long contentLength;
    private final Date modified;

    /**
     * Values are stored as given, whereas Sardine's own DavResource is built from a response's
     * href and properties and derives the name from them.
     */
    public DavResource(String name, boolean directory, Long contentLength, Date modified) {
        this.name = name;
        this.directory = directory;
        this.contentLength = contentLength;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public Date getModified() {
        return modified;
    }
}
