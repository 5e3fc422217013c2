/*
 * Opens ShowImageVideoActivity on a file written into the Pictures subfolder named by fold_name.
 * It checks which viewer the file's extension selects, the action bar title, both share buttons
 * and deleting. setUp resets the preference singleton and the share message and creates the
 * folder. open writes the file, passes its path as FILE_PATH with POSITION 0, and idles the main
 * looper before returning.
 */
package com.zenvotec.businesswhatsapp.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import host.TestDevice;

/** The viewer a saved image or video opens in (DownloadAdapter starts it with FILE_PATH). */
@RunWith(RobolectricTestRunner.class)
public class ShowImageVideoActivityTest {

    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        AppConstants.shareMessage = "";
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.fold_name));
        dir.mkdirs();
    }

    private ShowImageVideoActivity open(String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A single byte is enough, since the tests check which view is shown and not what the
            // file decodes to.
            out.write(1);
        }
        Intent intent = new Intent(app, ShowImageVideoActivity.class).putExtra("POSITION", 0).putExtra("FILE_PATH", f.getPath());
        ShowImageVideoActivity activity = Robolectric.buildActivity(ShowImageVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensAnImageInThePhotoView() throws Exception {
        ShowImageVideoActivity activity = open("p.jpg");
        // A .jpg goes to the photo view and hides the video player, and the title is the bare file
        // name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mPhotoView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.jzvdStd).getVisibility());
        assertEquals("p.jpg", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void opensAVideoInThePlayer() throws Exception {
        ShowImageVideoActivity activity = open("v.mp4");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jzvdStd).getVisibility());
        assertEquals("v.mp4", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void sharesTheFile_andTheMessagingShareSaysWhenTheAppIsMissing() throws Exception {
        ShowImageVideoActivity activity = open("s.jpg");
        activity.findViewById(R.id.mImgShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenvotec.businesswhatsapp.provider", stream.getAuthority());

        // With this set, the shadow fails startActivity for intents no activity resolves. The
        // messaging share must then catch that and show its not-available toast.
        shadowOf(app).checkActivities(true); // no messaging app on this device
        activity.findViewById(R.id.mImgWShare).performClick();
        assertEquals(app.getString(R.string.whatsapp_not_available), ShadowToast.getTextOfLatestToast());
    }

    /** API 30+ needs the media store, which Robolectric does not serve; below 30 the app's dialog deletes. */
    @Test
    public void deleteAsksTheMediaStoreOnApi30_andOwnDialogDeletesBelow30() throws Exception {
        ShowImageVideoActivity activity = open("d.jpg");
        File f = new File(dir, "d.jpg");
        // Here the Delete button takes the media-store route, which ends in the retry toast and
        // leaves the file and the screen as they were.
        activity.findViewById(R.id.mImgDelete).performClick();
        assertEquals(app.getString(R.string.retry), ShadowToast.getTextOfLatestToast());
        assertTrue(f.exists());
        assertFalse(activity.isFinishing());

        // Calling the dialog directly reaches the app's own delete. OK removes the file, finishes
        // the activity and shows the deleted toast.
        activity.showDeleteDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mTvOk).performClick();
        assertFalse(f.exists());
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.img_vid_deleted), ShadowToast.getTextOfLatestToast());
    }
}
