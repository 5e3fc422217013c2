package com.zenvotec.businesswhatsapp.util;

import android.os.Environment;

/**
 * Mutable app-wide statics. The folder paths without initial values are null until something
 * assigns them, and saveFolderPath must be set before the observer service copies files.
 */
public class AppConstants {

	public static String appFolderPath;
	public static String downloadsFolderPath;
	public static String imagesFolderPath;
	public static String videosFolderPath;
	public static String cacheFolderPath;
	public static String backupFolderPath;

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

	public static q3.a_2 adConfiguration;
	public static boolean isAdDisabled=false;
	public static String pendingPath = "";
	/**
	 * Evaluated once, when the class loads, from the external storage root at that time.
	 */
	public static String statusesFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";

}
