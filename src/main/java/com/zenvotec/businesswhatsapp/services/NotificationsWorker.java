/*
 * Runs as a WorkManager job that stores the current "dd - HH:mm" text as both key and value in the
 * preferences, then deletes old status files via StatusFileUtil on a BackgroundTask thread. It
 * returns success as soon as that task is queued, so the deletion may still be running, or fail,
 * without changing the result. Failure is returned only for a throw inside the try.
 */
package com.zenvotec.businesswhatsapp.services;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenvotec.businesswhatsapp.util.BackgroundTask;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationsWorker extends Worker {

    public NotificationsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        final Context context = getApplicationContext();
        Long date = System.currentTimeMillis();
        // Day of month and time only: a run on the 5th at 14:07 writes "05 - 14:07". The same slot
        // a month later writes the same key again, so the stored keys are bounded.
        SimpleDateFormat sdf = new SimpleDateFormat("dd - HH:mm", Locale.getDefault());
        String dateString = sdf.format(date);

        final PreferenceHelper preferences = PreferenceHelper.getInstance(getApplicationContext());
        preferences.putString(dateString,dateString);

        try {
            new BackgroundTask() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void doInBackground() {
                    StatusFileUtil.deleteOldFiles(context);
                }

                @Override
                public void onPostExecute() {
                }
            }.execute();
            return ListenableWorker.Result.success();
        } catch (Throwable e) {
            Log.e("NotificationsWorker", "Error Sending Notification" + e.getMessage());
            return ListenableWorker.Result.failure();
        }
    }
}
