package app.welvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvotec.businesswhatsapp.Activity.HomeActivity;
import com.zenvotec.businesswhatsapp.Activity.HowAppWorkActivity;
import com.zenvotec.businesswhatsapp.Activity.LanguagesActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.services.MediaFilesObserverService;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import app.pager.LanguageAdapter;

/** The Settings tab of HomeActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private Application app;
    private HomeActivity home;
    private SettingsFragment page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceHelper.instance = null;
        LanguageAdapter.selectedPosition = -1;
        AppConstants.shareMessage = "";
        AppConstants.splashInterstitial = null;
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the home screen and shows its Settings page. */
    private void openSettings() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        ((ViewPager) home.findViewById(R.id.mViewPager)).setCurrentItem(2);
        settle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) page = (SettingsFragment) f;
        }
        assertNotNull(page);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the other tabs started while the home screen opened
        }
    }

    private void click(int id) {
        page.getView().findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The shown dialog_general whose message or title is the given text. */
    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.mDialogMessage);
            TextView title = d.findViewById(R.id.mDialogTitle);
            if (d.isShowing() && ((message != null && text.contentEquals(message.getText()))
                    || (title != null && text.contentEquals(title.getText())))) return d;
        }
        return null;
    }

    private String cacheLabelWhenReady(String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(text(R.id.mTvCache)); i++) {
            Thread.sleep(20);
            settle();
        }
        return text(R.id.mTvCache);
    }

    @Test
    public void cacheSizeCountsFilesInSubfoldersAndClearEmptiesIt() throws Exception {
        File sub = new File(app.getCacheDir(), "glide");
        sub.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "a.tmp"))) {
            out.write(new byte[1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(sub, "b.tmp"))) {
            out.write(new byte[2048]);
        }
        // the home screen's own periodic clearing ran today
        PreferenceHelper.getInstance(app).putLong("TODAY_DATE", System.currentTimeMillis());
        openSettings();
        assertEquals(StatusFileUtil.formatFileSize(3072), cacheLabelWhenReady(StatusFileUtil.formatFileSize(3072)));

        click(R.id.mRlClearCache);
        assertEquals(app.getString(R.string.cache_clred), ShadowToast.getTextOfLatestToast());
        assertFalse(sub.exists());
        assertEquals("0 Bytes", cacheLabelWhenReady("0 Bytes"));
    }

    @Test
    public void pickedLanguageIsStoredAndHomeShowsItsTexts() {
        openSettings();
        click(R.id.mRlLanguage);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LanguagesActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("IS_FROM_SPLASH", true));

        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView list = languages.findViewById(R.id.mRvLanguages);
        assertEquals(app.getResources().getStringArray(R.array.lang_array).length, list.getAdapter().getItemCount());
        int arabic = Arrays.asList(app.getResources().getStringArray(R.array.lang_code_array)).indexOf("ar");
        list.scrollToPosition(arabic);
        settle();
        list.findViewHolderForAdapterPosition(arabic).itemView.performClick();
        languages.findViewById(R.id.mImgDone).performClick();
        settle();

        assertEquals("ar", PreferenceHelper.getInstance(app).getString("selected_language", ""));
        assertTrue(languages.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Configuration arabicConfig = new Configuration(app.getResources().getConfiguration());
        arabicConfig.setLocale(new Locale("ar"));
        String arabicSettings = app.createConfigurationContext(arabicConfig).getString(R.string.settings);
        assertNotEquals(app.getString(R.string.settings), arabicSettings);
        assertEquals(arabicSettings, again.getString(R.string.settings));
    }

    @Test
    public void rowsOpenPrivacyHowItWorksRateShareAndFeedback() {
        openSettings();
        click(R.id.mRlPrivacyPolicy);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(AppConstants.websiteUrl, privacy.getDataString());

        click(R.id.mRlHowToWork);
        Intent how = shadowOf(app).getNextStartedActivity();
        assertEquals(HowAppWorkActivity.class.getName(), how.getComponent().getClassName());
        HowAppWorkActivity steps = Robolectric.buildActivity(HowAppWorkActivity.class, how).setup().get();
        ViewPager pager = steps.findViewById(R.id.mViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) steps.findViewById(R.id.mTabLayout)).getTabCount());
        assertEquals(app.getString(R.string.step_1_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.mTvStepTitle)).getText().toString());

        click(R.id.mRlRateUs);
        Dialog rate = dialogWith(app.getString(R.string.app_ratings_prompt_title));
        assertNotNull(rate);
        rate.findViewById(R.id.mTvOk).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // On a device with no store app, but a browser, the store's web page opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        click(R.id.mRlRateUs);
        dialogWith(app.getString(R.string.app_ratings_prompt_title)).findViewById(R.id.mTvOk).performClick();
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(false);

        click(R.id.mRlShare);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(StatusFileUtil.getPromoText(home), share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.mRlFeedback);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(AppConstants.supportEmail, mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void chatChecksTheNumberAndOpensTheConversationOrSaysNotInstalled() {
        openSettings();
        Spinner countries = page.getView().findViewById(R.id.mSpCountryCode);
        int us = Arrays.asList(app.getResources().getStringArray(R.array.countryname)).indexOf("US");
        assertEquals(us, countries.getSelectedItemPosition());
        String code = app.getResources().getStringArray(R.array.countrycode)[us].replaceAll("\\D", "");
        EditText number = page.getView().findViewById(R.id.mEtMobileNumber);

        click(R.id.mImgWChat);
        assertEquals(app.getString(R.string.description), String.valueOf(number.getError()));
        for (String bad : new String[]{"12345", "abcdefgh", "12345678901234"}) {
            number.setText(bad);
            number.setError(null);
            click(R.id.mImgWChat);
            assertEquals(bad, app.getString(R.string.error), String.valueOf(number.getError()));
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        number.setText("98765 43210");
        shadowOf(app).checkActivities(true);
        click(R.id.mImgWChat);
        assertEquals(app.getString(R.string.whatsapp_not_available), ShadowToast.getTextOfLatestToast());
        click(R.id.mImgWbChat);
        assertEquals(app.getString(R.string.whatsapp_business_not_available), ShadowToast.getTextOfLatestToast());

        shadowOf(app).checkActivities(false); // installed
        click(R.id.mImgWbChat);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", chat.getComponent().getPackageName());
        assertEquals(code + "9876543210@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    @Test
    public void toggleStartsAndStopsTheObserverService() {
        openSettings();
        click(R.id.mTbNewStatusAvail);
        assertEquals("on", PreferenceHelper.getInstance(app).getString("service", "off"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MediaFilesObserverService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.truiton.foregroundservice.action.startforeground", start.getAction());

        click(R.id.mTbNewStatusAvail);
        assertEquals("off", PreferenceHelper.getInstance(app).getString("service", "on"));
        assertEquals(MediaFilesObserverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void autostartPromptShowsOnceWhereTheScreenResolves() {
        ShadowBuild.setManufacturer("xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        String prompt = app.getString(R.string.provide_perm);

        openSettings();
        Dialog dialog = dialogWith(prompt);
        assertNotNull(dialog);
        dialog.findViewById(R.id.mTvOk).performClick();
        settle();
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("no", PreferenceHelper.getInstance(app).getString("alert", "yes"));

        ShadowDialog.reset();
        openSettings();
        assertNull(dialogWith(prompt));
    }
}
