/*
 * Sets up the process: it stores itself and its application context in statics, replaces the
 * StrictMode VM policy with an empty one, initializes the ads SDK with a no-op listener, creates
 * the AppOpenManager and initializes Universal Image Loader with its default configuration.
 */
package com.zenvotec.businesswhatsapp.util;

import android.content.Context;
import android.os.StrictMode;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyStatusApp extends androidx.multidex.MultiDexApplication {

	public static final String TAG = MyStatusApp.class.getSimpleName();

	private static MyStatusApp instance;
	public static Context context;
	public static androidx.appcompat.app.AppCompatActivity currentActivity;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		// An empty builder detects nothing and sets no penalties, so any VM policy in effect
		// before is replaced by one that checks nothing.
		StrictMode.setVmPolicy(builder.build());
		context = getApplicationContext();
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		// Construction registers the activity and process lifecycle hooks, so it must happen here,
		// before any activity starts.
		appOpenManager = new AppOpenManager(this);
		// Universal Image Loader serves screens that any start may reach, not only StartActivity's
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	private static AppOpenManager appOpenManager;
	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized MyStatusApp getInstance() {
		return instance;
	}
}
