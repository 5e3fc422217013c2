package com.zenvotec.businesswhatsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(true, new String(privacy.getAssets().open("privacy.html").readAllBytes()).contains("Privacy"));
        assertEquals(111, shadowOf(privacy).getLastRequestedPermission().requestCode);

        privacy.findViewById(R.id.accept).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
    }
}
