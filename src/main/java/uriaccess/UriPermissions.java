package uriaccess;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

/**
 * Whether the app holds a persisted read grant that covers a content URI: the URI itself, or a
 * document under a granted tree (the status folder picked through the document tree chooser).
 */
public class UriPermissions {

    private final Context context;
    private final Uri uri;

    private UriPermissions(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static UriPermissions of(Context context, Uri uri) {
        return new UriPermissions(context, uri);
    }

    public boolean isGranted() {
        if (context == null || uri == null) return false;
        String target = uri.toString();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String granted = permission.getUri().toString();
            if (permission.isReadPermission() && (target.equals(granted) || target.startsWith(granted + "/"))) {
                return true;
            }
        }
        return false;
    }
}
