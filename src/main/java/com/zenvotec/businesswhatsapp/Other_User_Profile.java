/*
 * Shows another user's profile: the user id comes from the launching intent's "uid" extra, and
 * fetchUserInfo posts it to the user-info endpoint with the page number in the URL. Each response
 * fills the name and photo and appends that page's posts to one shared JSONArray, shown through a
 * PostsAdapter in a one-column grid. A scroll listener raises pageNumber and fetches again when
 * the list end is visible, guarded by isLoadingPage and isLastPage, while a swipe refresh resets
 * page, flag and array. App bar collapse fades the title views, and a chosen report reason posts a
 * report for the adapter's selected post.
 */
package com.zenvotec.businesswhatsapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cn.jzvd.Jzvd;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.zenvotec.businesswhatsapp.adapter.PostsAdapter;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.AppController;
import com.zenvotec.businesswhatsapp.util.ReasonSelector;
import com.zenvotec.businesswhatsapp.util.ReportReasons;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself receives swipe refreshes, report reason choices and app bar offset changes
 * through these three interfaces.
 */
public class Other_User_Profile extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, ReasonSelector.ReasonSelectListener, AppBarLayout.OnOffsetChangedListener {


    CircularImageView profileImage;
    SharedPreferences prefs;
    /**
     * Key under which onCreate looks up a user id in the "MyPref" preferences.
     */
    public static String userIdKey = "user_id";
    /**
     * userId comes from the intent and is sent as user_id with every info request, while the other
     * four are overwritten from each successful response.
     */
    String userId, userName, userPhotoUrl, userMobile, userGender;
    ProgressBar loadingBar, videosProgressBar;
    private RecyclerView recyclerView;
    private PostsAdapter postsAdapter;
    GridLayoutManager gridLayoutManager;
    /**
     * Stays true until the first successful response, and while true, a scroll-triggered load does
     * not show loadingBar.
     */
    boolean initialLoad = true;
    /**
     * Set when a page comes back empty or with a status other than 1, and cleared only by
     * onRefresh.
     */
    private boolean isLastPage = false;
    /**
     * True while a scroll-triggered request is in flight; it blocks further page requests and
     * tells the error listener to undo the page increment.
     */
    private boolean isLoadingPage = false;
    /**
     * The adapter is built over this same array object, so appending to it and calling
     * notifyDataSetChanged is enough to show a new page.
     */
    JSONArray postsArray;
    /**
     * One-based and appended to the URL path, so page 3 requests userInfoUrl followed by "3".
     */
    int pageNumber = 1;
    private SwipeRefreshLayout swipeRefresh;
    private static final String userInfoUrl = AppConstants.baseUrl + "/get_userinfo/";
    private static final String sendReportUrl = AppConstants.baseUrl + "/send_report";
    TextView noPostText;
    /**
     * Set by onReasonSelected just before sendReport, whose getParams reads them when the request
     * is built.
     */
    int reasonIndex = 0;
    String reportReason, reportItemId;

    private LinearLayout titleLayout;
    private TextView titleText, bigTitleText;
    private AppBarLayout appBarLayout;
    /**
     * Starts false to match titleText being faded out instantly in onCreate.
     */
    private boolean bigTitleShown = false;

    /**
     * The titleLayoutShown flag makes a fade start only when the 0.3 threshold is crossed, not on
     * every offset event; going from 0.25 to 0.35 fades the layout out, and a later 0.5 does
     * nothing.
     */
    private void updateTitleLayout(float percentage) {
        if (percentage >= 0.3f) {
            if (titleLayoutShown) {
                fadeView(titleLayout, 200, View.INVISIBLE);
                titleLayoutShown = false;
            }
        } else if (!titleLayoutShown) {
            fadeView(titleLayout, 200, View.VISIBLE);
            titleLayoutShown = true;
        }
    }

