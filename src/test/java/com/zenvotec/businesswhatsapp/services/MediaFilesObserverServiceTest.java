/*
 * Runs MediaFilesObserverService under Robolectric. A start action posts a foreground notification
 * with id 101. Events from its folder watcher replace that notification with a count of new images
 * and videos that opens HomeActivity when tapped. A stop action followed by destroy must leave no
 * notification, even after delayed work has had time to run. Destroying the service restarts it
 * only while the "service" preference is "on". The static counters and the PreferenceHelper
 * singleton are reset before each test because they outlive a single service instance.
 */
package com.zenvotec.businesswhatsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;


import com.zenvotec.businesswhatsapp.Activity.HomeActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The new-status notification service and the receiver that restarts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesObserverServiceTest {

    /**
     * The service treats this action as a start request. The restart intent must carry the same
     * action.
     */
    private static final String START = "com.truiton.foregroundservice.action.startforeground";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        // Without this reset, counts left by an earlier test would change the "1 Image and 1
        // Video" text expected below.
        MediaFilesObserverService.imageCount = 0;
        MediaFilesObserverService.videoCount = 0;
        // as on a device: a receiver registered without an export flag is refused for targetSdk 34
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
    }

    @After
    public void tearDown() {
        // Clears the property so the export-flag check applies only to these tests.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void newFileInStatusFolderYieldsNotificationThatOpensHome() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        folder.mkdirs();
        // what the app asks for on API 33+; READ_EXTERNAL_STORAGE is not granted there
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        // create() followed by startCommand with flags 0 and start id 1 delivers the START intent
        // the way the system would.
        ServiceController<MediaFilesObserverService> service = Robolectric.buildService(MediaFilesObserverService.class,
                new Intent(app, MediaFilesObserverService.class).setAction(START)).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notify_title),
                shadowOf(manager).getNotification(101).extras.getString(Notification.EXTRA_TITLE));

        // The watcher is read from a private field by reflection, and events are delivered by
        // calling onEvent directly instead of waiting for the file system. A null field means the
        // service never set up the watch under these grants.
        FileObserver observer = ReflectionHelpers.getField(service.get(), "statusObserver");
        assertNotNull("no folder watch with READ_MEDIA_* granted", observer);
        // Only a.jpg exists on disk, while b.mp4 is reported by name alone, yet the expected text
        // still counts it as one video.
        new File(folder, "a.jpg").createNewFile();
        observer.onEvent(FileObserver.MOVED_TO, "a.jpg");
        observer.onEvent(FileObserver.MOVED_TO, "b.mp4");
        // Ten seconds of looper time let a delayed notification update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Notification update = shadowOf(manager).getNotification(101);
        assertEquals(app.getString(R.string.new_status_tit), update.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have 1 Image and 1 Video Status available.", update.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(update.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopActionStopsTheServiceAndNoUpdateFollowsItsEnd() {
        ServiceController<MediaFilesObserverService> service = Robolectric.buildService(MediaFilesObserverService.class,
                new Intent(app, MediaFilesObserverService.class).setAction(START)).create().startCommand(0, 1);
        // Makes the service look as if a status had arrived, so an update after the stop would
        // have something to post.
        ReflectionHelpers.setField(service.get(), "latestStatusName", "a.jpg"); // a status arrived
        // The stop intent arrives as a second start command with start id 2, as a later call to
        // startService would.
        service.withIntent(new Intent(app, MediaFilesObserverService.class)
                .setAction("com.truiton.foregroundservice.action.stopforeground")).startCommand(0, 2);
        service.destroy();

        // Advances ten seconds after destroy so any pending update would have run. Notification
        // 101 must still be absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(101));
    }

    @Test
    public void receiverRestartsTheServiceOnlyWhileServiceIsOn() {
        PreferenceHelper.getInstance(app).putString("service", "on");
        // With "service" set to "on", destroying the service must lead to a start request for it
        // once the main looper has run.
        Robolectric.buildService(MediaFilesObserverService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MediaFilesObserverService.class.getName(), restart.getComponent().getClassName());
        assertEquals(START, restart.getAction());

        PreferenceHelper.getInstance(app).putString("service", "off");
        // Calls the receiver directly, so only its own check of the preference decides. The
        // earlier start was already taken from the queue by getNextStartedService, so null here
        // means no new request.
        new RestartMediaFilesObserverServiceReceiver().onReceive(app, new Intent("RestartService"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
