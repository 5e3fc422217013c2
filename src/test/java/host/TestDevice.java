/*
 * Static helpers that set up a Robolectric device the way the app's file code expects. startUp
 * creates the androidx startup provider once the app exists, and prepare mounts storage and clears
 * FileProvider's cached roots. file writes sample media with a chosen modified time, and drain
 * lets AsyncTask work and the results it posts to the main looper finish. prepare must run in each
 * test before FileProvider is used, because the cache outlives the test's storage folders.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What a device gives the tests that read, save and share files. */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * A device's external storage is mounted, and its public folders (Pictures, Download) lie inside it. FileProvider keeps the roots it
     * read from the paths xml in a static cache, while Robolectric gives every test new storage folders: the
     * previous test's roots are forgotten.
     */
    public static void prepare() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Public folders then resolve under the external storage root, so Pictures sits inside the
        // mounted storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A device creates the manifest's start-up provider (WorkManager, ProcessLifecycleOwner) with the app. */
    public static void startUp(Context context) {
        // The authority is the one androidx.startup declares, the package name plus
        // .androidx-startup, so the initializers it lists run when the provider is created.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }

    /** A media file in dir, holding its own name, last modified at the given time. */
    public static File file(File dir, String name, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is the name's bytes, so each file is non-empty and differs from the
            // others.
            out.write(name.getBytes());
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Waits for the queued AsyncTasks (they run one after another) and runs what they post on the main looper, with
     * the frames that lay lists out; three rounds, for tasks whose results queue more.
     */
    public static void drain() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A marker that has not run after 10 s means a task is stuck, and the test fails
            // instead of hanging.
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("background work did not finish");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
