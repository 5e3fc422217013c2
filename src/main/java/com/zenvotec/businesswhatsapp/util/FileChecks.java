/*
 * Classifies files by their extension and tells whether a file already lies in the download or
 * save folder. The path tests all go through hasExtension. The File tests add a null check and
 * test only the name, and isSupportedMedia accepts any of the three kinds. The placement tests
 * compare a file's direct parent with the target folder.
 */
package com.zenvotec.businesswhatsapp.util;

import android.os.Build;
import android.os.Environment;

import com.zenvotec.businesswhatsapp.R;

import java.io.File;
import java.util.Locale;

/**
 * Static tests on media files and on the storage mode. Types are told by the file name's extension.
 */
public class FileChecks {

	private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "webp"};
	private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "mkv", "webm", "mov"};
	private static final String[] AUDIO_EXTENSIONS = {"opus", "mp3", "m4a", "aac", "ogg", "wav", "amr"};

	private static boolean hasExtension(String path, String[] extensions) {
		if (path == null) return false;
		// Locale.ROOT makes "IMG.JPG" match "jpg" whatever the device language; under a Turkish
		// default locale, "GIF" would lowercase to a dotless i.
		String lower = path.toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			// The dot is part of the test, so "a.mp4" passes while "xmp4" and a bare "jpg" do not.
			if (lower.endsWith("." + extension)) return true;
		}
		return false;
	}

	public static boolean isImagePath(String path) {
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	public static boolean isVideoPath(String path) {
		return hasExtension(path, VIDEO_EXTENSIONS);
	}

	public static boolean isAudioPath(String path) {
		return hasExtension(path, AUDIO_EXTENSIONS);
	}

	public static boolean isImageFile(File file) {
		return file != null && isImagePath(file.getName());
	}

	public static boolean isVideoFile(File file) {
		return file != null && isVideoPath(file.getName());
	}

	public static boolean isAudioFile(File file) {
		return file != null && isAudioPath(file.getName());
	}

	public static boolean isSupportedMedia(File file) {
		return isImageFile(file) || isVideoFile(file) || isAudioFile(file);
	}

	/**
	 * Android 11 (API 30) and later: the status folders are read through a document tree grant, and
	 * saves made before into a folder that can no longer be written are moved once.
	 */
	public static boolean isScopedStorage() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	/** True when the file already lies in Download/<fold_name>, where the player's download copies to. */
	public static boolean isAlreadyDownloaded(File file) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				MyStatusApp.context.getString(R.string.fold_name));
		return file != null && isInside(file, folder);
	}

	public static boolean isAlreadyDownloadedPath(String path) {
		return path != null && isAlreadyDownloaded(new File(path));
	}

	/** True when the file already lies in the save folder. */
	public static boolean isAlreadySaved(File file) {
		// When no save folder is set, nothing counts as saved.
		return file != null && AppConstants.saveFolderPath != null && !AppConstants.saveFolderPath.isEmpty()
				&& isInside(file, new File(AppConstants.saveFolderPath));
	}

	public static boolean isAlreadySavedPath(String path) {
		return path != null && isAlreadySaved(new File(path));
	}

	private static boolean isInside(File file, File folder) {
		// Only the direct parent counts: /S/a.jpg is inside /S but /S/sub/a.jpg is not. Both sides
		// are absolute but not canonical, so a path through a symlink does not match.
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.equals(folder.getAbsoluteFile());
	}
}
