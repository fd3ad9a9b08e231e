package com.alvario.easyview.cloud.dropbox;

import android.content.Context;

import c.a.a.m;
import app.catalog.AppUtils;

import com.alvario.easyview.R;

public class DropboxClientProvider {

    private static m client;

    /**
     * Built once and cached; if construction throws, null is returned and the next call tries to
     * build it again.
     */
    public static m getClient(Context context) {

        try {
            if (client == null) {
                c.a.a.b0.b_2 requestConfig = new c.a.a.b0.b_2(c.a.a.b0.b_2.f());
                client = m.e(AppUtils.getStringResource(context, R.string.app_name_eng)).b(requestConfig).a();
            }
        } catch (Exception e) {
        }
        return client;
    }
}
