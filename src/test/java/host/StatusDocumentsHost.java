/*
 * Makes document-tree access work in Robolectric. install registers
 * ExternalStorageDocumentsProvider under its authority, then, for each status folder the app knows
 * that exists as a directory, records a persisted read grant through grantTree. install has to run
 * after those folders are created, since a folder missing at that point gets no grant.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.zenvotec.businesswhatsapp.util.AppConstants;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's part of document-tree access, for tests and the start: registers the stand-in
 * external-storage documents provider and keeps the tree grant a user gives in the system folder
 * picker for each status folder that exists (the app checks persisted grants, it never asks).
 */
public final class StatusDocumentsHost {

    private StatusDocumentsHost() {
    }

    public static void install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // create(info) registers the provider with the resolver under info.authority, so tree URIs
        // with that authority reach it.
        Robolectric.buildContentProvider(ExternalStorageDocumentsProvider.class).create(info);

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (String name : new String[]{AppConstants.whatsAppFolderName, AppConstants.whatsAppAltFolderName,
                AppConstants.waBusinessFolderName, AppConstants.waBusinessLowerFolderName, AppConstants.gbWhatsAppFolderName,
                AppConstants.parallelLiteFolderName, AppConstants.parallelLiteAltFolderName, AppConstants.dualWhatsAppTitleFolder,
                AppConstants.dualWhatsAppOddFolder}) {
            String path = StatusFileUtil.getStatusPath(name);
            // Cutting off the storage root's length leaves the relative form that grantTree takes.
            if (new File(path).isDirectory()) grantTree(context, path.substring(root.length()));
        }
    }

    /** The persisted read grant on the tree of a folder given relative to external storage ("/WhatsApp/Media/.Statuses/"). */
    public static void grantTree(Context context, String relativePath) {
        // Leading and trailing slashes are stripped, so /WhatsApp/Media/.Statuses/ gives the
        // document id primary:WhatsApp/Media/.Statuses, the primary-volume form that external
        // storage document ids use.
        String id = "primary:" + relativePath.replaceAll("^/+|/+$", "");
        context.getContentResolver().takePersistableUriPermission(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, id),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
