/*
 * Starts ZoomImageVideo with each of its input extras. With "Filelist" holding a video path, the
 * player must be visible and the zoom image must show the bitmap shared through
 * AppConstants.bitmap. With "image" holding a file path, the PNG must be decoded and shown once
 * the loader has delivered it.
 */
package com.zenvotec.businesswhatsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zenvotec.businesswhatsapp.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageVideoTest {

    private ZoomImageVideo start(Intent intent) {
        return Robolectric.buildActivity(ZoomImageVideo.class, intent).setup().get();
    }

    @Test
    public void showsTheVideoTheImageFileOrTheSharedBitmap() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomImageVideo.class);
        // AppConstants.bitmap is static shared state read by the activity, so it is set before the
        // launch. assertSame then requires that exact object, not an equal copy.
        AppConstants.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // new Intent(intent) copies the base intent, so each launch carries only its own extra.
        ZoomImageVideo plain = start(new Intent(intent).putExtra("Filelist", "/sdcard/clip.mp4"));
        assertEquals(View.VISIBLE, plain.findViewById(R.id.jzplayer).getVisibility());
        assertSame(AppConstants.bitmap, ((BitmapDrawable) ((ImageView) plain.findViewById(R.id.image_zoom)).getDrawable()).getBitmap());

        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my status.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG at full quality gives the loader a real file to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView image = start(new Intent(intent).putExtra("image", png.getPath())).findViewById(R.id.image_zoom);
        // Universal Image Loader decodes on its own threads and shows the result on the main looper.
        for (long end = System.currentTimeMillis() + 5000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
    }
}
