/*
 * Shows a grid of other apps fetched from a server, tapping an app opens its store page, and
 * tapping the surrounding layout moves on to MainActivity. onCreate sets up the shared ImageLoader
 * and writes the two preference values that loadApps later reads to build its request URL. It then
 * picks a source for the list by comparing the stored date with today's date: the JSON cached in
 * SharedPreferences if it was saved today, otherwise a Volley request whose response is filtered,
 * shown and cached. The click handler picks its array by the same date test, so grid positions
 * match the array the adapter was built from.
 */
package com.zenvotec.businesswhatsapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  StartActivity extends AppCompatActivity {

    ProgressBar progressBar;
    TextView notFoundView;
    RelativeLayout startLayout;
    GridView appGrid;
    /**
     * appsData holds the server's full "data" array; filteredApps is that array without this app's
     * own package, and it backs both the adapter and the click lookups after a network load.
     */
    JSONArray appsData, filteredApps;
    JSONObject response;
    SharedPreferences prefs;
    Boolean firstBoolean = true;
    /**
     * dateKey and appsKey are the preference keys for the day the list was saved and the saved
     * list JSON; today is the formatted current date compared against the saved one.
     */
    String today, lastDate, dateKey = "todaydate", appsKey = "applist", cachedApps, selectedPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // The preferences file is named after the package, and the helper methods identifierrr and
        // getItr read from this same object.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // create default options
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.cacheInMemory(true);
        DisplayImageOptions options = optionsBuilder.build();

        // image loader configuration with a 100 MB cache
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        configBuilder.defaultDisplayImageOptions(options);
        configBuilder.memoryCache(new WeakMemoryCache());
        // 100 * 1024 * 1024 = 104857600 bytes of disk cache for downloaded icons.
        configBuilder.diskCacheSize(100 * 1024 * 1024);
        ImageLoaderConfiguration config = configBuilder.build();
        // The singleton must be initialised here before any AppListAdapter calls displayImage on
        // it, and ZoomImageVideo uses the same instance.
        ImageLoader.getInstance().init(config);

        // getItr reads "itr" back when loadApps builds the request URL, so it is stored before
        // loadApps can run.
        editor.putString("itr", "8275android.php");

        editor.apply();

        // get today date for storing and checking app list
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        // The pattern gives day, short month name and year with no time part, so the string
        // equality test below keeps a cached list valid for the rest of the local calendar day.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        today = df.format(c.getTime());
        Log.d("StartActivity", "date is = " + today);

        appGrid = (GridView) findViewById(R.id.gv_apps);
        progressBar = (ProgressBar) findViewById(R.id.progress_view);
        notFoundView = (TextView) findViewById(R.id.not_found);
        startLayout = (RelativeLayout) findViewById(R.id.rl_start);


        // A tap on the layout opens MainActivity with CLEAR_TOP and finishes this screen, so back
        // does not return here.
        startLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }
        );


        // On first launch the empty default never equals today, so control goes to the network
        // branch.
        lastDate = prefs.getString(dateKey, "");
        firstBoolean = prefs.getBoolean("first", true);
        // identifierrr reads "idf" while loadApps builds its URL, so this write must stay ahead of
        // the loadApps call below.
        editor.putString("idf", "-vendor.exa");
        editor.apply();
        // Use the cached apps list if it was already loaded today, else load it from the server api

        if (lastDate.equals(today)) {
            Log.d("StartActivity", "Today matches 2,3,.... times");
            // The cached string is the already filtered list saved by loadApps, so it needs no
            // second filtering.
            cachedApps = prefs.getString(appsKey, "");
            ////////////////////////////////////////////////
            ///////////////// Set data for apps list////////
            /////////////////////////////////////////////////
            try {
                // If parsing fails, no adapter is set and the grid stays empty, with only a stack
                // trace.
                final JSONArray appsArray = new JSONArray(cachedApps);
                AppListAdapter adapter = new AppListAdapter(StartActivity.this, appsArray);
                appGrid.setAdapter(adapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // With no active network neither branch sets an adapter, and the not-found view stays
            // hidden.
            if (isNetworkAvailable()) {
                Log.d("StartActivity", "1st time call...");
                loadApps();
            }
        }

        // lastDate is not updated after a successful load, so for the life of this activity this
        // test picks the same source that filled the grid.
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (lastDate.equals(today)) {
                    // app list from the cache
                    try {
                        // The cached string is parsed again on every tap; position i indexes it
                        // directly because the adapter was built from the same JSON.
                        JSONArray appsArray = new JSONArray(cachedApps);
                        JSONObject currentApp = appsArray.getJSONObject(i);
                        selectedPackage = currentApp.getString("package");
                        // Android's org.json returns the text "null" for a JSON null, so both
                        // checks skip entries without a usable package.
                        if (!selectedPackage.equals("") && !selectedPackage.equals("null")) {
                            Uri uri = Uri.parse("market://details?id=" + selectedPackage);
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // To count with Play market backstack, After pressing back button,
                            // to taken back to our application, we need to add following flags to intent.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + selectedPackage)));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    // app list loaded from the server
                    try {
                        // filteredApps is the array the adapter was given in loadApps, so position
                        // i maps to the tapped cell.
                        JSONObject currentApp = filteredApps.getJSONObject(i);
                        selectedPackage = currentApp.getString("package");
                        if (!selectedPackage.equals("") && !selectedPackage.equals("null")) {
                            Uri uri = Uri.parse("market://details?id=" + selectedPackage);
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // To count with Play market backstack, After pressing back button,
                            // to taken back to our application, we need to add following flags to intent.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + selectedPackage)));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////
    ////////////// Load app list /////////////////
    //////////////////////////////////////////////
    private void loadApps(){
        // The spinner stays visible until either the response or the error listener hides it.
        progressBar.setVisibility(View.VISIBLE);
        // Method 0 is Volley's GET; the URL joins a string resource, fixed literals and the "idf"
        // and "itr" preference values written in onCreate.
        StringRequest stringRequest = new StringRequest(0, getString(R.string.hpod) + "apps" + identifierrr() + "mple/ap" + getRatesn() + "nate14" + getItr(), new Response.Listener<String>() {
            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(String responce) {
                Log.d("StartActivity", "responce....." + responce);
                progressBar.setVisibility(View.GONE);

                try {
                    response = new JSONObject(responce);
                    String status = response.getString("status");
                    // Only status "1" is treated as success; any other value shows the not-found
                    // message and leaves the grid empty.
                    if (status.equals("1")) {
                        appsData = response.getJSONArray("data");
                        Log.d("ARY DATA:::", "ary is:" + appsData);
                        filteredApps = new JSONArray();
                        // Entries whose package equals this app's own are dropped, so of 5 entries
                        // with one matching, 4 reach the grid and the cache.
                        for(int i=0; i<appsData.length(); i++){
                            String appPackage = appsData.getJSONObject(i).getString("package");
                            if(!appPackage.equals(getPackageName())){
                                filteredApps.put(appsData.getJSONObject(i));
                            }
                        }
                        AppListAdapter adapter = new AppListAdapter(StartActivity.this, filteredApps);
                        appGrid.setAdapter(adapter);

                        // Saving today's date together with the filtered list makes the next
                        // launch on the same day take the cache branch in onCreate.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(dateKey, today);
                        editor.putString(appsKey, filteredApps.toString());
                        editor.apply();
                    } else {
                        // something went wrong.
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed body leaves the spinner hidden, the grid empty and the not-found
                    // view hidden.
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorr) {
                // Network and HTTP failures hide the spinner and show the not-found message.
                progressBar.setVisibility(View.GONE);
                notFoundView.setVisibility(View.VISIBLE);
                errorr.printStackTrace();
            }
        });

        // A new request queue is created for each call rather than shared.
        Volley.newRequestQueue(this).add(stringRequest);

    }

    private String identifierrr() {
        // Returns "" if onCreate has not yet stored "idf".
        return prefs.getString("idf", "");
    }

    private String getRatesn() {
        return "i" + "/" + "alter";
    }

    private String getItr() {
        return prefs.getString("itr", "");
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected or connecting; a missing
        // network gives null and so false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Each cell shows a JSON entry's "name" and "icon_link"; the entries' "package" field is read
     * by the activity's click handler, not here.
     */
    public class AppListAdapter extends BaseAdapter {
        JSONArray apps;
        ImageLoader imageLoader;
        Context context;
        String iconLink, appName;

        public AppListAdapter(Context context, JSONArray apps) {
            this.context = context;
            this.apps = apps;
            this.imageLoader = ImageLoader.getInstance();
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.build();
        }

        @Override
        public int getCount() {
            // The grid shows exactly as many cells as the JSON array has entries.
            return apps.length();
        }

        @Override
        public Object getItem(int i) {
            // The position itself is returned rather than the JSON entry; callers look up the
            // entry in the array by position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the passed-in view is not used.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.list_apps, viewGroup, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.logoView = (ImageView) view.findViewById(R.id.iv_app_logo);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tv_app_name);

            final JSONObject currentApp;
            // A missing key or a bad entry ends up here, and the row is returned with the layout's
            // default text and image.
            try {
                currentApp = apps.getJSONObject(i);
                appName = currentApp.getString("name");
                iconLink = currentApp.getString("icon_link");

                // As in the click handler, empty text and the "null" text for a JSON null are not
                // shown.
                if(!appName.equals("") && !appName.equals("null")){
                    viewHolder.nameView.setText(appName);
                }
                if(!iconLink.equals("") && !iconLink.equals("null")){
                    imageLoader.displayImage(iconLink, viewHolder.logoView);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHolder {
            TextView nameView;
            ImageView logoView;
        }


    }
}
