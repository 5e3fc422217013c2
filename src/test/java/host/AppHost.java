/*
 * Drives the app in Robolectric the way a device and a user would. run sets up storage,
 * permissions and the saved preferences, then launches one activity. After that it alternates two
 * things: settle advances the main looper in 250 ms slices and reacts to what the app started,
 * finished or posted, and show prints the windows of the top screen. The activity stack, the
 * running services and the last seen notifications are fields that settle updates and that show
 * and the step handlers read. Each step finds its view with find over the topmost window and acts
 * through finger, an InputConnection or the activity's own callbacks. Preferences are restored
 * before the first launch and saved only after the last step.
 */
package host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host for the README's start command (not a test: surefire runs it only when named). It boots the real
 * Application from the real manifest in Robolectric, places the files of -Dstart.media in the status folder (and
 * those of -Dstart.saved in the save folder), launches
 * AppSplashActivity (or -Dstart.activity with -Dstart.extras=key=value;...), lets time pass, follows the
 * activities and services the app starts, and prints the screen reached and its texts, then does each of -Dstart.steps
 * (tap:, hold:, type:, swipe:, pull:, touch:, menu:, back, wait:, as the README says) as a finger would and prints the
 * screen again. The app's preferences are kept in -Dstart.state between runs, as a device keeps them;
 * -Dstart.fresh=true forgets them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/**
	 * Started activities, top first. Only the top one is resumed; the ones below stay stopped
	 * until the activities above them finish.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Running services keyed by class name, so a second start of the same service reuses its
	 * controller instead of creating another instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Notifications seen at the last check, keyed by tag/id and compared by identity with the
	 * active ones to spot posts, changes and removals.
	 */
	private Map<String, Notification> notifications = new HashMap<>();
	/**
	 * Counts every start delivered, so each onStartCommand gets a fresh start id, the first being
	 * 1.
	 */
	private int startId;
	private Application app;
	/**
	 * Latest toast text already printed, so a toast that lingers across several steps is reported
	 * once.
	 */
	private String lastToast;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestDevice.startUp(app);
		File state = new File(System.getProperty("start.state", "target/app-host-state.properties"));
		// Deleting the file makes restore return at once, so the app starts with empty
		// preferences. Boolean.getBoolean reads the system property, and any value other than true
		// keeps the file.
		if (Boolean.getBoolean("start.fresh")) state.delete();
		// Only this one preferences file is carried between runs; any other preference file starts
		// empty on every run.
		SharedPreferences prefs = app.getSharedPreferences("sp_save_video_status", Context.MODE_PRIVATE);
		restore(prefs, state);
		// Must come before the copies: it mounts storage and places the public Pictures folder
		// inside external storage, so the start.saved copy below lands inside the mounted storage.
		TestDevice.prepare();
		// the device's player plays any media file given to it, each for half a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// start.statusDir may list several comma-separated folders relative to external storage,
		// and the same media is copied into each one.
		for (String statusDir : System.getProperty("start.statusDir", "WhatsApp/Media/.Statuses").split(",")) {
			copyFiles(System.getProperty("start.media", ""), new File(Environment.getExternalStorageDirectory(), statusDir));
		}
		copyFiles(System.getProperty("start.saved", ""), new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), app.getString(com.zenvotec.businesswhatsapp.R.string.fold_name)));
		// the user allows what the app asks for
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.POST_NOTIFICATIONS);
		// Runs after the copies because it grants a tree only for status folders that already
		// exist as directories, so folders created just above get their grant.
		StatusDocumentsHost.install(app);
		// view animations run in the frames drawn
		ShadowView.setUseRealViewAnimations(true);

		// Class.forName throws ClassNotFoundException if start.activity names no class on the test
		// classpath, before anything is launched.
		Intent intent = new Intent(app, Class.forName(System.getProperty("start.activity",
				"com.zenvotec.businesswhatsapp.Activity.AppSplashActivity")));
		// key=value puts a string; as with am start's --ez, --ei and --esal, bool:, int: and list: (comma-separated)
		// before the key put the other types
		for (String extra : System.getProperty("start.extras", "").split(";")) {
			// For example, int:count=3 puts the int 3 under count. An entry with no '=' or
			// starting with '=' is skipped, which covers the single empty entry that an unset
			// property splits into.
			int eq = extra.indexOf('=');
			if (eq <= 0) continue;
			// Only the first '=' splits the entry, so a value may itself contain '='.
			String key = extra.substring(0, eq), value = extra.substring(eq + 1);
			if (key.startsWith("bool:")) intent.putExtra(key.substring(5), Boolean.parseBoolean(value));
			else if (key.startsWith("int:")) intent.putExtra(key.substring(4), Integer.parseInt(value));
			else if (key.startsWith("list:")) intent.putStringArrayListExtra(key.substring(5), new ArrayList<>(Arrays.asList(value.split(","))));
			else intent.putExtra(key, value);
		}
		launch(intent);
		// Fifteen simulated seconds let the first screen and whatever it starts settle before the
		// first print.
		settle(15);
		show("start");
		for (String step : System.getProperty("start.steps", "").split(";")) {
			if (step.isEmpty()) continue;
			// When there is no colon, colon is -1, so both verb and key are the whole step
			// (substring(0) returns it). at is the last '@', which only swipe and touch use.
			int colon = step.indexOf(':'), at = step.lastIndexOf('@');
			String verb = colon < 0 ? step : step.substring(0, colon), key = step.substring(colon + 1);
			if (verb.equals("back")) {
				back();
			} else if (verb.equals("wait")) {
				settle(Integer.parseInt(key));
			} else if (verb.equals("menu")) {
				menu(key);
			} else {
				// For type:field=text, the key is the part before the first '=' and the text after
				// it is entered below. A type step without '=' throws here.
				if (verb.equals("type")) key = key.substring(0, key.indexOf('='));
				else if ((verb.equals("swipe") || verb.equals("touch")) && at > colon) key = step.substring(colon + 1, at);
				View view = find(key);
				if (view == null) {
					System.out.println("!! no view " + key);
					continue;
				}
				// Sizes are in pixels; density converts the pull distances below from dp.
				float w = view.getWidth(), h = view.getHeight(), density = view.getResources().getDisplayMetrics().density;
				Rect seen = new Rect();
				// seen is the part of the view left inside its parents' clips, in the view's own
				// coordinates, so a tap lands on the visible middle of a view that is partly
				// scrolled out rather than on its full centre.
				view.getLocalVisibleRect(seen);
				switch (verb) {
					case "tap":
					case "hold":
						// hold lasts 100 ms past the long-press timeout so the long click fires
						// before the lift; tap lifts at once and sends no move.
						finger(view, seen.exactCenterX(), seen.exactCenterY(), seen.exactCenterX(), seen.exactCenterY(),
								verb.equals("hold") ? ViewConfiguration.getLongPressTimeout() + 100 : 0);
						break;
					case "type": // as a keyboard enters it: the field's text replaced
						// The field's own InputConnection carries the text in as an IME would.
						// Selecting all first makes the commit replace the old text. The view must
						// be a TextView, or the cast fails.
						InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
						keyboard.setSelection(0, ((TextView) view).length());
						// A newCursorPosition of 1 leaves the cursor after the inserted text.
						keyboard.commitText(step.substring(step.indexOf('=') + 1), 1);
						break;
					// touch:key@f touches at fraction f of the width, at half height; for example,
					// @0.5 on a 400 px view gives x = 200. Without @f the parse throws
					// NumberFormatException.
					case "touch": float x = w * Float.parseFloat(step.substring(at + 1)); finger(view, x, h / 2, x, h / 2, 0); break;
					// Drags from 10 dp below the top down by 300 dp; at density 2 that is y 20 to
					// 620.
					case "pull": finger(view, w / 2, 10 * density, w / 2, 10 * density + 300 * density, 0); break;
					case "swipe":
						// swipe:key drags from 80% to 20% of the width, and swipe:key@-1 drags the
						// other way. On a 400 px view that is x 320 to 80, or 80 to 320.
						boolean previous = at > colon && step.substring(at + 1).equals("-1");
						finger(view, w * (previous ? 0.2f : 0.8f), h / 2, w * (previous ? 0.8f : 0.2f), h / 2, 0);
						break;
					default: System.out.println("!! no step " + verb);
				}
			}
			// Two seconds after each step let the app react before its screen is printed.
			settle(2);
			show(step);
		}
		// Reached only when every step ran, so an exception on the way leaves the state file as it
		// was.
		save(prefs, state);
	}

	/**
	 * Copies only the plain files directly inside the media folder, not subfolders, and keeps
	 * their modified times. An empty path does nothing; a path that is not a listable folder
	 * throws.
	 */
	private static void copyFiles(String media, File target) throws Exception {
		if (media.isEmpty()) return;
		target.mkdirs();
		File[] files = new File(media).listFiles();
		if (files == null) throw new IllegalArgumentException("no folder " + media);
		for (File file : files) {
			if (file.isFile()) Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	/**
	 * The class comes from the intent's component. The previous top is paused and stopped before
	 * the new activity is set up, and setup takes it through create, start, postCreate, resume and
	 * visible.
	 */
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
		// One bitmap serves as the canvas for every frame; it only receives the drawing and does
		// not affect layout.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Four 250 ms slices per second; settle(2), for example, runs eight rounds.
		for (int i = 0; i < seconds * 4; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
			// background work runs alongside, as on a device: wait for the AsyncTasks queued so far
			CountDownLatch queued = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks one after another, so this marker runs only after every
			// task queued before it. The wait gives up after 10 s without failing.
			AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
			queued.await(10, TimeUnit.SECONDS);
			Thread.sleep(5);
			// a frame is drawn at the clock's time, which moves scrolling pagers and view animations on
			if (!stack.isEmpty()) {
				View screen = top().getWindow().getDecorView();
				// mAttachInfo is hidden, so reflection sets its drawing time to the simulated
				// uptime, and the frame drawn next sees the current clock.
				ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				screen.draw(new Canvas(frame));
			}
			Intent next;
			// Intents for this app's own package become new screens. Others, such as a share or a
			// chooser, are only printed, since no other app exists here.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					launch(next);
				} else {
					System.out.println("-> intent to another app: " + describe(next));
				}
			}
			services();
			notifications();
			// Finished activities are unwound top first, and each uncovered one is restarted and
			// resumed. Several can go in one round if the uncovered one is finishing too.
			while (!stack.isEmpty() && top().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) stack.peek().restart().resume();
			}
			// With no activity left the app has closed, and the remaining time is not waited out.
			if (stack.isEmpty()) return;
		}
	}

	/** The top screen's window, then each window shown above it (dialogs, popups, dropdowns), bottom to top. */
	private List<View> windows() {
		// Root views come in the window manager's order. Only the visible ones after the top
		// screen's decor are taken, which leaves out the windows of stopped activities below it.
		View screen = top().getWindow().getDecorView();
		List<View> windows = new ArrayList<>(Arrays.asList(screen));
		boolean above = false;
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (above && root.getVisibility() == View.VISIBLE) windows.add(root);
			above |= root == screen;
		}
		return windows;
	}

	/** Back goes to the topmost window: a dialog or popup above the screen, else the screen. */
	private void back() {
		List<View> windows = windows();
		View window = windows.get(windows.size() - 1);
		// With only the screen, the activity's own back handling runs, which may finish it.
		// Otherwise a BACK down and up pair goes to the topmost window, which a dialog takes as
		// cancel.
		if (windows.size() == 1) {
			top().onBackPressed();
		} else {
			long t = SystemClock.uptimeMillis();
			window.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
			window.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		}
	}

	/** A finger put down at (x0, y0) in the view, held for the given time, moved to (x1, y1) and lifted, as its window gets it. */
	private static void finger(View view, float x0, float y0, float x1, float y1, long holdMillis) {
		// The events go to the root view, so view-local points are shifted by the view's offset in
		// its window.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View window = view.getRootView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
		// The hold lets the main looper run a pending long-press callback before any move or lift.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		// A drag is cut into ten moves 10 ms apart so that a velocity can be measured; equal start
		// and end points send no move. For example, x from 320 to 80 steps by -24.
		for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					at[0] + x0 + (x1 - x0) * i / 10, at[1] + y0 + (y1 - y0) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
	}

	/** Picks the item with this id name or title from the top screen's options menu, as from the action bar or its overflow. */
	private void menu(String key) {
		Activity activity = top();
		// A fresh MenuBuilder is filled through the activity's panel callbacks, so the activity's
		// options-menu creation and preparation both run before items are matched.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// An item matches on its id's resource name or its title. Only visible top-level items
			// are checked, not submenus, and the first match goes through the same callback a
			// tapped item uses.
			if (item.isVisible() && (key.equals(name(item.getItemId())) || key.contentEquals(item.getTitle()))) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		System.out.println("!! no menu item " + key);
	}

	/** The services the app starts or stops run as a device runs them: created, each start delivered, destroyed when stopped. */
	private void services() throws ClassNotFoundException {
		Intent intent;
		// Each start goes to one controller per class: created on the first start, and every
		// start, the first included, delivers onStartCommand with flags 0 and the next start id.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				services.put(name, service = Robolectric.buildService(type, intent).create());
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// stopService destroys a service only if it is running here; stops for unknown services
		// are ignored.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) service.destroy();
		}
		// A service that called stopSelf is destroyed and dropped. destroy returns the controller,
		// so the && only chains the call into the removal test.
		services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
	}

	/** Prints each notification the app posts or changes, and each one that goes. */
	private void notifications() {
		Map<String, Notification> now = new HashMap<>();
		for (StatusBarNotification shown : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification notification = shown.getNotification();
			// A notification without a tag gets a key such as null/5.
			String key = shown.getTag() + "/" + shown.getId();
			now.put(key, notification);
			// The comparison is by identity, so a notification reposted as a new object prints
			// again even when its texts are the same.
			if (notifications.get(key) != notification) {
				System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		for (Map.Entry<String, Notification> gone : notifications.entrySet()) {
			if (!now.containsKey(gone.getKey())) {
				System.out.println("notification removed: " + gone.getValue().extras.getCharSequence(Notification.EXTRA_TITLE));
			}
		}
		// Replacing the map, rather than merging into it, is what lets removed notifications be
		// reported once and then forgotten.
		notifications = now;
	}

	/** Action, package or component, type, data and extras; an intent among the extras (a chooser's) likewise. */
	private static String describe(Intent intent) {
		// An intent without an action prints null. A chooser prints its inner intent in braces,
		// for example android.intent.extra.INTENT={android.intent.action.SEND type text/plain
		// ...}.
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null) text.append(" ").append(intent.getComponent().flattenToShortString());
		else if (intent.getPackage() != null) text.append(" package ").append(intent.getPackage());
		if (intent.getType() != null) text.append(" type ").append(intent.getType());
		if (intent.getData() != null) text.append(" ").append(intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				text.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
			}
		}
		return text.toString();
	}

	private void show(String step) {
		// Only the latest toast is checked, so two toasts within one settle show only the last,
		// and the same text toasted twice in a row prints once.
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
		lastToast = toast;
		if (stack.isEmpty()) {
			System.out.println("== after " + step + ": the app has closed");
			return;
		}
		System.out.println("== after " + step + ": " + top().getClass().getSimpleName()
				+ (top().getTitle() != null ? " \"" + top().getTitle() + "\"" : ""));
		List<View> windows = windows();
		print(windows.get(0), "  ");
		for (View window : windows.subList(1, windows.size())) {
			// Windows of sub-window type or higher are labelled popup; application-type windows,
			// such as dialogs, are labelled dialog.
			boolean popup = ((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW;
			System.out.println(popup ? "  popup:" : "  dialog:");
			print(window, "    ");
		}
	}

	private void print(View view, String indent) {
		// Invisible views, and views wholly clipped or scrolled away, are skipped together with
		// their whole subtree.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Ids of 0 or below, such as NO_ID, print no bracket.
			System.out.println(indent + (view.getId() > 0 ? "[" + name(view.getId()) + "] " : "") + ((TextView) view).getText());
		}
		if (view instanceof TextView && ((TextView) view).getError() != null) {
			System.out.println(indent + "[" + name(view.getId()) + "] error: " + ((TextView) view).getError());
		}
		// Only RecyclerViews whose id has the app's 0x7f package byte report their item count.
		if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null && view.getId() >>> 24 == 0x7f) {
			System.out.println(indent + "[" + name(view.getId()) + "] a list of " + ((RecyclerView) view).getAdapter().getItemCount());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private String name(int id) {
		// Ids without a package byte have no entry name and are printed as numbers. A lookup that
		// throws, such as a NotFoundException, also falls back to the number.
		if (id >>> 24 == 0) return String.valueOf(id);
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return String.valueOf(id);
		}
	}

	/**
	 * The view with this id name, or the first text equal to it, in the topmost window (a dialog or popup covers the
	 * screen below it); one on the screen first, else one laid out below the fold, which is then scrolled onto the screen.
	 */
	private View find(String key) {
		List<View> windows = windows();
		View window = windows.get(windows.size() - 1);
		// A first pass takes only views at least partly on screen. A second pass accepts any
		// visible-flagged view, such as a row laid out below a scroll view's fold, asks its
		// parents to scroll it into view and runs the looper so the scroll happens. A view still
		// not on screen gives null.
		View found = find(window, key, true);
		if (found == null && (found = find(window, key, false)) != null) {
			found.requestRectangleOnScreen(new Rect(0, 0, found.getWidth(), found.getHeight()), true);
			shadowOf(getMainLooper()).idle();
		}
		return found != null && found.getGlobalVisibleRect(new Rect()) ? found : null;
	}

	/**
	 * Searches depth-first in child order, so the match that comes first in layout order wins, and
	 * an id match is checked before a text match on the same view. In on-screen mode, an
	 * off-screen group is pruned together with its children.
	 */
	private View find(View view, String key, boolean onScreen) {
		if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) return null;
		if (view.getId() > 0 && key.equals(name(view.getId()))) return view;
		if (view instanceof TextView && key.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), key, onScreen);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Each value is a type letter, a colon and the raw text, as save writes them; for example, i:3
	 * becomes the int 3. Any other letter, s included, puts a string, and a value shorter than two
	 * characters throws.
	 */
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
			// Strings, and any type not listed, are stored with the letter s and their toString
			// text.
			char type = value instanceof Boolean ? 'b' : value instanceof Integer ? 'i' : value instanceof Long ? 'l' : value instanceof Float ? 'f' : 's';
			properties.setProperty(entry.getKey(), type + ":" + value);
		}
		// getAbsoluteFile gives a bare file name a parent folder that can be created.
		state.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(state)) {
			properties.store(out, "the app's preferences, kept between starts");
		}
	}
}
