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
     * One single-thread executor per instance, shut down once its task is queued, so its thread
     * ends with the task and an instance executes once.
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
        executor.shutdown();
    }

    public void execute() {
        runInBackground();
    }
}
