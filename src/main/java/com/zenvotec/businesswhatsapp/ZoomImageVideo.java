/*
 * Full-screen viewer for a single story video or image named in the launching Intent. A "Filelist"
 * extra ending in a video extension is played in the JZVD player. An "image" extra is shown
 * zoomable in a PhotoView: still images through the shared ImageLoader, GIFs through Glide, and
 * when there is no image extra, the static AppConstants.bitmap is shown instead. Players are
 * released in onDestroy, and the home arrow acts as back.
 */
package com.zenvotec.businesswhatsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ZoomImageVideo extends AppCompatActivity {
    ImageLoader imageLoader;
    private FirebaseAnalytics mFirebaseAnalytics;
    JzvdStd jzvdStd;
    PhotoView imageView;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image_video);
        // Uses the shared ImageLoader that StartActivity configures with init.
        imageLoader = ImageLoader.getInstance();
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String idf= getString(R.string.purchase_key);
        Boolean alterBoolean = prefs.getBoolean(idf, false);
        jzvdStd = findViewById(R.id.jzplayer);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // Each opening logs a "PageView" analytics event with "Page" set to "Detail Zoom".
        Bundle bundle = new Bundle();
        bundle.putString("Page", "Detail Zoom");
        mFirebaseAnalytics.logEvent("PageView", bundle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Stories");
        }
        String file_name = getIntent().getStringExtra("Filelist");
        String user_id = getIntent().getStringExtra("user_id");
        String imagePath = getIntent().getStringExtra("image");
        Log.d("Data", "list" + file_name);
        RelativeLayout child = findViewById(R.id.rl);
        imageView =  findViewById(R.id.image_zoom);

        if (file_name != null) {
            // Only these three suffixes start the player; other names leave it in its layout
            // state.
            if ((file_name.endsWith(".mp4") || file_name.endsWith(".3gp") || file_name.endsWith(".mkv"))) {
                Log.d("ASD", "Arrived hereee---");
                jzvdStd.setVisibility(View.VISIBLE);
                jzvdStd.setUp(file_name, "");
            }
        }

        // The image check runs separately from the video check, so an Intent carrying both extras
        // sets up both views.
        if(imagePath!=null) {
            if (imagePath.endsWith(".jpg") || imagePath.endsWith(".png")) {
                Uri uri = Uri.fromFile(new File(imagePath));
                // Uri.fromFile percent-encodes the path and Uri.decode undoes it, so a file named
                // "a b.jpg" is handed over with its space rather than "%20".
                String imageUri = Uri.decode(uri.toString());
                imageLoader.displayImage(imageUri, imageView);
            }
            if (imagePath.endsWith(".gif")) {
                // GIFs go through Glide, and a loading drawable shows until the animation is
                // ready.
                RequestBuilder requestBuilder = Glide.with(this).load(imagePath).placeholder(R.drawable.loading);
                requestBuilder.into(imageView);
            }
        }else{
            // With no "image" extra the view shows whatever bitmap was last placed in
            // AppConstants.bitmap.
            imageView.setImageBitmap(AppConstants.bitmap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every JZVD player so playback does not continue after the screen closes.
        Jzvd.releaseAllVideos();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button before falling through to the default
                // handling.
                onBackPressed();
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
