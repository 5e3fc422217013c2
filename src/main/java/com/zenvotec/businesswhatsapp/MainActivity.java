/*
 * Sets up the app's main screen. The bottom navigation and the ViewPager mirror each other: a nav
 * tap moves the pager, and a page swipe checks the matching nav item. Through SharedPreferences it
 * keeps epoch-millisecond timestamps that gate two housekeeping jobs: a Play Core flexible update
 * check, whose install listener offers a restart once the download completes, and deletion of the
 * cache directory. Reports go out as a Volley form POST holding the fixed user id, the post id
 * held in PostsAdapter and the chosen reason text. A success toast appears when the reply's status
 * is 1.
 */
package com.zenvotec.businesswhatsapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.shashank.sony.fancydialoglib.Animation;
import com.shashank.sony.fancydialoglib.FancyAlertDialog;
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener;
import com.shashank.sony.fancydialoglib.Icon;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.pager.StatusPagerAdapter;
import com.zenvotec.businesswhatsapp.adapter.PostsAdapter;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.BottomNavHelper;
import com.zenvotec.businesswhatsapp.util.ReasonSelector;
import com.zenvotec.businesswhatsapp.util.ReportReasons;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with a pager tied to the bottom navigation. On the first onStart it runs the update
 * check and the cache cleanup, each at most once every four days. It also sends reports for the
 * reason picked in ReasonSelector.
 */
public class MainActivity extends AppCompatActivity implements ReasonSelector.ReasonSelectListener {


    /**
     * Stays null until checkForAppUpdate runs, which only happens when the update gate in
     * scheduleUpdateCheck passes.
     */
    AppUpdateManager appUpdateManager;

    private ViewPager viewPager;
    BottomNavigationView bottomNav;
    /**
     * The menu item last checked by the page listener; null until the first page change.
     */
    MenuItem selectedMenuItem;

    /**
     * Both are set in onReasonSelected just before sendReport, which reads them when Volley builds
     * the request body.
     */
    String reportItemId,reportReason;

    SharedPreferences prefs;
    private static final String reportUrl = AppConstants.baseUrl + "/send_report";
    /**
     * Preference keys for the last update check and the last cache clear, each stored as epoch
     * milliseconds.
     */
    String  updateTimeKey = "updatt";
    String dayCacheTimeKey = "dtt";

    int reasonIndex = 0;
    /**
     * An instance field, so a recreated activity starts at true again; the day gates then keep the
     * jobs from repeating.
     */
    boolean firstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = getSharedPreferences(getPackageName(), 0);


        String langs = prefs.getString("langs", "");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps pages within four of the current one alive, so switching pages through the nav
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(4);

        StatusPagerAdapter adapter = new StatusPagerAdapter(getSupportFragmentManager(),this);
        viewPager.setAdapter(adapter);


        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                + "/" + getResources().getString(R.string.app_name);


