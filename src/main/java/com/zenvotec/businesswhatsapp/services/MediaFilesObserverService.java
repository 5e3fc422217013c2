/*
 * Runs a foreground service that watches the scoped Android/media status folder, or the older
 * status path under external storage when that folder is absent, for files moved into it. It
 * counts new videos and images, and when the "download" preference is "yes" it copies each one to
 * AppConstants.saveFolderPath. Every 10 s it swaps its ongoing notification for a summary if
 * something new arrived. onStartCommand acts on the intent's action, and the observer's thread and
 * the main-looper runnable share latestStatusName and the two counters under a lock on the class
 * object. While the "service" preference is "on", onTaskRemoved and onDestroy broadcast
 * "RestartService" to RestartMediaFilesObserverServiceReceiver, which starts the service again.
 */
package com.zenvotec.businesswhatsapp.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenvotec.businesswhatsapp.Activity.HomeActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MediaFilesObserverService extends Service {
    /**
     * Counts statuses seen since the process started. They are static, so they carry over when the
     * service is recreated in the same process, and nothing in this class resets them, so the
     * summary reports running totals.
     */
    public static int videoCount=0;
    public static int imageCount=0;

    public MediaFilesObserverService() {
    }

    private FileObserver statusObserver;
    private final Handler handler = new Handler();
    private NotificationManager notificationManager;

    private RestartMediaFilesObserverServiceReceiver restartReceiver;
    /**
     * Name of the last file moved in since the last summary. A non-null value tells the runnable
     * there is news, and the runnable sets it back to null after posting.
     */
    private String latestStatusName=null;

    /**
     * Puts up the generic ongoing notification with id 101 and makes the service foreground. It
     * must run after onStartCommand has set notificationManager, because the API 26+ branch uses
     * it to create channel "notify_001".
     */
    private void showForegroundNotification() {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notify_001", getString(R.string.channel_title_notify), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new NotificationCompat.Builder(
                    getApplicationContext(), "notify_001");
            notification.setSound(null);
        }
        // DEFAULT_ALL set here is cleared on the built notification by notify.defaults = 0, so the
        // posted notification gets no default sound, vibration or lights.
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.setSmallIcon(R.drawable.ic_notification_icon, 1);
        notification.setSound(null);
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("buzz", "buzz");
        notificationIntent.putExtras(bundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and an equal intent mean this and the summary notification resolve to the
        // same PendingIntent. A tap opens HomeActivity with the "buzz" extra and reuses an
        // instance already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.setContentTitle(getString(R.string.notify_title));
        notification.setContentText(getString(R.string.you_notify_new_status));
        notification.setContentIntent(pendingIntent);
        notification.setOngoing(true);
        Notification notify = notification.build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.defaults = 0;
        startForeground(101, notify);
    }
    /**
     * Creates missing parent folders and the destination file, then copies the whole source by
     * channel transfer from position 0. FileOutputStream truncates an existing destination, so a
     * second copy of the same name overwrites it.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One receiver per service instance, so registration in onTaskRemoved or onDestroy and
        // unregistration by the stop action all refer to the same object.
        restartReceiver = new RestartMediaFilesObserverServiceReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending summary runnable and stops watching before any restart is sent, so
        // this instance posts nothing more.
        handler.removeCallbacksAndMessages(null);
        if (statusObserver != null) statusObserver.stopWatching();
        final PreferenceHelper preferences = PreferenceHelper.getInstance(getApplicationContext());
        // A missing "service" key reads as "off", so no restart happens.
        if (!preferences.getString("service", "off").equals("on")) {
            return;
        }
        // From API 33 a receiver for an app's own broadcast is registered as not exported; an app
        // targeting 34 that names no flag gets a SecurityException here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getApplicationContext().registerReceiver(restartReceiver, new IntentFilter("RestartService"), RECEIVER_NOT_EXPORTED);
        else getApplicationContext().registerReceiver(restartReceiver, new IntentFilter("RestartService"));
        sendBroadcast(new Intent("RestartService"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched on every start, before any notification that needs the channel is built.
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (intent != null) {
            String action = intent.getAction();
            if (action .equals("com.truiton.foregroundservice.action.startforeground")) {
                // Stops the previous observer first, so repeated start commands leave only one
                // watcher.
                if (statusObserver != null) statusObserver.stopWatching();
                // Checks READ_MEDIA_IMAGES on API 33+ and READ_EXTERNAL_STORAGE below that.
                // Without the permission no observer is created, but the timer and the foreground
                // notification are still set up.
                int result = ContextCompat.checkSelfPermission(getApplicationContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    String statusesFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
                    File scopedStatusesFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/");
                    String path = scopedStatusesFolder.exists() ? scopedStatusesFolder.getPath() : statusesFolderPath;
                    statusObserver = new FileObserver(path) {
                        @Override
                        public void onEvent(int event, String file) {
                            // The name is null for events on the watched folder itself; those are
                            // ignored.
                            if (file != null) {
                                // 0x80 is FileObserver.MOVED_TO
                                String hex = Integer.toHexString(event);
                                // The hex text equals "80" only when the event holds that single
                                // bit. An event of 0x40000080 gives "40000080" and is skipped.
                                if (hex.equals("80")) {
                                    synchronized (MediaFilesObserverService.class) {
                                    latestStatusName=file;
                                    // Any name not ending in ".mp4" counts as an image, so "a.jpg"
                                    // and "b.opus" both raise imageCount.
                                    if(file.endsWith(".mp4"))
                                        videoCount++;
                                    else
                                        imageCount++;
                                    }
                                    // The copy runs on the observer's event thread, outside the
                                    // lock, and only when "download" is "yes"; a missing key reads
                                    // as "no".
                                    PreferenceHelper preferences = PreferenceHelper.getInstance(getApplicationContext());
                                    if(preferences.getString("download","no").equals("yes")){
                                        File sourceFile = new File(path + File.separator + file);
                                        File destFile = new File(AppConstants.saveFolderPath + File.separator + file);
                                        try {
                                            copyFile(sourceFile, destFile);
                                        } catch (IOException e) {
                                            // A failed copy is only logged; the file stays counted
                                            // and latestStatusName stays set.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    statusObserver.startWatching();
                }
                // The handler is bound to the main looper, because the service is created on the main
                // thread. The runnable fires every 10000 ms, i.e. every 10 s; a new start replaces it.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MediaFilesObserverService.class) {
                        // Posts only when a file arrived since the previous tick; otherwise the
                        // tick just reschedules itself.
                        if(latestStatusName!=null){
                            NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel notificationChannel = new NotificationChannel("notify_001", getString(R.string.channel_title_notify), NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.setSound(null, null);
                                notificationChannel.setVibrationPattern(null);
                                notificationManager.createNotificationChannel(notificationChannel);
                                notification = new NotificationCompat.Builder(
                                        getApplicationContext(), "notify_001");
                            }

                            notification.setContentTitle(getString(R.string.new_status_tit));
                            String statuses;
                            // Chooses the text from the running totals. With 3 images and 0 videos
                            // it reads "You have 3 Image Status available."; with 2 and 1 it reads
                            // "You have 2 Image and 1 Video Status available."
                            if(videoCount==0 && imageCount!=0)
                                statuses="You have "+imageCount+" Image Status available.";
                            else if(videoCount!=0 && imageCount==0)
                                statuses="You have "+videoCount+" Video Status available.";
                            else
                                statuses="You have "+imageCount+" Image and "+videoCount+" Video Status available.";
                            notification.setContentText(statuses);
                            notification.setDefaults(NotificationCompat.DEFAULT_ALL);
                            notification.setSmallIcon(R.drawable.ic_notification_icon, 1);
                            notification.setSound(null);
                            notification.setVibrate(null);
                            notification.setPriority(NotificationCompat.PRIORITY_HIGH);
                            Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("buzz", "buzz");
                            notificationIntent.putExtras(bundle);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                            notification.setContentIntent(pendingIntent);
                            Notification notify = notification.build();
                            notify.flags |= Notification.FLAG_AUTO_CANCEL;
                            notify.defaults = 0;
                            // Reuses id 101, so this replaces the generic notification from
                            // showForegroundNotification instead of adding a second one.
                            startForeground(101, notify);
                            // Cleared while still holding the lock. A file event that arrives
                            // meanwhile waits, then sets it again for the next tick.
                            latestStatusName=null;
                        }
                        }
                        // Reschedules whether or not there was news, so the loop runs until
                        // onDestroy or the next start clears the handler.
                        handler.postDelayed(this, 10000);
                    }
                }, 10000);
                // Called on every start. After startForegroundService the platform requires
                // startForeground soon, and this call meets that.
                showForegroundNotification();
            } else if (action .equals(
                    "com.truiton.foregroundservice.action.stopforeground")) {
                try {
                    // The stop action unregisters first so the receiver registered for a restart
                    // does not answer.
                    getApplicationContext().unregisterReceiver(restartReceiver);
                } catch (IllegalArgumentException e) {
                    // Not registered: it is only between onTaskRemoved and the receiver's answer.
                }
                // true removes the ongoing notification along with the foreground state.
                stopForeground(true);
                // stopSelf leads to onDestroy, which broadcasts a restart while "service" is "on".
                // The stop only holds once that preference is something else.
                stopSelf();
            }
        }
        // After the process is killed the system recreates the service with a null intent. The
        // null check then skips both branches, so nothing is watched until a start action arrives.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Same restart path as onDestroy, taken when the app's task is removed from recents.
        final PreferenceHelper preferences = PreferenceHelper.getInstance(getApplicationContext());
        if (!preferences.getString("service", "off").equals("on")) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getApplicationContext().registerReceiver(restartReceiver, new IntentFilter("RestartService"), RECEIVER_NOT_EXPORTED);
        else getApplicationContext().registerReceiver(restartReceiver, new IntentFilter("RestartService"));
        sendBroadcast(new Intent("RestartService"));
    }
}
