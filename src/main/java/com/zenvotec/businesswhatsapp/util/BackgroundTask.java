package com.zenvotec.businesswhatsapp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onPreExecute runs on the caller's thread and doInBackground on the executor. onPostExecute is
 * posted to the main thread afterwards.
 */
public abstract class BackgroundTask {

    /**
     * One single-thread executor per instance, so repeated execute calls on one instance run one
     * after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public abstract void onPreExecute();

    public abstract void doInBackground();

    public abstract void onPostExecute();

    private void runInBackground() {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BackgroundTask.this.doInBackground();

                // Reached only if doInBackground returns normally; an exception skips
                // onPostExecute.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        });
    }

    public void execute() {
        runInBackground();
    }
}
