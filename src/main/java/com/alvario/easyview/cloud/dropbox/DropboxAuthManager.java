/*
 * Keeps Dropbox login state in the private "ezview_dropbox" preferences and connects the shared
 * client. After startLogin opens OAuth, finishLogin picks a saved or fresh token and calls
 * saveToken. saveToken initialises DropboxClientHolder and checks the current account, setting the
 * cloud state's connectResult to 1 when the check succeeds. loadAccount then starts
 * FetchAccountTask for the registered listener. finishLogin reads and clears connectResult, and
 * when checkUser is set it reports CONNECT_OK or CONNECT_ERROR through the cloud state. Exceptions
 * are swallowed throughout, leaving false or no change.
 */
package com.alvario.easyview.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.cloud.OperationType;
import com.alvario.easyview.settings.ImageStorage;

import java.util.Collection;

public class DropboxAuthManager {

    final private String prefsName = "ezview_dropbox";

    final private String accessTokenKey = "access-token";
    final private String credentialKey = "credential";
    final private String userIdKey = "user-id";
    /**
     * While this is null, loadAccount fetches nothing and may report CONNECT_ERROR instead. It is
     * set through setListener.
     */
    FetchAccountTask.Callback listener = null;

    public static void startLogin(Context context, String apiKey, Collection<String> scopes) {
        com.dropbox.core.android.Auth.startOAuth2Authentication(context, apiKey);
    }

    /**
     * Compares the stored user id with userId. A null on either side gives false.
     */
    public boolean isSameUser(Context context, String userId) {

        boolean result = false;

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String token = prefs.getString(userIdKey, null);
            if (token == null || userId == null) return false;
            result = token.equals(userId);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clears the credential and user id but keeps the access token. A later finishLogin can
     * therefore still reuse that token, unless ignoreSavedToken is set.
     */
    public void clearUserId(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putString(credentialKey, null).apply();
            prefs.edit().putString(userIdKey, null).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Clears all three stored keys, so the next finishLogin must take its token from the OAuth
     * result.
     */
    public void logout(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putString(credentialKey, null).apply();
            prefs.edit().putString(accessTokenKey, null).apply();
            prefs.edit().putString(userIdKey, null).apply();
        } catch (Exception e) {
        }
    }

    /**
     * True whenever any token is stored under the access token key.
     */
    public boolean hasAccessToken(Context context, String userId) {

        boolean result = false;

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String token = prefs.getString(accessTokenKey, null);
            if (token != null) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    public boolean finishLogin(Context context, String userId, boolean checkUser) {

        boolean result = false;

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // when flagged, the stored token is skipped and a fresh one is taken from the login result
            String token = !ImageStorage.getSettings().getCloudState().ignoreSavedToken ? prefs.getString(accessTokenKey, null) : null;
            // The flag is reset right after it is read, so it makes only this one call skip the
            // saved token.
            ImageStorage.getSettings().getCloudState().ignoreSavedToken = false;

            if (token == null) {
                // A fresh token from the OAuth result is stored before connecting, so later calls
                // can reuse it.
                token = com.dropbox.core.android.Auth.getOAuth2Token();
                if (token != null) {
                    prefs.edit().putString(accessTokenKey, token).apply();
                    saveToken(context, token, checkUser);
                }
            } else {
                saveToken(context, token, checkUser);
            }

            String uid = com.dropbox.core.android.Auth.getUid();
            String storedUid = prefs.getString(userIdKey, null);
            // The stored id is overwritten only by a non-null uid that differs from it.
            if (uid != null && !uid.equals(storedUid)) {
                prefs.edit().putString(userIdKey, uid).apply();
            }

            // saveToken above sets this to 1 when the account check succeeds. Clearing it here
            // means each success is consumed by one finishLogin.
            int isConnected = ImageStorage.getSettings().getCloudState().connectResult;
            ImageStorage.getSettings().getCloudState().connectResult = 0;

            // getClient throws IllegalStateException if the client was never built. The outer
            // catch then returns false and sends no notification.
            if (!hasAccessToken(context, userId) || DropboxClientHolder.getClient() == null) {
                if (checkUser) {
                    ImageStorage.getSettings().getCloudState().notifyResult(OperationType.CONNECT_ERROR);
                }
            } else {
                if (isConnected == 1) {
                    if (checkUser) {
                        ImageStorage.getSettings().getCloudState().notifyResult(OperationType.CONNECT_OK);
                    }
                    result = true;
                } else {
                    if (checkUser) {
                        ImageStorage.getSettings().getCloudState().notifyResult(OperationType.CONNECT_ERROR);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Stores the token under the account's email key, writing an empty token as null, and marks
     * connectResult. r is passed on to loadAccount to decide whether a failure is reported.
     */
    public void saveToken(Context context, String token, boolean r) {
        // init only builds a client when none exists, so a new token does not replace an existing
        // client until reset.
        DropboxClientHolder.init(context, token);
        try {
            com.dropbox.core.v2.users.FullAccount account = DropboxClientHolder.getClient().users().getCurrentAccount();
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (account != null) {
                if (token != null && token.isEmpty()) {
                    token = null;
                }
                prefs.edit().putString(account.getEmail(), token).apply();
                ImageStorage.getSettings().getCloudState().connectResult = 1;
            }
        } catch (Exception e) {
        }

        loadAccount(context, r);
    }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * With no listener, or when the task fails to start, CONNECT_ERROR is reported only if r is
     * true.
     */
    public void loadAccount(Context context, boolean r) {

        try {

            if (listener == null) {
                if (r) {
                    ImageStorage.getSettings().getCloudState().notifyResult(OperationType.CONNECT_ERROR);
                }

                return;
            }
            try {
                new FetchAccountTask(DropboxClientHolder.getClient(), listener).execute();
            } catch (Exception e) {
                if (r) {
                    ImageStorage.getSettings().getCloudState().notifyResult(OperationType.CONNECT_ERROR);
                }
            }

        } catch (Exception e) {
        }
    }

    public void setListener(FetchAccountTask.Callback listener) {
        this.listener = listener;
    }
}
