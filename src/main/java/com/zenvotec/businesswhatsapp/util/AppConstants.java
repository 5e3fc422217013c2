package com.zenvotec.businesswhatsapp.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Mutable app-wide statics. The ad unit ids and unset paths are null until something
 * assigns them, and saveFolderPath must be set before the observer service copies files.
 */
public class AppConstants {

	public static String homeBannerId;
	public static String langNativeId;
	public static String previewBannerId;
	public static String playerBackInterId;
	public static String splashInterId;
	public static String exitBannerId;

	/**
	 * Each case and spelling variant is a separate constant, kept exactly as written.
	 */
	public static String whatsAppFolderName = "WhatsApp";
	public static String whatsAppAltFolderName = "Whatsapp";
	public static String waBusinessFolderName = "WA Business";
	public static String waBusinessLowerFolderName = "wa Business";
	public static String parallelLiteFolderName = "Parellel Lite";
	public static String parallelLiteAltFolderName = "Parellel lite";
	public static String gbWhatsAppFolderName = "GB WhatsApp";
	public static String dualWhatsAppFolderName = "Dual WhatsApp";
	public static String dualWhatsAppMixedFolder = "Dual whatsApp";
	public static String dualWhatsAppLowerFolder = "Dual whatsapp";
	public static String dualWhatsAppTitleFolder = "Dual Whatsapp";
	public static String dualWhatsAppOddFolder = "DuaL Whatsapp";

	public static String saveFolderPath = "";
	public static boolean isDownloadEnabled = true;
	public static String supportEmail = "contact@app-site.example";
	public static String websiteUrl = "https://app-site.example/home";

	public static InterstitialAd splashInterstitial;
	public static boolean isAdDisabled=false;
	public static String shareMessage = "";
	/**
	 * Evaluated once, when the class loads, from the external storage root at that time.
	 */
	public static String statusesFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";

	/** The status folder's path below the external storage root, as the Status tab last chose it. */
	public static String statusRelativePath;
	public static boolean tabVisible;

	/** Base address of the profile and report server; by default the stand-in in stubs/ on this machine. */
	public static String baseUrl = System.getProperty("app.baseUrl", "http://localhost:8765/api");

	// Read by other versions' screens.
	public static String savedFilesPath;
	public static String filterFiles;
	public static Bitmap bitmap;

}
