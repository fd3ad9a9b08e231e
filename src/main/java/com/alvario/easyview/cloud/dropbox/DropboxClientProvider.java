/*
 * Builds once and caches the request config that DropboxClientHolder uses. The config is labelled
 * with the app's English name string and backed by an OkHttp requestor.
 */
package com.alvario.easyview.cloud.dropbox;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import app.catalog.AppUtils;

import com.alvario.easyview.R;

public class DropboxClientProvider {

    private static DbxRequestConfig client;

    /**
     * If building fails, the exception is swallowed and null is returned. Because the cache is
     * still null, the next call tries again.
     */
    public static DbxRequestConfig getClient(Context context) {

        try {
            if (client == null) {
                okhttp3.OkHttpClient http = com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient();
                // The setting "server" points the SDK at another server than Dropbox's own (the
                // loopback stand-in that the README names); unset, nothing changes.
                String server = context.getSharedPreferences("ezview_dropbox", Context.MODE_PRIVATE).getString("server", "");
                if (!server.isEmpty()) {
                    // A malformed value throws here, which leaves the cache null.
                    okhttp3.HttpUrl target = okhttp3.HttpUrl.get(server);
                    // Only scheme, host and port of each request are replaced with those from the
                    // setting. The path and query stay unchanged.
                    http = http.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .url(chain.request().url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build()).build())).build();
                }
                com.dropbox.core.http.OkHttp3Requestor requestConfig = new com.dropbox.core.http.OkHttp3Requestor(http);
                client = DbxRequestConfig.newBuilder(AppUtils.getStringResource(context, R.string.app_name_eng)).withHttpRequestor(requestConfig).build();
            }
        } catch (Exception e) {
        }
        return client;
    }
}
