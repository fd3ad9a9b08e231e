/*
 * Requests the current Dropbox account and hands the outcome to a Callback. doInBackground calls
 * the client and records any exception. onPostExecute then calls onError when an exception was
 * recorded, and onSuccess with the account otherwise.
 */
package com.alvario.easyview.cloud.dropbox;

import com.dropbox.core.DbxException;
import app.worker.BackgroundTask;

public class FetchAccountTask extends BackgroundTask<Void, Void, com.dropbox.core.v2.users.FullAccount> {

    private final com.dropbox.core.v2.DbxClientV2 client;
    private final FetchAccountTask.Callback listener;
    /**
     * Written in doInBackground and read in onPostExecute. It alone decides which callback runs,
     * even when the account is null.
     */
    private Exception error;

    FetchAccountTask(com.dropbox.core.v2.DbxClientV2 client, Callback listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected com.dropbox.core.v2.users.FullAccount doInBackground(Void params) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(com.dropbox.core.v2.users.FullAccount result) {
        // Exceptions thrown by the listener are swallowed here.
        try {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess(result);
            }
        } catch (Exception e) {
        }
    }

    public interface Callback {
        void onSuccess(com.dropbox.core.v2.users.FullAccount result);

        void onError(Exception e);
    }
}
