/*
 * Builds a settings screen that opens a chat with an unsaved number, measures and clears the app
 * cache, toggles a background media-watching service, and links out to language, help, privacy,
 * rating, sharing and feedback screens. onAttach stores the host activity, and onCreateView then
 * inflates the layout and binds its views into fields before wiring listeners and the country
 * spinner, which read those fields. The activity field is the context for nearly every handler;
 * onDetach clears it and onResume refills it. Choices persist through PreferenceHelper under
 * "alert", "service" and "DIRECT_CHAT_COUNTRY_CODE_INDEX", and most taps log a Firebase Analytics
 * "Button" event with a "Click" label. The first time the page is reported visible, it logs a page
 * view and may show the autostart permission prompt.
 */
package app.welvadex;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotec.businesswhatsapp.Activity.HowAppWorkActivity;
import com.zenvotec.businesswhatsapp.Activity.LanguagesActivity;
import com.zenvotec.businesswhatsapp.R;
import com.zenvotec.businesswhatsapp.services.MediaFilesObserverService;
import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.MyStatusApp;
import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class SettingsFragment extends Fragment {
    /**
     * Copy of Build.MANUFACTURER; onCreateView, the prompt's OK handler and
     * canOpenAutostartSettings each overwrite it before comparing it.
     */
    private String manufacturer;
    private TextView cacheSizeText;
    private RelativeLayout clearCacheLayout, languageLayout, privacyPolicyLayout, howToWorkLayout, rateUsLayout,
            shareLayout, feedbackLayout;
    private Spinner countrySpinner;
    private EditText numberInput;
    private ImageView whatsappButton, businessWhatsappButton;
    /**
     * Digits of the calling code for the spinner's current selection. The spinner listener
     * rebuilds it on each selection, and both chat buttons stop with a toast while it is empty.
     */
    private String countryCode = "";
    private ToggleButton statusToggle;
    /**
     * Context for almost every method here. It is null between onDetach and the next onResume, and
     * also when the host is not an AppCompatActivity.
     */
    private AppCompatActivity activity;
    private FirebaseAnalytics analytics;
    /**
     * Set the first time setUserVisibleHint reports the page visible, so the page-view event and
     * permission prompt happen at most once per fragment instance.
     */
    private boolean pageViewed = false;
    /**
     * Static, so code outside this instance can reach it; each bindViews call replaces it with the
     * bar from the newest inflated layout.
     */
    public static ProgressBar loadingBar;


    /**
     * Shows a one-button prompt only while the saved "alert" value is "yes" (also the default) and
     * canOpenAutostartSettings resolves an activity. The image, title and cancel button are
     * hidden, and the dialog is cancelable, so OK, back or an outside tap close it.
     */
    private void showPermissionDialog() {
        if (PreferenceHelper.getInstance(activity).getString("alert", "yes").equals("yes")) {
            if (canOpenAutostartSettings()) {
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.dialog_general);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(true);
                dialog.findViewById(R.id.mImgTop).setVisibility(View.GONE);

                TextView mTitleTextView = dialog.findViewById(R.id.mDialogTitle);
                mTitleTextView.setVisibility(View.GONE);

                TextView mMessageTextView = dialog.findViewById(R.id.mDialogMessage);
                mMessageTextView.setText(activity.getResources().getString(R.string.provide_perm));

                final TextView mCancelButton = dialog.findViewById(R.id.mTvCancel);
                mCancelButton.setVisibility(View.GONE);

                final TextView mOkButton = dialog.findViewById(R.id.mTvOk);
                mOkButton.setText(activity.getResources().getString(R.string.ok));


                mOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatusFileUtil.hideKeyboard(activity, v);
                        StatusFileUtil.disableClickTemporarily(v);
                        try {
                            Intent intent = new Intent();
                            // Same manufacturer chain as canOpenAutostartSettings; for a maker
                            // outside the five listed, the intent carries no component.
                            manufacturer = Build.MANUFACTURER;

                            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
                            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                            }
                            // Launching only when the package manager resolves at least one
                            // matching activity avoids starting an intent that nothing can handle.
                            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
                            if (list.size() > 0) {
                                startActivity(intent);
                            }
                            // Saved after the launch attempt, so a completed OK stops the prompt
                            // for good. If anything above throws, the catch skips this line and a
                            // later fragment instance shows the prompt again.
                            PreferenceHelper.getInstance(activity).putString("alert","no");


                        } catch (Exception e) {
                            Log.e("exc", String.valueOf(e));
                        }
                        // Outside the try, so the dialog closes whether or not the settings screen
                        // opened.
                        dialog.dismiss();
                    }
                });

                mCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatusFileUtil.hideKeyboard(activity, v);
                        StatusFileUtil.disableClickTemporarily(v);

                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
            }
        }


    }

    /**
     * Attaches handlers to the settings rows and the service toggle. bindViews must have filled
     * the fields and onCreateView must have created analytics first, since the handlers use both.
     */
    private void setClickListeners() {
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                startActivity(
                        new Intent(activity, LanguagesActivity.class).putExtra("IS_FROM_SPLASH",
                                false));
                // Each row's event goes under the name "Button" with a "Click" value naming the
                // row that was tapped.
                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment Language Btn");
                analytics.logEvent("Button", params);
            }
        });

        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment Privacy Policy Btn");
                analytics.logEvent("Button", params);

                // Without an app for the URL, ActivityNotFoundException is caught and only
                // printed, so the tap then shows nothing.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConstants.websiteUrl));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        howToWorkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                Intent mainIntent = new Intent(activity, HowAppWorkActivity.class);
                startActivity(mainIntent);
                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment How works Btn");
                analytics.logEvent("Button", params);
            }
        });

        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);

                showRatingDialog(activity);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // An empty AppConstants.shareMessage falls back to StatusFileUtil.getPromoText.
                sendIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(AppConstants.shareMessage) ?
                        StatusFileUtil.getPromoText(activity) : AppConstants.shareMessage);
                // A text/plain ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts shared text, each time, instead of a saved default.
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, "Share App");
                startActivity(shareIntent);
            }
        });

        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                // Deletion runs on the UI thread and finishes before the toast. updateCacheSize
                // then re-measures on a worker thread, so the label shows whatever the deletion
                // left behind.
                clearCache(activity);
                Toast.makeText(activity, activity.getString(R.string.cache_clred), Toast.LENGTH_LONG).show();

                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment Clear Cache Btn");
                analytics.logEvent("Button", params);
                updateCacheSize();

            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                StatusFileUtil.disableClickTemporarily(view);
                // The mailto URI fixes the recipient, and ACTION_SENDTO limits the chooser to apps
                // that handle that scheme.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", AppConstants.supportEmail, null));

                // Stays empty if the package lookup fails, leaving the subject as the fixed prefix
                // followed by a space.
                String versionName = "";
                try {
                    versionName = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback Status Saver " +
                        versionName);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment Feedback Btn");
                analytics.logEvent("Button", params);
            }
        });

        statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved before the service call, and onCreateView restores the
                // toggle from this "service" value the next time the view is built.
                if (isChecked) {
                    PreferenceHelper.getInstance(activity).putString("service","on");
                    Intent startIntent = new Intent(activity, MediaFilesObserverService.class);
                    startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
                    activity.startService(startIntent);
                    Bundle params = new Bundle();
                    params.putString("Click",
                            "SettingsFragment NewStatusAvail Service On Btn");
                    analytics.logEvent("Button", params);
                } else {
                    PreferenceHelper.getInstance(activity).putString("service","off");
                    Intent stopIntent = new Intent(activity, MediaFilesObserverService.class);
                    stopIntent.setAction("com.truiton.foregroundservice.action.stopforeground");
                    // stopService stops the service named by the intent's component; the action
                    // set above plays no part in that.
                    activity.stopService(stopIntent);
                    Bundle params = new Bundle();
                    params.putString("Click",
                            "SettingsFragment NewStatusAvail Service Off Btn");
                    analytics.logEvent("Button", params);
                }

            }
        });

    }

    /**
     * Deletes the cache directory tree, including the directory itself. Exceptions are discarded
     * and deleteRecursive's result is ignored, so callers cannot tell whether everything was
     * removed.
     */
    public static void clearCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
        }

    }

    /**
     * Deletes depth-first: every child goes before its directory, because File.delete only removes
     * an empty directory. It returns false at the first child that fails, leaving later siblings
     * in place. It also returns false for null or a path that is neither a file nor a directory,
     * such as one that no longer exists. For a directory holding sub/b.txt, b.txt goes first, then
     * sub, and the top directory goes last.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();


        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * The file sizes are summed off the UI thread, and the text is posted back through
     * runOnUiThread because views may only be touched on the main thread. Each call creates its
     * own single-thread executor. Files of 1024 and 2048 bytes give 3072, which is passed to
     * formatFileSize.
     */
    private void updateCacheSize() {
        // Taken now, so the worker keeps the activity even if onDetach clears the field meanwhile.
        final AppCompatActivity activity = this.activity;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            // Only reached through runOnUiThread below, so cacheSizeText is touched on the main
            // thread.
            private void showSize(long longSize) {
                cacheSizeText.setText(StatusFileUtil.formatFileSize(longSize) + "");
            }

            @Override
            public void run() {
                // Adds up length() of each listed file; an empty list leaves the total at 0, which
                // is still posted to the label.
                ArrayList<File> cacheDirectoryFiles = StatusFileUtil.getAllFiles(activity.getCacheDir());
                long totalAmount = 0;
                if (cacheDirectoryFiles.size() > 0) {
                    for (int i = 0; i < cacheDirectoryFiles.size(); ++i) {
                        long sizeInBytes = cacheDirectoryFiles.get(i).length();
                        totalAmount += sizeInBytes;
                    }
                }
                final long finalTotalAmount = totalAmount;
                activity.runOnUiThread(() -> showSize(finalTotalAmount));
            }
        });
        // shutdown lets the queued task run to completion and then lets the thread end, so the
        // executor does not outlive this one measurement.
        executor.shutdown();
    }

    /**
     * Looks up each view from the given inflated layout. It must run before setClickListeners and
     * setupCountrySpinner, which dereference these fields.
     */
    private void bindViews(View view) {
        countrySpinner = view.findViewById(R.id.mSpCountryCode);
        numberInput = view.findViewById(R.id.mEtMobileNumber);
        whatsappButton = view.findViewById(R.id.mImgWChat);
        businessWhatsappButton = view.findViewById(R.id.mImgWbChat);
        cacheSizeText = view.findViewById(R.id.mTvCache);
        clearCacheLayout = view.findViewById(R.id.mRlClearCache);
        statusToggle = view.findViewById(R.id.mTbNewStatusAvail);
        languageLayout = view.findViewById(R.id.mRlLanguage);
        privacyPolicyLayout = view.findViewById(R.id.mRlPrivacyPolicy);
        howToWorkLayout = view.findViewById(R.id.mRlHowToWork);
        rateUsLayout = view.findViewById(R.id.mRlRateUs);
        shareLayout = view.findViewById(R.id.mRlShare);
        feedbackLayout = view.findViewById(R.id.mRlFeedback);
        loadingBar = view.findViewById(R.id.mPbLoading);
    }

    /**
     * Rejects text made only of ASCII letters and any length outside 7 to 13 characters.
     * Pattern.matches must cover the whole text, so letters mixed with digits pass the pattern
     * check. "12345" fails on length, "abcdefgh" fails the letter check, and "9876543210" (10
     * characters) passes.
     */
    private boolean isValidNumber(String text) {
        if (Pattern.matches("[a-zA-Z]+", text)) {
            return false;
        } else if (text.length() <= 6 || text.length() > 13) {
            return false;
        }
        return true;
    }

    /**
     * Chooses the starting country, handles selections and wires both chat buttons. The spinner
     * shows the countrycode array, but the index is found in the countryname array, so the two
     * arrays must list countries in the same order.
     */
    private void setupCountrySpinner() {
        String[] countryCallingCodes = activity.getResources()
                .getStringArray(R.array.countrycode);
        List<String> countryNameList = Arrays
                .asList(activity.getResources().getStringArray(R.array.countryname));
        String userCountry = "";
        TelephonyManager tm =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the SIM's country ISO first and falls back to the configuration locale's country.
        // The value is upper-cased for the lookup, and an unmatched value leaves index 0.
        String simCountry = tm.getSimCountryIso();
        if (simCountry.length() != 0) {
            userCountry = simCountry;
        } else {
            Locale locale = activity.getResources().getConfiguration().locale;
            userCountry = locale.getCountry();
        }
        int userCountryIndex = 0;
        if (countryNameList.contains(userCountry.toUpperCase())) {
            userCountryIndex = countryNameList.indexOf(userCountry.toUpperCase());
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the position on every selection, including one caused by a setSelection
                // call below, so the stored index carries over to later visits.
                PreferenceHelper.getInstance(activity).putInt("DIRECT_CHAT_COUNTRY_CODE_INDEX",
                        parent.getSelectedItemPosition());
                // Child 0 is the view showing the current selection. When it is null, countryCode
                // keeps its previous value.
                TextView selectedView = (TextView) parent.getChildAt(0);
                if (selectedView != null) {
                    String countryCodeWithName = selectedView.getText().toString();
                    // Cleared first so digits from an earlier selection never carry over; a
                    // displayed text such as "+44" yields "44".
                    countryCode = "";
                    // keep only the digits of the calling code
                    for (char c : countryCodeWithName.toCharArray()) {
                        if (Character.isDigit(c)) {
                            countryCode += c;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> countryCodeAdapter = new ArrayAdapter<>(activity, R.layout.item_country,
                countryCallingCodes);
        countrySpinner.setAdapter(countryCodeAdapter);
        // With a detected country, its index is applied and then a non-zero saved index overrides
        // it; without one, the saved index (default 0) is used directly. For example, detected
        // index 5 with saved 12 selects 12, and with saved 0 it selects 5.
        if (userCountry.length() != 0) {
            countrySpinner.setSelection(userCountryIndex);
            if (PreferenceHelper.getInstance(activity).getInt("DIRECT_CHAT_COUNTRY_CODE_INDEX", 0) != 0)
                countrySpinner.setSelection(PreferenceHelper.getInstance(activity).getInt("DIRECT_CHAT_COUNTRY_CODE_INDEX", 0));
        } else countrySpinner.setSelection(PreferenceHelper.getInstance(activity).getInt("DIRECT_CHAT_COUNTRY_CODE_INDEX", 0));

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);
                // Checks run in order: a missing country code shows a toast, then an empty or
                // invalid number sets an error on the input. The chat is launched only after every
                // check passes.
                String number = numberInput.getText().toString();
                String mobileNumberWithCountryCode = countryCode + number;

                if (countryCode.length() == 0) {
                    Toast.makeText(activity, activity.getString(R.string.select_country),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (number.length() == 0) {
                    numberInput.setError(getString(R.string.description));

                    return;
                }
                if (!isValidNumber(number)) {
                    numberInput.setError(getString(R.string.error));
                    return;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.whatsapp",
                            "com.whatsapp.Conversation"));
                    // stripSeparators drops separators such as spaces from the country code plus
                    // number before the fixed suffix is appended. Code "44" with "7700 900123"
                    // gives "447700900123".
                    intent.putExtra("jid", PhoneNumberUtils.stripSeparators(
                            mobileNumberWithCountryCode) + "@s.whatsapp.net");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.whatsapp_not_available),
                            Toast.LENGTH_SHORT).show();
                }

                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment UnSaved Open Whtsapp Btn");
                analytics.logEvent("Button", params);
            }
        });

        // Same checks and jid format as the other chat button, but aimed at a different package
        // and with its own not-available message.
        businessWhatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatusFileUtil.hideKeyboard(activity, view);

                String number = numberInput.getText().toString();

                String mobileNumberWithCountryCode = countryCode + number;

                if (countryCode.length() == 0) {
                    Toast.makeText(activity, activity.getString(R.string.select_country),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (number.length() == 0) {
                    numberInput.setError(getString(R.string.description));

                    return;
                } else if (!isValidNumber(number)) {
                    numberInput.setError(getString(R.string.error));

                    return;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.whatsapp.w4b",
                            "com.whatsapp.Conversation"));
                    intent.putExtra("jid", PhoneNumberUtils.stripSeparators(
                            mobileNumberWithCountryCode) + "@s.whatsapp.net");
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.whatsapp_business_not_available),
                            Toast.LENGTH_SHORT).show();
                }

                Bundle params = new Bundle();
                params.putString("Click",
                        "SettingsFragment UnSaved Open Bizz Whtsapp Btn");
                analytics.logEvent("Button", params);
            }
        });
    }

    /**
     * This method is static so that any context can show it. It dismisses first, then opens the
     * store page for this package through the market scheme.
     * With no app for that scheme, the store's web page opens instead.
     */
    public static void showRatingDialog(final Context context) {
        // Reuses the dialog_general layout with the top image hidden, filling the title, message
        // and both buttons with rating texts.
        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.dialog_general);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.mImgTop).setVisibility(View.GONE);

        TextView mTitleTextView = dialog.findViewById(R.id.mDialogTitle);
        mTitleTextView.setText(context.getResources().getString(R.string.app_ratings_prompt_title));

        TextView mMessageTextView = dialog.findViewById(R.id.mDialogMessage);
        mMessageTextView.setText(context.getResources().getString(R.string.app_ratings_prompt_message));

        final TextView mCancelButton = dialog.findViewById(R.id.mTvCancel);
        mCancelButton.setText(context.getResources()
                .getString(R.string.app_ratings_prompt_rate_no));

        final TextView mOkButton = dialog.findViewById(R.id.mTvOk);
        mOkButton.setText(context.getResources().getString(R.string.rate));


        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusFileUtil.hideKeyboard(context, v);
                StatusFileUtil.disableClickTemporarily(v);

                // Dismissing before the launch closes the dialog even if the store intent throws.
                dialog.dismiss();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // Reached only when no app handles the market scheme; the same package name
                    // becomes the id query of the web URL.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusFileUtil.hideKeyboard(context, v);
                StatusFileUtil.disableClickTemporarily(v);

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // activity is cleared here, and onResume refills it from MyStatusApp.currentActivity while it is
        // null.
        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) activity = MyStatusApp.currentActivity;
        // The cache size label is recomputed every time onResume runs.
        updateCacheSize();

    }

    /**
     * Does nothing on a hidden report. The visible branch runs its body only on the first true
     * report for this instance, and it uses analytics, which onCreateView creates.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {

        } else {
            if (!pageViewed) {
                pageViewed = true;
                Bundle params = new Bundle();
                params.putString("PageView",
                        "SettingsFragment Screen");
                analytics.logEvent("Details", params);

                showPermissionDialog();
            }

        }
    }

/**
 * Builds the same manufacturer-specific intent as the prompt's OK handler and returns true only if
 * the package manager resolves at least one activity for it. Any exception, such as one from a
 * null activity, is logged and gives false.
 */
