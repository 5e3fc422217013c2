/*
 * Builds the status browsing screen: it finds which status folders exist on external storage,
 * offers them in a dropdown, and fills a ViewPager2 with image, video, optional audio and
 * older-status pages through TitlePagerAdapter. onCreateView binds the views and registers the
 * permission launcher. onResume then picks one of two build paths: on scoped storage
 * setupFoldersAndTabs runs at once; otherwise setupContentTabs runs if the media permissions are
 * held, or a request is made whose result (launcher callback or request code 12) calls
 * setupContentTabs. The foldersScanned flag makes the build run once per view. The chosen folder's
 * position and name are kept in PreferenceHelper, and getFolderPaths turns the name into a path
 * and also writes AppConstants.statusRelativePath.
 */
package app.welvadex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.FileChecks;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import app.pager.TitlePagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusTabFragment extends Fragment {
    /**
     * Registered in onCreateView; its callback builds the tabs with setupContentTabs only when
     * every entry in the result map is true, and shows a toast otherwise.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Filled only on API 33 and above; requestStoragePermissions launches it only on those
     * versions, so it is never read while still null.
     */
    private String[] mediaPermissions;
    private TabLayout tabLayout;
    /**
     * Replaced whenever a folder is picked from the dropdown, so the pager's pages always belong
     * to the folder named in typesFilter.
     */
    private TitlePagerAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private ImageView howToButton;
    /**
     * Its text is the selected folder's display name; getFolderPaths reads that text, so it has to
     * be set before any call to getFolderPaths.
     */
    private AutoCompleteTextView typesFilter;
    /**
     * Set in onAttach when the context is an AppCompatActivity, cleared in onDetach, and refilled
     * from MyStatusApp.currentActivity in onResume while it is null.
     */
    private AppCompatActivity activity;
    /**
     * One icon per tab, indexed by tab position; the build methods set four icons when the audio
     * tab is present and three when it is not, matching the tab count the styling loop walks.
     */
    private Drawable[] tabIcons = new Drawable[]{};
    private TextInputLayout typesFilterLayout;
    /**
     * Static handle to the fragment most recently attached to an AppCompatActivity, set in
     * onAttach.
     */
    public static StatusTabFragment instance;
    public static boolean enabled;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Display names of the status folders found, in scan order; a saved index into this list
     * selects the starting folder, so the scan order decides what a stored position means.
     */
    private List<String> statusFolders;
    /**
     * Set true once a build method has scanned the folders; onCreateView resets it so a new view
     * is built again.
     */
    private boolean foldersScanned = false;
    /**
     * PreferenceHelper key under which the dropdown position of the chosen folder is stored.
     */
    private String selectedFolderKey = "selected";

    @Override
    public void onDetach() {
        super.onDetach();
        // From here until onAttach or onResume sets it again, every use of activity in this class
        // sees null.
        this.activity = null;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Code 12 is the request made by requestStoragePermissions below API 33; results of the
        // API 33 launcher arrive in its own callback instead.
        if (requestCode == 12) {
            // The tabs are built whether or not the permissions were granted, so the screen still
            // appears; only the toast below differs.
            setupContentTabs();
            // A toast is shown unless the first grant result, READ's (asked first, and asked on every
            // request made from onResume), is PERMISSION_GRANTED.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this.activity, getString(R.string.allow_perm), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) {
            // Covers a resume after onDetach cleared the field, so the checks and builds below
            // have an activity to work with.
            activity = MyStatusApp.currentActivity;
        }
        // Folders and tabs are built once per fragment view. Later calls return here, so the views
        // and listeners are not wired again.
        if (foldersScanned) return;
        
        // When FileChecks.isScopedStorage() is true no permission is checked here;
        // setupFoldersAndTabs finds folders by existence and looks for audio through the document
        // tree.
        if (FileChecks.isScopedStorage()) {
            setupFoldersAndTabs();
        } else {
            if (hasMediaPermissions()) {
                setupContentTabs();
            } else {
                requestStoragePermissions();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Mirrors the visibility hint into a static flag that other code can read.
        AppConstants.tabVisible = isVisibleToUser;
    }

    /**
     * Request READ_MEDIA_IMAGES/VIDEO/AUDIO on API 33+, or READ/WRITE_EXTERNAL_STORAGE on older.
     * Returns false only if a storage permission request was made on older versions.
     */
    private boolean requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The three media permissions go through the launcher; its callback, not
            // onRequestPermissionsResult, receives the answer.
            permissionLauncher.launch(mediaPermissions);
        } else {
            int writePerm = PackageManager.PERMISSION_DENIED, readPerm = PackageManager.PERMISSION_DENIED;
            if (activity != null) {
                writePerm = activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                readPerm = activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            List<String> permList = new ArrayList<>();
            // Only the permissions not yet granted are requested. If activity is null, both checks
            // stay at PERMISSION_DENIED, so both are requested.
            if (readPerm != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (writePerm != PackageManager.PERMISSION_GRANTED) {
                permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permList.isEmpty()) {
                // The request code 12 is the one onRequestPermissionsResult checks before building
                // the tabs. Example: READ already granted and WRITE not gives a one-entry request
                // for WRITE only.
                requestPermissions(permList.toArray(new String[0]), 12);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the status folder paths for the currently selected app.
     * First element = absolute path
     * Second element = the path also stored in AppConstants.statusRelativePath
     */
    private android.util.Pair<String, String> getFolderPaths() {
        String selected;
        String primary, relative;
        // The dropdown text is compared exactly against each AppConstants name, so a name that
        // differs in case or spacing falls through to the default branch.
        selected = typesFilter.getText().toString();
        if (selected.equals(AppConstants.whatsAppFolderName)) {
            // For most branches the absolute path is the external storage root followed by the
            // same text that becomes relative, so the two pair members differ only by that root.
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
            relative = "/WhatsApp/Media/.Statuses/";
        } else if (selected.equals(AppConstants.whatsAppAltFolderName)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
            relative = "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        } else if (selected.equals(AppConstants.waBusinessFolderName)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/";
            relative = "/WhatsApp Business/Media/.Statuses/";
        } else if (selected.equals(AppConstants.waBusinessLowerFolderName)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/";
            relative = "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/";
        } else if (selected.equals(AppConstants.gbWhatsAppFolderName)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/";
            relative = "/GBWhatsApp/Media/.Statuses/";
        } else if (selected.equals(AppConstants.parallelLiteFolderName)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses/";
            relative = "/parallel_lite/0/WhatsApp/Media/.Statuses/";
        } else if (selected.equals(AppConstants.parallelLiteAltFolderName)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses/";
            relative = "/parallel_intl/0/WhatsApp/Media/.Statuses/";
        } else if (selected.equals(AppConstants.dualWhatsAppTitleFolder)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualApp/WhatsApp/Media/.Statuses/";
            relative = "/DualApp/WhatsApp/Media/.Statuses/";
        } else if (selected.equals(AppConstants.dualWhatsAppFolderName)) {
            // For the three fixed /storage paths, relative holds the full absolute path, so both
            // members of the returned pair are the same string.
            primary = "/storage/emulated/999/WhatsApp/Media/.Statuses/";
            relative = primary;
        } else if (selected.equals(AppConstants.dualWhatsAppMixedFolder)) {
            primary = "/storage/ace-999/WhatsApp/Media/.Statuses/";
            relative = primary;
        } else if (selected.equals(AppConstants.dualWhatsAppLowerFolder)) {
            primary = "/storage/ace-999/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
            relative = primary;
        } else if (selected.equals(AppConstants.dualWhatsAppOddFolder)) {
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
            relative = "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/";
        } else {
            // Any text matching none of the names gets the same paths as
            // AppConstants.whatsAppFolderName.
            primary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
            relative = "/WhatsApp/Media/.Statuses/";
        }
        // Each call overwrites the shared static path, so it follows whatever folder typesFilter
        // shows at the moment of the call.
        AppConstants.statusRelativePath = relative;
        return android.util.Pair.create(primary, relative);
    }

    private boolean hasMediaPermissions() {
        // With no activity the answer is false, which in onResume leads to a permission request
        // rather than a build.
        if (activity == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int img = activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int vid = activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            int aud = activity.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
            // All three media permissions must be held; with images and video granted but audio
            // denied this returns false and onResume requests them again.
            return img == PackageManager.PERMISSION_GRANTED && vid == PackageManager.PERMISSION_GRANTED && aud == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 33 only READ_EXTERNAL_STORAGE is checked, although requestStoragePermissions
        // may also ask for WRITE.
        return activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the folder list and tabs from folder existence only;
     * the audio tab is decided by querying the status document tree.
     */
    public void setupFoldersAndTabs() {
        // The list is rebuilt from empty on each call, so folders found earlier do not carry over.
        statusFolders = new ArrayList<>();

        File statusDir;
        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/");
        // Only existence is tested, not contents, so an empty folder still gets a dropdown entry;
        // the three fixed /storage paths that setupContentTabs checks are not looked for here.
        if (statusDir.exists()) statusFolders.add(AppConstants.waBusinessFolderName);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.waBusinessLowerFolderName);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.whatsAppAltFolderName);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.whatsAppFolderName);

        // Parallel Space / cloner paths
        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.parallelLiteFolderName);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.parallelLiteAltFolderName);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.gbWhatsAppFolderName);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualApp/WhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.dualWhatsAppTitleFolder);

        statusDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/");
        if (statusDir.exists()) statusFolders.add(AppConstants.dualWhatsAppOddFolder);

        // Marking the scan as done before building means later onResume calls return early even if
        // the build below stops part way.
        foldersScanned = true;
        if (statusFolders.size() <= 0) {
            // The default name is added when nothing was found, so the array below has at least
            // one entry and index 0 is always valid.
            statusFolders.add(AppConstants.whatsAppFolderName);
        }

        String[] stringArray = statusFolders.toArray(new String[0]);
        int defaultVal = 0;
        // The saved position can outlast the folder list it was taken from; for example a saved 3
        // with only two folders found falls back to index 0 below.
        int selectedIndex = PreferenceHelper.getInstance(this.activity).getInt(this.selectedFolderKey, defaultVal);
        if (selectedIndex < stringArray.length) {
            typesFilter.setText(stringArray[selectedIndex]);
            // The chosen folder name is also stored under SELECTED_WP for code that reads the
            // selection by name.
            PreferenceHelper.getInstance(this.activity).putString("SELECTED_WP", stringArray[selectedIndex]);
        } else {
            typesFilter.setText(stringArray[0]);
            PreferenceHelper.getInstance(this.activity).putString("SELECTED_WP", stringArray[0]);
        }

        // The dropdown appears only when there are two or more folders; with one folder the choice
        // is fixed and the field is hidden.
        if (stringArray.length > 1) {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.activity, R.layout.item_dropdown, stringArray);
            typesFilter.setAdapter(spinnerAdapter);
            typesFilter.setDropDownBackgroundDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.bg_filter_spinner_dropdown, null));
            typesFilterLayout.setVisibility(View.VISIBLE);
        } else {
            typesFilterLayout.setVisibility(View.GONE);
        }

        // TYPE_NULL means no keyboard input, so the folder can only be picked from the
        // dropdown.
        typesFilter.setInputType(InputType.TYPE_NULL);
        // Tab order is images, video, then audio when present, then the 7-day page; this list is
        // shared with the dropdown listener and the tab mediator below.
        final ArrayList<String> tabNames = new ArrayList<>();
        tabNames.add(this.activity.getString(R.string.images));
        tabNames.add(this.activity.getString(R.string.video));

        // getFolderPaths reads the text set above, so this line depends on setText having run; the
        // relative path is encoded into a tree Uri and the tree's root document Uri is derived
        // from it.
        Uri treeUri = Uri.parse(StatusFileUtil.encodeToTreeUri(getFolderPaths().second));
        Uri statusUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        // Audio is looked for only in the folder selected now; picking another folder later keeps
        // this tab set, because the listener reuses tabNames.
        boolean hasAudio = hasAudioDocuments(activity, statusUri);
        if (hasAudio) {
            tabNames.add(this.activity.getString(R.string.audio));
            // Four icons for four names: image, video, audio and older status, in tab order.
            tabIcons = new Drawable[]{activity.getResources().getDrawable(R.drawable.ic_tab_icon_image), activity.getResources().getDrawable(R.drawable.ic_tab_icon_video), activity.getResources().getDrawable(R.drawable.ic_tab_icon_audio), activity.getResources().getDrawable(R.drawable.ic_tab_icon_older_status)};
        } else {
            try {
                tabNames.remove(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Three icons for three names once the 7-day name is added, keeping tabIcons the same
            // length as the tab count.
            tabIcons = new Drawable[]{activity.getResources().getDrawable(R.drawable.ic_tab_icon_image), activity.getResources().getDrawable(R.drawable.ic_tab_icon_video), activity.getResources().getDrawable(R.drawable.ic_tab_icon_older_status)};
        }
        tabNames.add(this.activity.getString(R.string.days_7));

        typesFilter.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Puts the text cursor at the start of the field after the dropdown writes the
                // picked name.
                typesFilter.setSelection(0);
                // Open selection modes in the list fragments are finished before the pages are
                // replaced.
                if (HomeStatusListFragment.actionMode != null) {
                    HomeStatusListFragment.actionMode.finish();
                }
                if (WelvaDexFragment.actionMode != null) {
                    WelvaDexFragment.actionMode.finish();
                }
                if (OldStatusListFragment.selectionActionMode != null) {
                    OldStatusListFragment.selectionActionMode.finish();
                }
                // Only positions inside the array captured at build time are acted on.
                if (position < stringArray.length) {
                    pagerAdapter = new TitlePagerAdapter(StatusTabFragment.this, tabNames, stringArray[position]);
                    viewPager.setAdapter(pagerAdapter);
                    // Saving the position lets the next build open on this folder, as long as the
                    // folder list keeps the same order.
                    PreferenceHelper.getInstance(StatusTabFragment.this.activity).putInt(StatusTabFragment.this.selectedFolderKey, position);
                    PreferenceHelper.getInstance(StatusTabFragment.this.activity).putString("SELECTED_WP", stringArray[position]);
                }
            }
        });

        // Same index rule as for the dropdown text, so the first pages match the name shown.
        if (selectedIndex < stringArray.length) {
            pagerAdapter = new TitlePagerAdapter(this, tabNames, stringArray[selectedIndex]);
        } else {
            pagerAdapter = new TitlePagerAdapter(this, tabNames, stringArray[0]);
        }
        viewPager.setAdapter(pagerAdapter);

        // Attaching the mediator creates one tab per adapter page and names tab N from
        // tabNames.get(N).
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabNames.get(position));
            }
        }).attach();

        // Each tab gets a single-line TextView with its icon on the left; every tab is first
        // styled unselected, then tab 0 is restyled as selected to match the pager's first page.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                TextView textView = new TextView(activity);
                tabAt.setCustomView(textView);
                // The custom tab view sizes to its text and icon.
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setText(tabAt.getText());
                textView.setTextSize(18.0f);
                textView.setSingleLine(true);
                textView.setSelected(true);
                textView.setTextColor(getResources().getColor(R.color.lightGreen_2));
                Typeface typeface = ResourcesCompat.getFont(activity, R.font.lato_regular);
                textView.setTypeface(typeface);
                Drawable drawable = tabIcons[i];
                // setCompoundDrawables uses the drawable's bounds as they are, so the bounds are
                // set to the intrinsic size first; without it the icon would not get its intrinsic
                // size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setCompoundDrawablePadding(15);
                Drawable drawable2 = textView.getCompoundDrawables()[0];
                if (drawable2 != null) {
                    // MULTIPLY tints the icon with the unselected colour; the same colour is used
                    // for the text.
                    drawable2.setColorFilter(activity.getResources().getColor(R.color.lightGreen_2), PorterDuff.Mode.MULTIPLY);
                }
                if (i == 0) {
                    textView.setTextColor(getResources().getColor(R.color.white));
                    typeface = ResourcesCompat.getFont(this.activity, R.font.lato_bold);
                    textView.setTypeface(typeface);
                    Drawable drawable1 = tabIcons[0];
                    drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
                    textView.setCompoundDrawables(drawable1, null, null, null);
                    Drawable drawable3 = textView.getCompoundDrawables()[0];
                    if (drawable3 != null) {
                        // Tab 0's icon is tinted white, the selected colour, over the earlier
                        // tint.
                        drawable3.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }

        }

        // The listener restyles tabs by reaching into the TabLayout's first child, the strip
        // holding one view group per tab, and changing each TextView inside the group at the tab's
        // position.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                // As with the dropdown, open selection modes in the list fragments are finished
                // before the page changes.
                if (HomeStatusListFragment.actionMode != null) {
                    HomeStatusListFragment.actionMode.finish();
                }
                if (WelvaDexFragment.actionMode != null) {
                    WelvaDexFragment.actionMode.finish();
                }
                if (OldStatusListFragment.selectionActionMode != null) {
                    OldStatusListFragment.selectionActionMode.finish();
                }
                // Keeps the pager on the same page as the tab just selected.
                viewPager.setCurrentItem(tab.getPosition());
                ViewGroup tabGroup = (ViewGroup) ((ViewGroup) StatusTabFragment.this.tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                int childCount = tabGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = tabGroup.getChildAt(i);
                    if (view instanceof TextView) {
                        TextView tv = (TextView) view;
                        tv.setTextColor(StatusTabFragment.this.getResources().getColor(R.color.white));
                        Typeface typeface = ResourcesCompat.getFont(activity, R.font.lato_bold);
                        tv.setTypeface(typeface);
                        Drawable drawable = tv.getCompoundDrawables()[0];
                        if (drawable != null) {
                            drawable.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {
                ViewGroup tabGroup = (ViewGroup) ((ViewGroup) StatusTabFragment.this.tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                int childCount = tabGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = tabGroup.getChildAt(i);
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        // Unselecting also clears the text view's background before it returns to
                        // the regular font and the light green colour.
                        textView.setBackground(null);
                        textView.setTextColor(StatusTabFragment.this.getResources().getColor(R.color.lightGreen_2));
                        Typeface typeface = ResourcesCompat.getFont(activity, R.font.lato_regular);
                        textView.setTypeface(typeface);
                        Drawable drawable = textView.getCompoundDrawables()[0];
                        if (drawable != null) {
                            drawable.setColorFilter(activity.getResources().getColor(R.color.lightGreen_2), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Builds the folder list and tabs by reading the status folders directly.
     */
    public void setupContentTabs() {
        // Unlike setupFoldersAndTabs, the first four folders count only if listing them returns at
        // least one entry; the rest count on existence alone.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/");
        if (file.exists()) {
            String[] list = file.list();
            if (list != null && list.length > 0) {
                // Names are appended to the list as it stands; onCreateView creates it empty for
                // each view.
                statusFolders.add(AppConstants.waBusinessFolderName);
            }
        }

        File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/");
        if (file2.exists()) {
            String[] list2 = file2.list();
            if (list2 != null && list2.length > 0) {
                statusFolders.add(AppConstants.waBusinessLowerFolderName);
            }
        }

        File file3 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/");
        if (file3.exists()) {
            String[] list3 = file3.list();
            if (list3 != null && list3.length > 0) {
                statusFolders.add(AppConstants.whatsAppAltFolderName);
            }
        }

        File file4 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/");
        if (file4.exists()) {
            String[] list4 = file4.list();
            if (list4 != null && list4.length > 0) {
                statusFolders.add(AppConstants.whatsAppFolderName);
            }
        }

        // From here on only existence is checked, including the three fixed /storage paths that
        // only this method looks for.
        if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.parallelLiteFolderName);
        }
        if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.parallelLiteAltFolderName);
        }
        if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.gbWhatsAppFolderName);
        }
        if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualApp/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.dualWhatsAppTitleFolder);
        }
        if (new File("/storage/emulated/999/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.dualWhatsAppFolderName);
        }
        if (new File("/storage/ace-999/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.dualWhatsAppMixedFolder);
        }
        if (new File("/storage/ace-999/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.dualWhatsAppLowerFolder);
        }
        if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
            statusFolders.add(AppConstants.dualWhatsAppOddFolder);
        }

        // Flagged before the views are built, so onResume will not start a second build.
        foldersScanned = true;
        if (statusFolders.size() <= 0) {
            // The fallback name keeps the array non-empty, so index 0 below always exists.
            statusFolders.add(AppConstants.whatsAppFolderName);
        }

        String[] stringArray = statusFolders.toArray(new String[0]);
        int defaultVal = 0;
        // A saved position past the end of the current list falls back to the first folder, as in
        // setupFoldersAndTabs.
        int selectedIndex = PreferenceHelper.getInstance(this.activity).getInt(this.selectedFolderKey, defaultVal);
        if (selectedIndex < stringArray.length) {
            typesFilter.setText(stringArray[selectedIndex]);
            PreferenceHelper.getInstance(this.activity).putString("SELECTED_WP", stringArray[selectedIndex]);
        } else {
            typesFilter.setText(stringArray[0]);
            PreferenceHelper.getInstance(this.activity).putString("SELECTED_WP", stringArray[0]);
        }

        // One folder leaves nothing to choose, so the dropdown layout is hidden.
        if (stringArray.length > 1) {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.activity, R.layout.item_dropdown, stringArray);
            typesFilter.setAdapter(spinnerAdapter);
            typesFilter.setDropDownBackgroundDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.bg_filter_spinner_dropdown, null));
            typesFilterLayout.setVisibility(View.VISIBLE);
        } else {
            typesFilterLayout.setVisibility(View.GONE);
        }

        final ArrayList<String> tabNames = new ArrayList<>();
        tabNames.add(this.activity.getString(R.string.images));
        tabNames.add(this.activity.getString(R.string.video));
        // Audio is detected by listing the selected folder's absolute path directly, not through
        // the document tree; getFolderPaths again depends on the dropdown text set above.
        if (hasAudioFiles(getFolderPaths().first)) {
            tabNames.add(this.activity.getString(R.string.audio));
            // Icons stay in step with the names: four with the audio tab, three without it once
            // the 7-day page is added.
            tabIcons = new Drawable[]{activity.getResources().getDrawable(R.drawable.ic_tab_icon_image), activity.getResources().getDrawable(R.drawable.ic_tab_icon_video), activity.getResources().getDrawable(R.drawable.ic_tab_icon_audio), activity.getResources().getDrawable(R.drawable.ic_tab_icon_older_status)};
        } else {
            try {
                tabNames.remove(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tabIcons = new Drawable[]{activity.getResources().getDrawable(R.drawable.ic_tab_icon_image), activity.getResources().getDrawable(R.drawable.ic_tab_icon_video), activity.getResources().getDrawable(R.drawable.ic_tab_icon_older_status)};
        }
        tabNames.add(this.activity.getString(R.string.days_7));

        // Picking a folder finishes any selection mode, rebuilds the pager for that folder with
        // the same tab names, and saves both its position and its name.
        typesFilter.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                typesFilter.setSelection(0);
                if (HomeStatusListFragment.actionMode != null) {
                    HomeStatusListFragment.actionMode.finish();
                }
                if (WelvaDexFragment.actionMode != null) {
                    WelvaDexFragment.actionMode.finish();
                }
                if (OldStatusListFragment.selectionActionMode != null) {
                    OldStatusListFragment.selectionActionMode.finish();
                }
                if (position < stringArray.length) {
                    pagerAdapter = new TitlePagerAdapter(StatusTabFragment.this, tabNames, stringArray[position]);
                    viewPager.setAdapter(pagerAdapter);
                    PreferenceHelper.getInstance(StatusTabFragment.this.activity).putInt(StatusTabFragment.this.selectedFolderKey, position);
                    PreferenceHelper.getInstance(StatusTabFragment.this.activity).putString("SELECTED_WP", stringArray[position]);
                }
            }
        });

        // TYPE_NULL means no keyboard input, so the folder can only be picked from the
        // dropdown.
        typesFilter.setInputType(InputType.TYPE_NULL);

        if (selectedIndex < stringArray.length) {
            pagerAdapter = new TitlePagerAdapter(this, tabNames, stringArray[selectedIndex]);
        } else {
            pagerAdapter = new TitlePagerAdapter(this, tabNames, stringArray[0]);
        }
        // The pager starts on the folder whose name the dropdown shows.
        viewPager.setAdapter(pagerAdapter);

        // One tab is created per adapter page, with its text taken from tabNames by position.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabNames.get(position));
            }
        }).attach();

        // Every tab is first styled unselected with a light green tint; tab 0 then gets the
        // selected white, bold style.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                TextView textView = new TextView(activity);
                tabAt.setCustomView(textView);
                // The custom tab view sizes to its text and icon.
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setText(tabAt.getText());
                textView.setSingleLine(true);
                textView.setTextSize(18.0f);
                textView.setSelected(true);
                textView.setTextColor(getResources().getColor(R.color.lightGreen_2));
                Typeface typeface = ResourcesCompat.getFont(activity, R.font.lato_regular);
                textView.setTypeface(typeface);
                Drawable drawable = tabIcons[i];
                // The bounds are set by hand because setCompoundDrawables draws the drawable with
                // whatever bounds it already has.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setCompoundDrawablePadding(15);
                Drawable drawable2 = textView.getCompoundDrawables()[0];
                if (drawable2 != null) {
                    drawable2.setColorFilter(activity.getResources().getColor(R.color.lightGreen_2), PorterDuff.Mode.MULTIPLY);
                }
                if (i == 0) {
                    textView.setTextColor(getResources().getColor(R.color.white));

                    typeface = ResourcesCompat.getFont(this.activity, R.font.lato_bold);
                    textView.setTypeface(typeface);

                    Drawable drawable1 = tabIcons[0];
                    drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
                    textView.setCompoundDrawables(drawable1, null, null, null);

                    Drawable selected = textView.getCompoundDrawables()[0];
                    if (selected != null) {
                        selected.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }

        }

        // Selection and unselection restyle the TextView inside the tab's view group, found
        // through the TabLayout's first child at the tab's position.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                if (HomeStatusListFragment.actionMode != null) {
                    HomeStatusListFragment.actionMode.finish();
                }
                if (WelvaDexFragment.actionMode != null) {
                    WelvaDexFragment.actionMode.finish();
                }
                if (OldStatusListFragment.selectionActionMode != null) {
                    OldStatusListFragment.selectionActionMode.finish();
                }
                // Selecting a tab moves the pager to the matching page.
                viewPager.setCurrentItem(tab.getPosition());
                ViewGroup tabGroup = (ViewGroup) ((ViewGroup) StatusTabFragment.this.tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                int childCount = tabGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = tabGroup.getChildAt(i);
                    if (view instanceof TextView) {
                        TextView tv = (TextView) view;
                        tv.setTextColor(StatusTabFragment.this.getResources().getColor(R.color.white));
                        Typeface typeface = ResourcesCompat.getFont(activity, R.font.lato_bold);
                        tv.setTypeface(typeface);
                        Drawable selected = tv.getCompoundDrawables()[0];
                        if (selected != null) {
                            selected.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {
                ViewGroup tabGroup = (ViewGroup) ((ViewGroup) StatusTabFragment.this.tabLayout.getChildAt(0)).getChildAt(tab.getPosition());
                int childCount = tabGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = tabGroup.getChildAt(i);
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        // An unselected tab loses any background and returns to light green text,
                        // regular font and a light green icon tint.
                        textView.setBackground(null);
                        textView.setTextColor(StatusTabFragment.this.getResources().getColor(R.color.lightGreen_2));
                        Typeface typeface = ResourcesCompat.getFont(activity, R.font.lato_regular);
                        textView.setTypeface(typeface);
                        Drawable drawable = textView.getCompoundDrawables()[0];
                        if (drawable != null) {
                            drawable.setColorFilter(activity.getResources().getColor(R.color.lightGreen_2), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Checks if a document in a granted tree has any child that FileChecks.isAudioPath accepts.
     */
    public boolean hasAudioDocuments(Activity activity, Uri documentUri) {
        // The caller must pass a document Uri from a tree the app can read; the children query
        // below runs under that tree.
        ContentResolver contentResolver = activity.getContentResolver();
        // The query lists the document's children.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, DocumentsContract.getDocumentId(documentUri));
        Cursor cursor = null;
        boolean found = false;
        try {
            // Only column 0, document_id, is read. last_modified and mime_type are requested but
            // not read.
            cursor = contentResolver.query(childrenUri, new String[]{"document_id", "last_modified", "mime_type"}, null, null, null);
            // Stops at the first audio child, so a folder with many files is not read to the end
            // once a match is found.
            while (cursor.moveToNext()) {
                // Rows whose id ends in .nomedia, or whose name is not an audio file's, are
                // skipped. The audio page lists the same names.
                if (cursor.getString(0).endsWith(".nomedia") ||
                    !FileChecks.isAudioPath(cursor.getString(0))) {
                    continue;
                }
                found = true;
                break;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        // Reached only after a normal loop end or break, so the cursor here is the one the query
        // returned.
        cursor.close();
        return found;
    }

    /**
     * Returns true if the folder has a file, other than .nomedia, accepted by FileChecks.isAudioFile.
     */
    public boolean hasAudioFiles(String folderPath) {
        File dir = new File(folderPath);
        // A path that is not a directory, or whose listing returns null, gives false.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // .nomedia is skipped before FileChecks.isAudioFile is asked, and the first
                    // accepted file ends the search with true.
                    if (!f.getAbsolutePath().endsWith(".nomedia")) {
                        if (FileChecks.isAudioFile(f)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows help steps for the folder in the dropdown; the OK button is the only way to close it.
     */
    public void showHowToDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_how_to);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is full width and only as tall as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back presses and outside taps do not dismiss the dialog.
        dialog.setCancelable(false);
        ImageView img1 = (ImageView) dialog.findViewById(R.id.mImgHelp1);
        ImageView img2 = (ImageView) dialog.findViewById(R.id.mImgHelp2);
        ImageView img3 = (ImageView) dialog.findViewById(R.id.mImgHelp3);
        View btnOk = (Button) dialog.findViewById(R.id.ok);
        TextView appName = (TextView) dialog.findViewById(R.id.mTvAName);
        // The app name text gets a space and the dropdown text appended; the two business folder
        // names, compared ignoring case, get the business help images and every other name the
        // general ones. With no typesFilter the layout's own images stay.
        if (typesFilter != null) {
            appName.append(" " + typesFilter.getText());
            if (typesFilter.getText().toString().equalsIgnoreCase(AppConstants.waBusinessFolderName) || typesFilter.getText().toString().equalsIgnoreCase(AppConstants.waBusinessLowerFolderName)) {
                img1.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_business_help_1, null));
                img2.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_business_help_2, null));
                img3.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_business_help_3, null));
            } else {
                img1.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_wp_help_1, null));
                img2.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_wp_help_2, null));
                img3.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_wp_help_3, null));
            }
        }
        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // The button plays its bounce, is briefly disabled against repeat taps, then
                // closes the dialog.
                StatusFileUtil.playBounceAnimation(StatusTabFragment.this.activity, v);
                StatusFileUtil.disableClickTemporarily(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an AppCompatActivity context sets activity and instance; any other context leaves
        // both unchanged.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
            instance = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_home_status_tab, container, false);
        viewPager = view.findViewById(R.id.mViewPager);
        tabLayout = view.findViewById(R.id.mTabLayout);
        howToButton = view.findViewById(R.id.mImgHowTo);
        typesFilter = view.findViewById(R.id.typesFilter);
        typesFilterLayout = view.findViewById(R.id.typesFilterSpinner);
        // Four tabs at most, so keeping up to five pages on each side of the current one means
        // every page stays created while the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        // A fresh empty list for each view; setupContentTabs appends to it.
        statusFolders = new ArrayList();
        // A new view has no pages or tabs yet, so the next onResume builds them again.
        foldersScanned = false;
        // Default four icons; both build methods replace this array to match their tab count, and
        // this line relies on onAttach having set activity.
        tabIcons = new Drawable[]{
                activity.getResources().getDrawable(R.drawable.ic_tab_icon_image),
                activity.getResources().getDrawable(R.drawable.ic_tab_icon_video),
                activity.getResources().getDrawable(R.drawable.ic_tab_icon_audio),
                activity.getResources().getDrawable(R.drawable.ic_tab_icon_older_status)
        };

        // The help button bounces, ignores repeat taps for a short time, then opens the help
        // dialog for the current folder.
        howToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusFileUtil.playBounceAnimation(StatusTabFragment.this.activity, v);
                StatusFileUtil.disableClickTemporarily(v);
                StatusTabFragment.this.showHowToDialog(StatusTabFragment.this.activity);
            }
        });
        // A page-view event is logged through Firebase Analytics only when an activity is
        // available.
        if (this.activity != null) {
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.activity);
            Bundle bundle = new Bundle();
            bundle.putString("PageView", "HomeStatusTabFragment Screen");
            this.mFirebaseAnalytics.logEvent("Details", bundle);
        }
        // Initialize permission launcher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only API 33 and above split storage access into these three media permissions.
            mediaPermissions = new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            };
        }
        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<java.util.Map<String, Boolean>>() {
                @Override
                public void onActivityResult(java.util.Map<String, Boolean> result) {
                    // Starts true, so an empty result map also counts as granted and leads to
                    // setupContentTabs.
                    boolean allGranted = true;
                    for (java.util.Map.Entry<String, Boolean> entry : result.entrySet()) {
                        // One denied permission is enough for the toast; for example images and
                        // video granted with audio denied shows the toast and builds no tabs.
                        if (!entry.getValue()) allGranted = false;
                    }
                    if (allGranted) {
                        setupContentTabs();
                    } else {
                        Toast.makeText(activity, getString(R.string.allow_perm), Toast.LENGTH_LONG).show();
                    }
                }
            }
        );
        return view;
    }
}
