package com.alvario.easyview.cloud.dropbox;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import app.catalog.AppUtils;

import com.alvario.easyview.R;

public class DropboxClientProvider {

    private static DbxRequestConfig client;

    /**
     * Built once and cached; if construction throws, null is returned and the next call tries to
     * build it again.
     */
    public static DbxRequestConfig getClient(Context context) {

        try {
            if (client == null) {
                com.dropbox.core.http.OkHttp3Requestor requestConfig = new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient());
                client = DbxRequestConfig.newBuilder(AppUtils.getStringResource(context, R.string.app_name_eng)).withHttpRequestor(requestConfig).build();
            }
        } catch (Exception e) {
        }
        return client;
    }
}
