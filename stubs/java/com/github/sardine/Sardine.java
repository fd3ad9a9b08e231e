// Stand-in for the Sardine WebDAV client's interface. The served com.github.lookfirst:sardine runs on
// Apache HttpClient 4.5, which clashes with the org.apache.http classes that Android itself carries
// (on a device as under Robolectric), so these files give the members WebDavClient calls, over OkHttp.
package com.github.sardine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {
    void setCredentials(String username, String password);

    /** The folder and its entries (PROPFIND, depth 1). */
    List<DavResource> list(String url) throws IOException;

    InputStream get(String url) throws IOException;

    void put(String url, File localFile, String contentType) throws IOException;

    void delete(String url) throws IOException;

    void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException;

    void createDirectory(String url) throws IOException;

    /** An exclusive write lock; returns its token. */
    String lock(String url) throws IOException;

    void unlock(String url, String token) throws IOException;
}
