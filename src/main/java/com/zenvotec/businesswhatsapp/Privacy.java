/*
 * Shows the bundled privacy HTML page in a WebView with an accept button that opens MainActivity,
 * and asks for external storage permissions when it is created. A boolean "main" intent extra
 * decides whether the action bar shows an Up arrow, which finishes the activity, or the app name
 * as its title.
 */
package com.zenvotec.businesswhatsapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Privacy extends AppCompatActivity {
    Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        // The extra defaults to false, so a launch without it shows the app name instead of the Up
        // arrow.
        if (getIntent().getBooleanExtra("main", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else
            getSupportActionBar().setTitle(getString(R.string.app_name));

        acceptButton = (Button) findViewById(R.id.accept);

        WebView myWebView = (WebView) findViewById(R.id.privacyweb);
        myWebView.loadUrl("file:///android_asset/privacy.html");

        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Privacy is not finished here, so pressing back from MainActivity returns to this
                // page.
                Privacy.this.startActivity(new Intent(Privacy.this, MainActivity.class));
            }
        });

        // The rationale check is false before the first request and after a permanent denial, so
        // the dialog is skipped only after a single refusal; a missing read permission asks for
        // read and write together under code 120.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 120);
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Only one request can be pending, so write storage is asked with read above or alone here.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 111);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled by the "main" extra finishes this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
