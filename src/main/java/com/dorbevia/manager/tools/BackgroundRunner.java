/*
 * Runs a caller's Runnable off the main thread through an AsyncTask that the constructor starts,
 * then calls an optional OnFinishListener on the main thread once it finishes. The context must be
 * an Activity, because onPreExecute casts it.
 */
package com.dorbevia.manager.tools;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

public class BackgroundRunner {
    Runnable task;
    Context context;

    public BackgroundRunner(Runnable task, Context context) {
        this.task = task;
        this.context = context;
        // Execution starts during construction, so setListener is always called afterwards. When
        // the runner is built on the main thread, onPostExecute is queued behind the caller's
        // code, so it still sees a listener that was set right after construction.
        new BackgroundTask().execute("");
    }

    private class BackgroundTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            task.run();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (listener != null) listener.onFinished();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    OnFinishListener listener;

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public interface OnFinishListener {
        void onFinished();
    }
}
