/*
 * Starts Privacy with the "main" extra. Its WebView must load the bundled privacy.html asset, and
 * that asset must really contain the word Privacy. The read and write storage permissions must be
 * asked for in one request, and the accept button must start MainActivity.
 */
package com.zenvotec.businesswhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @Test
    public void showsThePageAsksForStorageAndAcceptOpensMain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Privacy.class).putExtra("main", true);
        Privacy privacy = Robolectric.buildActivity(Privacy.class, intent).setup().get();

        WebView web = privacy.findViewById(R.id.privacyweb);
        // The shadow only records the last URL given to loadUrl; nothing is rendered.
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        // Reads the asset itself, so a missing or emptied file fails here even though the WebView
        // check passed.
        assertEquals(true, new String(privacy.getAssets().open("privacy.html").readAllBytes()).contains("Privacy"));
        // one request for both: a second one while the first is pending would be cancelled
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(privacy).getLastRequestedPermission().requestedPermissions);

        // The click is handled at once, so the started intent can be read right away.
        privacy.findViewById(R.id.accept).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
    }
}
