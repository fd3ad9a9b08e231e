package com.alvario.easyview.cloud.dropbox;

import c.a.a.j_2;
import app.worker.BackgroundTask;

/**
 * Fetches the account off the calling thread and hands the exception or the result to the callback
 * in onPostExecute; exceptions thrown by the callback are ignored.
 */
public class FetchAccountTask extends BackgroundTask<Void, Void, c.a.a.g0.q.c_2> {

    private final c.a.a.g0.a_2 client;
    private final FetchAccountTask.Callback listener;
    private Exception error;

    FetchAccountTask(c.a.a.g0.a_2 client, Callback listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected c.a.a.g0.q.c_2 doInBackground(Void params) {
        try {
            // Any failure is kept in error, so the callback gets onError and never onSuccess;
            // onSuccess can still receive null if the call returns null.
            return client.b().a();
        } catch (j_2 e) {
            error = e;
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(c.a.a.g0.q.c_2 result) {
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
        void onSuccess(c.a.a.g0.q.c_2 result);

        void onError(Exception e);
    }
}