public boolean canOpenAutostartSettings() {
    try {
        Intent intent = new Intent();
        manufacturer = Build.MANUFACTURER;

        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else if ("Letv".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        } else if ("Honor".equalsIgnoreCase(manufacturer)) {
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        }
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (list.size() > 0) {
            return true;
        }

    } catch (Exception e) {
        Log.e("exc", String.valueOf(e));
    }
    return false;
}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only for an AppCompatActivity host. Otherwise it stays null until onResume
        // fills it.
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Created before setClickListeners and setupCountrySpinner so every handler they attach
        // finds it set.
        analytics = FirebaseAnalytics.getInstance(activity);

        bindViews(settingView);
        setClickListeners();
        setupCountrySpinner();

        manufacturer = Build.MANUFACTURER;


        // setClickListeners has already attached the toggle listener, so setChecked fires it
        // whenever this changes the toggle's state. Restoring "on" then sends the start action to
        // the service again and logs the On event.
        if (PreferenceHelper.getInstance(activity).getString("service", "off").equals("on")) {
            statusToggle.setChecked(true);
        } else {
            statusToggle.setChecked(false);
        }

        // The static counters on MediaFilesObserverService go back to 0 each time this view is
        // created.
        MediaFilesObserverService.imageCount = 0;
        MediaFilesObserverService.videoCount = 0;

        return settingView;
    }
}