    /**
     * Any visibility other than VISIBLE fades out, and fill-after keeps the final alpha, so a
     * faded view stays see-through while its visibility property is left unchanged.
     */
    public static void fadeView(View view, long duration, int visibility) {
        AlphaAnimation alphaAnimation;
        if (visibility == View.VISIBLE) {
            alphaAnimation = new AlphaAnimation(0f, 1f);
        } else {
            alphaAnimation = new AlphaAnimation(1f, 0f);
        }

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Fades titleText (not bigTitleText) in once the bar is at least 60% collapsed and out again
     * below that, with bigTitleShown preventing repeated fades on the same side.
     */
    private void updateBigTitle(float percentage) {
        if (percentage >= 0.6f) {
            if (!bigTitleShown) {
                fadeView(titleText, 200, View.VISIBLE);
                bigTitleShown = true;
            }
        } else if (bigTitleShown) {
            fadeView(titleText, 200, View.INVISIBLE);
            bigTitleShown = false;
        }
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // The result is 0 when expanded and 1 when fully collapsed; an offset of -150 with a range
        // of 300 gives 0.5, which hides the title layout but leaves titleText hidden too. Float
        // division means a zero range gives NaN rather than throwing.
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        updateTitleLayout(percentage);
        updateBigTitle(percentage);
    }

    /**
     * Adds spacing around grid cells by column so that every gap between neighbouring cells comes
     * out equal to spacing.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 3 and spacing 9, columns 0, 1 and 2 get left/right of 9/3, 6/6
                // and 3/9, so each inner gap is 3+6 = 9, like the outer edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                // Only items in the first row get top spacing, since every item already adds
                // spacing below itself.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }

                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, spanCount 3 and spacing 9 give left/right of 0/6, 3/3 and 6/0,
                // keeping inner gaps at 9 with nothing at the sides.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Rounds the density-scaled value, so 3dp on a density of 2.0 becomes 6px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Called from onCreate for page 1, from onRefresh after a reset, and from the scroll listener
     * for each later page; the response decides whether the adapter is rebuilt or only notified.
     */
    private void fetchUserInfo() {
        String post_url = userInfoUrl + pageNumber;

        Log.d("Asd", "Api User Info Called--" + pageNumber + " user id--" + userId);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                post_url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {

                    JSONObject jObj = new JSONObject(response);
                    int status = jObj.getInt("status");
                    Log.d("Asd", "Api --" + jObj);

                    if (status == 1) {
                        JSONObject dataObj;
                        dataObj = jObj.getJSONObject("data");

                        userName = dataObj.getString("name");
                        userPhotoUrl = dataObj.getString("photo");
                        userMobile = dataObj.getString("mobile");
                        userGender = dataObj.getString("gender");

                        // Shows the default user drawable until the photo has loaded, with both
                        // source and resized images kept in Glide's disk cache.
                        com.bumptech.glide.Glide.with(Other_User_Profile.this)
                                .load(userPhotoUrl)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.user)
                                .into(profileImage);

                        titleText.setText(userName);
                        bigTitleText.setText(userName);

                        JSONArray array = dataObj.getJSONArray("posts_list");
                        // An empty posts_list, or any status other than 1, ends paging until a refresh.
                        // The scroll listener stops asking once isLastPage is set.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                postsArray.put(array.getJSONObject(i));
                            }

                            // Page 1 always builds a fresh adapter, which matters after onRefresh:
                            // the new adapter binds the new array object, not the one the old
                            // adapter held.
                            if (postsAdapter != null && pageNumber != 1) {

                                noPostText.setVisibility(View.GONE);

                                Log.d("UserProfile", "Array Size==" + postsArray.length());
                                Log.d("UserProfile", "Update REcyclerView Data");

                                postsAdapter.notifyDataSetChanged();
                                loadingBar.setVisibility(View.GONE);

                            } else {

                                noPostText.setVisibility(View.GONE);
                                postsAdapter = new PostsAdapter(Other_User_Profile.this, postsArray,
                                        userId);
                                recyclerView.setAdapter(postsAdapter);
                            }

                        } else {
                            isLastPage = true;
                            // An empty first page shows the no-posts text and detaches the
                            // adapter, while an empty later page keeps the rows already loaded.
                            if (postsArray.length() == 0) {
                                noPostText.setVisibility(View.VISIBLE);
                                recyclerView.setAdapter(null);
                            }
                            Log.d("Asd", "Api last page is true");
                        }
                    } else {
                        Log.d("UserProfile", "Last Page");
                        isLastPage = true;
                    }
                    // These are cleared after a response that parsed (or failed), which reopens the
                    // scroll listener for the next page.
                    initialLoad = false;
                    isLoadingPage = false;
                    videosProgressBar.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("volley", "Error: " + error.getMessage());
                error.printStackTrace();
                // Only a scroll-triggered request has raised pageNumber, so only then is it
                // undone; if page 2 fails, pageNumber goes back to 1 and the next scroll asks for
                // 2 again.
                if (isLoadingPage) pageNumber--;
                isLoadingPage = false;
                videosProgressBar.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", userId);

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq);
    }


    /**
     * Posts the selected reason and item to the report endpoint on a newly created Volley queue;
     * status 1 shows "Report Sent", any other status is silent, and a network error shows the
     * retry string.
     */
    private void sendReport() {

        Intent i = getIntent();
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setAction(Intent.ACTION_MAIN);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                sendReportUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("ASD", "Login Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    int status = jObj.getInt("status");

                    if (status == 1) {
                        Toast.makeText(Other_User_Profile.this, "Report Sent", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("volley Error .................");
                Toast.makeText(Other_User_Profile.this, getString(R.string.retry), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to report url
                Map<String, String> params = new HashMap<String, String>();

                // The reporter's id is read from a string resource, not from the preferences or
                // the profile's userId.
                params.put("user_id", getString(R.string.user_id));
                params.put("item_id", reportItemId);
                params.put("reason", reportReason);

                return params;
            }


        };

        Volley.newRequestQueue(getApplicationContext()).add(strReq);
    }

    @Override
    public void onReasonSelected(int index) {

        reasonIndex = index;

        // An index outside ReportReasons.LIST sends no report.
        if (reasonIndex < ReportReasons.LIST.length && reasonIndex >= 0) {
            reportReason = ReportReasons.LIST[reasonIndex];
            // Reads the static selectedPostId, so it must already hold the post being reported
            // when a reason is chosen.
            reportItemId = PostsAdapter.selectedPostId;

            sendReport();
        }
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setRefreshing(false);

        // Resetting to page 1 with an empty array makes the next response take the new-adapter
        // path.
        pageNumber = 1;
        isLastPage = false;
        postsArray = new JSONArray();
        fetchUserInfo();
    }

    /**
     * Starts true because titleLayout is visible before any offset event.
     */
    private boolean titleLayoutShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.other_profile);


        Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleText = (TextView) findViewById(R.id.main_textview_title);

        titleLayout = (LinearLayout) findViewById(R.id.main_linearlayout_title);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        bigTitleText = (TextView) findViewById(R.id.bigTitle);

        appBarLayout.addOnOffsetChangedListener(Other_User_Profile.this);

        // A zero duration hides the small title at once, consistent with bigTitleShown starting
        // false.
        fadeView(titleText, 0, View.INVISIBLE);


        if (getIntent() != null) {

            userId = getIntent().getStringExtra("uid");

        }

        
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        profileImage = (CircularImageView) findViewById(R.id.iv_photo);

        TextView et_name = (TextView) findViewById(R.id.et_name1);
        // Must exist before fetchUserInfo, whose response appends into it.
        postsArray = new JSONArray();

        loadingBar = (ProgressBar) findViewById(R.id.tv_loading);
        noPostText = (TextView) findViewById(R.id.no_post);
        videosProgressBar = (ProgressBar) findViewById(R.id.cpv_cvideos);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_app);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // One span, matched by the decoration's span count of 1, so each row gets 3dp on both
        // sides, 3dp below, and 3dp above only the first row.
        gridLayoutManager = new GridLayoutManager(this, 1);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(3), true));
        
        swipeRefresh.setOnRefreshListener(this);

        prefs = getApplicationContext().getSharedPreferences("MyPref", 0);

        prefs.getString(userIdKey, "");

        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                swipeRefresh.setRefreshing(false);
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }

        });

        // This first fetch leaves isLoadingPage false, so if it fails pageNumber is not
        // decremented and stays at 1.
        fetchUserInfo();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Jzvd.goOnPlayOnPause();
                noPostText.setVisibility(View.GONE);
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                Log.d("Asd", "Is last Page--" + isLastPage);

                // request the next page once the end of the list is reached
                if (!isLoadingPage && !isLastPage) {
                    // With 5 rows visible starting at index 15 of 20, 5 + 15 >= 20 and the next
                    // page is requested.
                    if ((visibleItemCount +
                            pastVisiblesItems) >= totalItemCount) {

                        // A first visible position of -1 means no rows are laid out, which skips
                        // the request.
                        if (pastVisiblesItems >= 0 && totalItemCount >= postsAdapter.getItemCount()) {

                            // Incremented before the request so fetchUserInfo puts the new page in
                            // the URL; the error listener reverts it.
                            pageNumber++;

                            if (!initialLoad) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                            if (isLastPage) {
                                loadingBar.setVisibility(View.GONE);
                            }

                            // Set before the call so scroll events that arrive before the response
                            // cannot queue a duplicate request.
                            isLoadingPage = true;
                            fetchUserInfo();
                        }

                    }
                }
            }
        });

    }

    /**
     * The Up/Home item finishes this activity and returns to the one below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
