/*
 * Holds one process-wide Dropbox client, built lazily from a token. init builds it only when none
 * exists, so a different token takes effect only after reset. getClient throws
 * IllegalStateException until init has succeeded.
 */
package com.alvario.easyview.cloud.dropbox;

import android.content.Context;

public class DropboxClientHolder {

    private static com.dropbox.core.v2.DbxClientV2 client;

    public static void reset() {
        try {
            client = null;
        } catch (Exception e) {
        }
    }

    public static com.dropbox.core.v2.DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(Context context, String accessToken) {
        if (client == null) {
            client = new com.dropbox.core.v2.DbxClientV2(DropboxClientProvider.getClient(context), accessToken);
        }
    }
}
