package host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host for the README's start command (not a test: surefire runs it only when named). It boots the real
 * Application from the real manifest in Robolectric, places the files of -Dstart.media in the status folder (and
 * those of -Dstart.saved in the save folder), launches
 * AppSplashActivity (or -Dstart.activity with -Dstart.extras=key=value;...), lets time pass, follows the
 * activities the app starts, and prints the screen reached and its texts, then does each of -Dstart.steps
 * (tap:ID-or-text;back;wait:SECONDS) and prints the screen again. The app's preferences are kept in
 * -Dstart.state between runs, as a device keeps them; -Dstart.fresh=true forgets them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private Application app;
	private String lastToast;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestDevice.startUp(app);
		File state = new File(System.getProperty("start.state", "target/app-host-state.properties"));
		if (Boolean.getBoolean("start.fresh")) state.delete();
		SharedPreferences prefs = app.getSharedPreferences("sp_save_video_status", Context.MODE_PRIVATE);
		restore(prefs, state);
		TestDevice.prepare();
		// the device's player plays any media file given to it, each for half a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		copyFiles(System.getProperty("start.media", ""), new File(Environment.getExternalStorageDirectory(),
				System.getProperty("start.statusDir", "WhatsApp/Media/.Statuses")));
		copyFiles(System.getProperty("start.saved", ""), new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), app.getString(com.zenvotec.businesswhatsapp.R.string.fold_name)));
		// the user allows what the app asks for
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.POST_NOTIFICATIONS);
		StatusDocumentsHost.install(app);

		Intent intent = new Intent(app, Class.forName(System.getProperty("start.activity",
				"com.zenvotec.businesswhatsapp.Activity.AppSplashActivity")));
		// key=value puts a string; as with am start's --ez, --ei and --esal, bool:, int: and list: (comma-separated)
		// before the key put the other types
		for (String extra : System.getProperty("start.extras", "").split(";")) {
			int eq = extra.indexOf('=');
			if (eq <= 0) continue;
			String key = extra.substring(0, eq), value = extra.substring(eq + 1);
			if (key.startsWith("bool:")) intent.putExtra(key.substring(5), Boolean.parseBoolean(value));
			else if (key.startsWith("int:")) intent.putExtra(key.substring(4), Integer.parseInt(value));
			else if (key.startsWith("list:")) intent.putStringArrayListExtra(key.substring(5), new ArrayList<>(Arrays.asList(value.split(","))));
			else intent.putExtra(key, value);
		}
		launch(intent);
		settle(15);
		show("start");
		for (String step : System.getProperty("start.steps", "").split(";")) {
			if (step.isEmpty()) continue;
			if (step.equals("back")) {
				Dialog dialog = dialog();
				if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
			} else if (step.startsWith("wait:")) {
				settle(Integer.parseInt(step.substring(5)));
			} else if (step.startsWith("tap:")) {
				View view = find(step.substring(4));
				if (view == null) System.out.println("!! no view " + step.substring(4));
				else view.performClick();
			}
			settle(2);
			show(step);
		}
		save(prefs, state);
	}

	private static void copyFiles(String media, File target) throws Exception {
		if (media.isEmpty()) return;
		target.mkdirs();
		File[] files = new File(media).listFiles();
		if (files == null) throw new IllegalArgumentException("no folder " + media);
		for (File file : files) {
			if (file.isFile()) Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty()) stack.peek().pause().stop();
		stack.push(Robolectric.buildActivity(type, intent).setup());
	}

	private Activity top() {
		return stack.peek().get();
	}

	/** Lets the given seconds pass on the main looper, following the activities the app starts or finishes. */
	private void settle(int seconds) throws Exception {
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < seconds * 4; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
			// background work runs alongside, as on a device: wait for the AsyncTasks queued so far
			CountDownLatch queued = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
			queued.await(10, TimeUnit.SECONDS);
			Thread.sleep(5);
			// a frame is drawn, which moves scrolling pagers on
			if (!stack.isEmpty()) top().getWindow().getDecorView().draw(new Canvas(frame));
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					launch(next);
				} else {
					System.out.println("-> intent to another app: " + next.getAction() + " " + (next.getData() != null ? next.getData() : ""));
				}
			}
			while (!stack.isEmpty() && top().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) stack.peek().restart().resume();
			}
			if (stack.isEmpty()) return;
		}
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void show(String step) {
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
		lastToast = toast;
		if (stack.isEmpty()) {
			System.out.println("== after " + step + ": the app has closed");
			return;
		}
		System.out.println("== after " + step + ": " + top().getClass().getSimpleName()
				+ (top().getTitle() != null ? " \"" + top().getTitle() + "\"" : ""));
		print(top().getWindow().getDecorView(), "  ");
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + (view.getId() > 0 ? "[" + name(view.getId()) + "] " : "") + ((TextView) view).getText());
		}
		if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null && view.getId() >>> 24 == 0x7f) {
			System.out.println(indent + "[" + name(view.getId()) + "] a list of " + ((RecyclerView) view).getAdapter().getItemCount());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private String name(int id) {
		if (id >>> 24 == 0) return String.valueOf(id);
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return String.valueOf(id);
		}
	}

	/** The view with this id name, or the clickable view around the first visible text equal to it; a dialog first. */
	private View find(String key) {
		Dialog dialog = dialog();
		View found = dialog != null ? find(dialog.getWindow().getDecorView(), key) : null;
		return found != null ? found : find(top().getWindow().getDecorView(), key);
	}

	private View find(View view, String key) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return null;
		if (view.getId() > 0 && key.equals(name(view.getId()))) return view;
		if (view instanceof TextView && key.contentEquals(((TextView) view).getText())) {
			View clickable = view;
			while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
			return clickable.isClickable() ? clickable : view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void restore(SharedPreferences prefs, File state) throws Exception {
		if (!state.exists()) return;
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(state)) {
			properties.load(in);
		}
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			String raw = value.substring(2);
			switch (value.charAt(0)) {
				case 'b': editor.putBoolean(key, Boolean.parseBoolean(raw)); break;
				case 'i': editor.putInt(key, Integer.parseInt(raw)); break;
				case 'l': editor.putLong(key, Long.parseLong(raw)); break;
				case 'f': editor.putFloat(key, Float.parseFloat(raw)); break;
				default: editor.putString(key, raw);
			}
		}
		editor.commit();
	}

	private static void save(SharedPreferences prefs, File state) throws Exception {
		Properties properties = new Properties();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Object value = entry.getValue();
			char type = value instanceof Boolean ? 'b' : value instanceof Integer ? 'i' : value instanceof Long ? 'l' : value instanceof Float ? 'f' : 's';
			properties.setProperty(entry.getKey(), type + ":" + value);
		}
		state.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(state)) {
			properties.store(out, "the app's preferences, kept between starts");
		}
	}
}
