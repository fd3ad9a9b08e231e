// Stand-in for the Dropbox SDK's sign-in (Auth, which sends the user to the Dropbox app or web page):
// sign-in services are not rebuilt, so starting the sign-in signs in one local account at once, and
// its token and user id are handed back as the real Auth hands them back when the user returns.
// It takes the place of the SDK's own class on the class path; the rest of the SDK is the real one.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String token = null;
    private static String uid = null;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-" + appKey;
        uid = "1";
    }

    public static String getOAuth2Token() {
        return token;
    }

    public static String getUid() {
        return uid;
    }
}