        // A folder the user picked, stored under "storage_chooser_path", takes priority over the
        // default Pictures/<app_name> path.
        AppConstants.saveFolderPath = prefs.getString("storage_chooser_path", path);


        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                + "/" + getResources().getString(R.string.app_name));

        // Creates the default folder and any missing parents; this has no effect when the folder
        // already exists.
        dir.mkdirs();


        bottomNav = (BottomNavigationView) findViewById(R.id.navigation);

        BottomNavHelper.setupNavigation(getApplicationContext(), bottomNav);

        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Nav ids map to pages 0, 1 and 2. Returning true keeps the tapped item
                        // shown as selected, and unknown ids leave the pager where it is.
                        switch (item.getItemId()) {

                            case R.id.action_home:
                                viewPager.setCurrentItem(0);
                                break;

                            case R.id.action_downs:
                                viewPager.setCurrentItem(1);
                                return true;

                            case R.id.action_setting:
                                viewPager.setCurrentItem(2);

                                break;


                        }
                        return true;
                    }
                });



        BottomNavHelper.styleNavigation(bottomNav);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {


                // Unchecks the previously checked item. Before the first page change, item 0 is
                // assumed to be the checked one.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                }
                else {
                    bottomNav.getMenu().getItem(0).setChecked(false);
                }

                Log.d("page", "onPageSelected: " + position);

                // The page index is used as the menu index, so page order must match the menu
                // order. A page beyond the menu size makes getItem throw.
                bottomNav.getMenu().getItem(position).setChecked(true);

                selectedMenuItem = bottomNav.getMenu().getItem(position);

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                           int positionOffsetPixels) {

            }
        });





    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // appUpdateManager is still null when the four-day gate skipped the update check. The
            // resulting NullPointerException is caught here.
            appUpdateManager.unregisterListener(installListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    /**
     * Creates the manager and asks Play for update info asynchronously. If an update is available
     * and the flexible type is allowed, it starts the flexible flow, which downloads in the
     * background.
     */
    private void checkForAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);




        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Registered before the info arrives, so the DOWNLOADED state is seen by installListener.
        appUpdateManager.registerListener(installListener);

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                Log.d("ASD", "Update--is");

                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    // Request the update.

                    Log.d("ASD", "Update--is available");

                    try {
                        // 437 is the request code under which the update flow's result is returned
                        // to this activity.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 437);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_howworks:
                intent = new Intent(this, HowItWork.class);
                startActivity(intent);
                return true;
            case R.id.action_privacy:
                intent = new Intent(this, Privacy.class);
                intent.putExtra("main",true);
                startActivity(intent);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs the gated jobs only on this instance's first start, not each time the activity
        // comes back from the background.
        if (firstStart) {
            scheduleUpdateCheck();
            clearCacheIfStale();
            firstStart = false;

        }

    }
    private void clearCacheIfStale() {
        Calendar currentTimeCal = Calendar.getInstance();
        long cacheTime = prefs.getLong(dayCacheTimeKey, 0);
        // TimeUnit truncates to whole days. A stored value of 0 gives a huge difference, so the
        // first run clears the cache. For 4 days and 1 hour the difference is 4 and the clear
        // runs; for 3 days and 23 hours it is 3 and the clear is skipped. A clock set back gives a
        // negative number, which also skips.
        int diffInDays = (int) TimeUnit.DAYS.convert((currentTimeCal.getTimeInMillis() - cacheTime), TimeUnit.MILLISECONDS);
        Log.d("ASD", cacheTime + "-Days Cache Diffrent--}" + diffInDays);
        if (diffInDays > 3) {

            clearCache(this);

            SharedPreferences.Editor edit = prefs.edit();
            // The timestamp is saved only when a clear ran; apply writes it asynchronously.
            edit.putLong(dayCacheTimeKey, currentTimeCal.getTimeInMillis());
            edit.apply();

        }

    }

    private void scheduleUpdateCheck() {
        Calendar currentTimeCal = Calendar.getInstance();
        long updateTime = prefs.getLong(updateTimeKey, 0);
        int diffInDays = (int) TimeUnit.DAYS.convert((currentTimeCal.getTimeInMillis() - updateTime), TimeUnit.MILLISECONDS);
        Log.d("ASD", updateTime + "-Days Diffrent--}" + diffInDays);
        if (diffInDays > 3) {

            // The timestamp is recorded as soon as the async check is started, whatever the check
            // later finds.
            checkForAppUpdate();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(updateTimeKey, currentTimeCal.getTimeInMillis());
            edit.apply();

        }

    }

    private void sendReport() {

        final Intent intent = getIntent();
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);

        // A form POST to reportUrl. The success listener only reacts to a JSON reply whose
        // "status" is 1.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, reportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        Log.d("ASD", "Login Response: " + response.toString());

                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // getInt throws JSONException when "status" is missing or not a
                            // number. That is caught below, and any status other than 1 passes
                            // silently.
                            int status = jsonObj.getInt("status");

                            if (status == 1) {
                                Toast.makeText(MainActivity.this,"Report Sent",Toast.LENGTH_SHORT).show();

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only printed; the user is not told.
                System.out.println("volley Error .................");


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("user_id", getString(R.string.user_id));
                params.put("item_id", reportItemId);
                params.put("reason", reportReason);

                return params;
            }


        };


        // A new request queue is created for each report sent.
        Volley.newRequestQueue(getApplicationContext()).add(stringRequest);


    }

    /**
     * Deletes the app's cache directory and everything in it. Every exception is swallowed,
     * including a null from list() on an unreadable directory.
     */
    public void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception e) { }
    }

    /**
     * Deletes depth-first and stops at the first failure. For cache/a/b.txt, it deletes b.txt,
     * then a, then cache itself. Returns false for null, for a missing path, or when any delete
     * fails.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
            }
            return fileOrDirectory.delete();
        }
        if (fileOrDirectory != null && fileOrDirectory.isFile())
            return fileOrDirectory.delete();
        return false;
    }

    @Override
    public void onReasonSelected(int position) {
        reasonIndex = position;
        // Out-of-range positions are ignored, so reasons[] is never indexed outside its bounds.
        // The raw position is still kept in reasonIndex.
        if (position >= ReportReasons.LIST.length || position < 0) {

        } else {
            // Only reached when position is a valid index into ReportReasons.LIST.
            reportReason = ReportReasons.LIST[reasonIndex];
            // PostsAdapter keeps the id of the post it opened the reasons for.
            reportItemId = PostsAdapter.selectedPostId;
            sendReport();
        }

    }


    /**
     * Built with the activity and registered in checkForAppUpdate. Once the flexible update has
     * downloaded, it shows a cancellable dialog; the update button installs it and the cancel
     * button does nothing.
     */
    InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {

                FancyAlertDialog.Builder alert = new FancyAlertDialog.Builder(MainActivity.this);
                alert.setTitle(getString(R.string.updownload_success));
                alert.setBackgroundColor(Color.parseColor("#439b47"));
                alert.setMessage(getString(R.string.update_feature));
                alert.setNegativeBtnText(getString(R.string.cancel));
                alert.setPositiveBtnBackground(Color.parseColor("#FF4081"));
                alert.setPositiveBtnText(getString(R.string.update));
                alert.setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"));
                alert.setAnimation(Animation.POP);
                alert.isCancellable(true);
                alert.setIcon(R.drawable.ic_star_border_black_24dp, Icon.Visible);

                alert.OnPositiveClicked(new FancyAlertDialogListener()
                {
                    @Override
                    public void OnClick()
                    {

                        // appUpdateManager is set here because this listener is only registered
                        // after checkForAppUpdate creates the manager. completeUpdate installs the
                        // download and restarts the app.
                        appUpdateManager.completeUpdate();



                    }
                });

                alert.OnNegativeClicked(new FancyAlertDialogListener()
                {
                    @Override
                    public void OnClick()
                    {


                    }
                });


                alert.build();

            }
        }
    };


}
