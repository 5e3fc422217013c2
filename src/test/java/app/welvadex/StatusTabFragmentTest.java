/*
 * Robolectric tests of the Status tab: each test first writes status files into the two status
 * folders, then opens the home screen through openStatusTab, and reads the result through
 * tabTitles, page, list and names. The files must exist before openStatusTab, because the folders
 * are read while the tab is set up. setUp clears the static fields that hold state between tests
 * (the preference helper and both action modes), and the helpers keep home and tab from the latest
 * openStatusTab. The tests cover tab titles, list order, folder choice, taps, download, permission
 * results and the help dialog.
 */
package app.welvadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.zenvotec.businesswhatsapp.Activity.ActivityShowMedia;
import com.zenvotec.businesswhatsapp.Activity.AudioPlayerCustomActivity;
import com.zenvotec.businesswhatsapp.Activity.HomeActivity;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pager.StatusAdapter;
import host.StatusDocumentsHost;
import host.TestDevice;

/** The Status tab of HomeActivity: StatusTabFragment, TitlePagerAdapter and the HomeStatusListFragment pages. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabFragmentTest {

    /**
     * The Robolectric application, used for strings, preferences, permission grants and toasts.
     */
    private Application app;
    /**
     * The plain and business status folders under external storage; when both hold files the
     * business one is listed first.
     */
    private File whatsApp, business;
    /**
     * Set by openStatusTab, so they are null in a test until it runs, and replaced each time it
     * runs again.
     */
    private HomeActivity home;
    private StatusTabFragment tab;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so they are cleared here; a leftover actionMode
        // would make the next test's assertNull checks fail.
        PreferenceHelper.instance = null;
        HomeStatusListFragment.actionMode = null;
        OldStatusListFragment.selectionActionMode = null;
        whatsApp = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        business = new File(Environment.getExternalStorageDirectory(), "WhatsApp Business/Media/.Statuses");
        // Both the older storage permissions and the per-media ones from API 33 are granted, so
        // the tab can read the folders whichever set the running SDK checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }


    /** The device's documents provider and the user's folder grant, then the app's home screen on its Status tab. */
    private void openStatusTab() throws InterruptedException {
        // Installed before the activity is built, because the tab reads the folders while setup()
        // runs.
        StatusDocumentsHost.install(app);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The activity's posted and background work is drained before its fragments are searched.
        TestDevice.drain();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // If several StatusTabFragment instances are attached, the last one found is kept.
            if (f instanceof StatusTabFragment) tab = (StatusTabFragment) f;
        }
        assertNotNull(tab);
        // Each call removes one started intent, so the empty loop clears the queue and later
        // getNextStartedActivity calls see only what the test itself starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the other tabs started while the home screen opened
        }
    }

    private List<String> tabTitles() {
        TabLayout tabs = tab.getView().findViewById(R.id.mTabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /**
     * The child manager can also hold pages whose view is gone, so only a page with the wanted
     * INDEX argument and a live view is returned; with none, null is returned and list() throws.
     */
    private HomeStatusListFragment page(int index) {
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof HomeStatusListFragment && f.getArguments().getInt("INDEX") == index && f.getView() != null) {
                return (HomeStatusListFragment) f;
            }
        }
        return null;
    }

    private RecyclerView list(int index) {
        return page(index).getView().findViewById(R.id.mRvStatus);
    }

    /** The listed statuses' names, in list order. */
    private List<String> names(int index) {
        List<String> names = new ArrayList<>();
        // Adapter items are Uris; the part after the last '/' is the name, so
        // ".../document/primary:WhatsApp/Media/.Statuses/b.jpg" gives "b.jpg".
        for (Object item : ((StatusAdapter) list(index).getAdapter()).items) {
            String path = ((Uri) item).getPath();
            names.add(path.substring(path.lastIndexOf('/') + 1));
        }
        return names;
    }

    @Test
    public void tabsForTheFolder_listItsStatusesNewestFirst_audioTabOnlyWithAudio() throws Exception {
        // The third argument orders the lists: new (3 000 000) comes before old (1 000 000), and
        // .nomedia, newest of all at 4 000 000, must appear on no page.
        TestDevice.file(whatsApp, "old.jpg", 1_000_000L);
        TestDevice.file(whatsApp, "new.jpg", 3_000_000L);
        TestDevice.file(whatsApp, "clip.mp4", 2_000_000L);
        TestDevice.file(whatsApp, ".nomedia", 4_000_000L);
        openStatusTab();

        // With no audio file there are only three tabs; the Audio tab appears only when the folder
        // holds audio.
        assertEquals(Arrays.asList(app.getString(R.string.images), app.getString(R.string.video), app.getString(R.string.days_7)), tabTitles());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.typesFilterSpinner).getVisibility()); // one folder: no choice
        // The only folder with files is saved as the selection under SELECTED_WP.
        assertEquals(AppConstants.whatsAppFolderName, PreferenceHelper.getInstance(app).getString("SELECTED_WP", ""));
        assertEquals(Arrays.asList("new.jpg", "old.jpg"), names(0));
        assertEquals(Arrays.asList("clip.mp4"), names(1));
        assertEquals(View.GONE, page(0).getView().findViewById(R.id.mRlNoData).getVisibility());
        // The tab's child fragments also include an OldStatusListFragment.
        assertTrue(tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OldStatusListFragment));

        // With audio in the folder, a fresh Status tab has an Audio page before 7 Days.
        TestDevice.file(whatsApp, "voice.opus", 5_000_000L);
        TestDevice.file(whatsApp, "note.mp3", 6_000_000L);
        // A second openStatusTab builds a new HomeActivity, whose tab reads the folder again and
        // so sees the two audio files.
        openStatusTab();
        assertEquals(Arrays.asList(app.getString(R.string.images), app.getString(R.string.video), app.getString(R.string.audio), app.getString(R.string.days_7)), tabTitles());
        // Audio is ordered newest first as well: note.mp3 (6 000 000) before voice.opus (5 000
        // 000).
        assertEquals(Arrays.asList("note.mp3", "voice.opus"), names(2));
        // a file the player cannot open: length 0, not a blank or a recycled row's length
        assertEquals("0:00", ((TextView) list(2).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.mTvDurationSquare)).getText().toString());
    }

    @Test
    public void viewMadeAgainByTheHomePagerGetsItsTabsAndPagesAgain() throws Exception {
        TestDevice.file(whatsApp, "a.jpg", 1_000_000L);
        openStatusTab();
        // The home pager's pages all report POSITION_NONE, so a change makes it detach and attach them.
        ((ViewPager) home.findViewById(R.id.mViewPager)).getAdapter().notifyDataSetChanged();
        TestDevice.drain();
        // The titles and pages must be rebuilt on the new view, not left empty.
        assertEquals(Arrays.asList(app.getString(R.string.images), app.getString(R.string.video), app.getString(R.string.days_7)), tabTitles());
        assertEquals(Arrays.asList("a.jpg"), names(0));
    }

    @Test
    public void pickingAnotherFolderRebuildsThePagesForIt() throws Exception {
        // One file in each folder, with the same time, so the order of the folder choice decides
        // what page 0 shows.
        TestDevice.file(business, "shop.jpg", 1_000_000L);
        TestDevice.file(whatsApp, "friend.jpg", 1_000_000L);
        openStatusTab();
        // The folder choice is shown only when more than one folder has statuses.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.typesFilterSpinner).getVisibility());
        assertEquals(Arrays.asList("shop.jpg"), names(0)); // business folders come first

        AutoCompleteTextView folders = tab.getView().findViewById(R.id.typesFilter);
        // The dropdown must be shown and the looper idled before an entry can be selected in its
        // list.
        folders.showDropDown(); // as a tap on the field's dropdown arrow does
        shadowOf(Looper.getMainLooper()).idle();
        folders.setListSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // performCompletion commits the selected entry as a tap would, which fires the field's
        // item-click handling.
        folders.performCompletion();
        TestDevice.drain();

        assertEquals(AppConstants.whatsAppFolderName, folders.getText().toString());
        assertEquals(AppConstants.whatsAppFolderName, PreferenceHelper.getInstance(app).getString("SELECTED_WP", ""));
        // Index 1 is the second entry, the plain folder, since the business folder comes first.
        assertEquals(1, PreferenceHelper.getInstance(app).getInt("selected", 0));
        assertEquals(Arrays.asList("friend.jpg"), names(0));
    }

    @Test
    public void tapOpensImagesInTheViewerAndAudioInThePlayer() throws Exception {
        // a.jpg (2 000 000) is listed at position 0 and b.jpg (1 000 000) at position 1;
        // voice.opus alone fills the Audio page at index 2.
        TestDevice.file(whatsApp, "a.jpg", 2_000_000L);
        TestDevice.file(whatsApp, "b.jpg", 1_000_000L);
        TestDevice.file(whatsApp, "voice.opus", 1_000_000L);
        openStatusTab();

        // Position 1 is b.jpg.
        list(0).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityShowMedia.class.getName(), viewer.getComponent().getClassName());
        List<String> paths = viewer.getStringArrayListExtra("FILES_LIST");
        assertEquals(2, paths.size());
        assertEquals(paths.get(1), viewer.getStringExtra("path"));
        assertEquals("/tree/primary:WhatsApp/Media/.Statuses/document/primary:WhatsApp/Media/.Statuses/b.jpg", paths.get(1));
        assertEquals(1, viewer.getIntExtra("POSITION", -1));
        // IS_OLDER is false for statuses from the current folder.
        assertFalse(viewer.getBooleanExtra("IS_OLDER", true));

        list(2).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(AudioPlayerCustomActivity.class.getName(), player.getComponent().getClassName());
        // IS_URI tells the player that the entries are document Uri paths, not file paths.
        assertTrue(player.getBooleanExtra("IS_URI", false));
        assertTrue(player.getStringArrayListExtra("FILES_LIST").get(0).endsWith("voice.opus"));
    }

    @Test
    public void longPressSelects_downloadCopiesTheStatusIntoTheSaveFolder() throws Exception {
        File status = TestDevice.file(whatsApp, "a.jpg", 2_000_000L);
        TestDevice.file(whatsApp, "b.jpg", 1_000_000L);
        openStatusTab();
        File saved = new File(AppConstants.saveFolderPath, "a.jpg");
        // A copy left by an earlier run is removed, so the byte comparison below proves this
        // download wrote it.
        saved.delete();

        View tile = list(0).findViewHolderForAdapterPosition(0).itemView;
        tile.performLongClick();
        // A long press starts the shared action mode and marks the tile as selected.
        assertNotNull(HomeStatusListFragment.actionMode);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.mViewSelection).getVisibility());
        assertNull(shadowOf(home).getNextStartedActivity()); // a long press opens nothing

        // Runs the Download menu item as a tap would.
        HomeStatusListFragment.actionMode.getMenu().performIdentifierAction(R.id.mItemDownload, 0);
        TestDevice.drain();

        // The saved copy must match the status byte for byte.
        assertArrayEquals(Files.readAllBytes(status.toPath()), Files.readAllBytes(saved.toPath()));
        // Finishing the download ends the action mode, which clears the static field.
        assertNull(HomeStatusListFragment.actionMode);
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResult_oneGrantedPermissionIsNotTakenForADenial() throws Exception {
        TestDevice.file(whatsApp, "a.jpg", 1_000_000L);
        openStatusTab();

        // Toasts are cleared so the null check sees only what this call shows.
        ShadowToast.reset();
        // Below API 33 only the permissions not yet held are asked: here READ alone, and granted.
        tab.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        // 0 is PERMISSION_GRANTED: a granted result shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // -1 is PERMISSION_DENIED, which shows the allow-permission toast.
        tab.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(app.getString(R.string.allow_perm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void howToDialogShowsTheHelpOfTheSelectedFolderKind() throws Exception {
        // Only the business folder has a file, so it is the selected folder kind.
        TestDevice.file(business, "shop.jpg", 1_000_000L);
        openStatusTab();

        tab.getView().findViewById(R.id.mImgHowTo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The name label ends with a space and the business folder name.
        assertTrue(((TextView) dialog.findViewById(R.id.mTvAName)).getText().toString().endsWith(" " + AppConstants.waBusinessFolderName));
        ImageView help = dialog.findViewById(R.id.mImgHelp1);
        // The first help image is the business one, read from the resource id the drawable was
        // created from.
        assertEquals(R.drawable.ic_business_help_1, shadowOf(help.getDrawable()).getCreatedFromResId());

        // The dialog cannot be canceled, so a back press leaves it showing.
        dialog.onBackPressed(); // not cancelable: only OK closes it
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
