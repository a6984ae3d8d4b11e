// Device stand-in: the program's start. Robolectric hosts the app as a phone would (see README).
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in in this JVM, launches the manifest's LAUNCHER activity with the
 * manifest's application, and runs a script of user actions (-Ddevice.script=FILE; none: the first
 * screen). It follows the app: an activity the app starts is created and shown, its result goes back
 * to its caller, a finished one returns to the one below; dialogs, popups, toasts and notifications
 * are shown with the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Device {

	/** One activity on the back stack, with who started it and how. */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Activity caller;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	/** Lets TabHost run its own code: Robolectric's stand-in for it keeps the tab indicators out of the TabWidget. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private final List<Entry> stack = new ArrayList<>();
	private final List<Service> services = new ArrayList<>();
	private final StringBuilder events = new StringBuilder();
	private int toastsSeen;
	/** The last screen the app opened outside itself (another app's), which `crop` answers. */
	private Entry outside;
	public BackendServer server;

	/** The program's start: what `mvn test -Dtest=Device` runs. */
	@Test
	public void run() throws Exception {
		start();
		String script = System.getProperty("device.script");
		List<String> lines = script == null || script.isEmpty() ? List.of("wait", "screen")
				: Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
		for (String line : lines) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				System.out.println("> " + line);
				String out = exec(line);
				if (!out.isEmpty()) {
					System.out.println(out);
				}
			}
		}
	}

	/** Starts the backend stand-in and the app at its launcher activity. */
	public Device start() throws Exception {
		server = BackendServer.start();
		server.reset();
		// a start is a new process, yet the suite's tests share one: the app's mark of a contact's edit (its
		// lists skip reloading for 30 s after one) must not reach from an earlier start into this one
		cn.lannedor.flygift.app.BaseActivity.last_edit_mask = 0;
		// nor the app's one request queue, made for the earlier start's application (its cache folder)
		com.android.volley.RequestQueue queue = ReflectionHelpers.getStaticField(com.lannedor.app.AbstractBaseActivity.class, "mQueue");
		if (queue != null) {
			queue.stop();
			ReflectionHelpers.setStaticField(com.lannedor.app.AbstractBaseActivity.class, "mQueue", null);
		}
		// the phone plays any sound or video: 30 s long, ready 0.1 s after prepare
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 100));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launch, null, -1);
		waitIdle();
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs one script line and answers what it printed. */
	public String exec(String line) throws Exception {
		String[] words = line.split("\\s+", 3);
		String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
		switch (words[0]) {
			case "tap":
				tap(arg, false);
				break;
			case "longtap":
				tap(arg, true);
				break;
			case "type":
				type(words[1], words.length > 2 ? words[2] : "");
				break;
			case "scroll":
				scroll(arg);
				break;
			case "refresh":
				refresh(arg);
				break;
			case "back":
				back();
				break;
			case "up":
				up();
				break;
			case "swipe":
				// a finger swipes row n of a list, or the view itself (the card stack's top card), to the left
				swipe(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
				break;
			case "enter":
				// the keyboard's enter key (search, done, ...) on a text field
				enter(arg);
				break;
			case "wait":
				break;
			case "push":
				// a push message with this JSON content, as the push service hands it to the app
				com.xiaomi.mipush.sdk.PushMessageReceiver.deliver(RuntimeEnvironment.getApplication(), arg);
				break;
			case "gallery":
				// n photos in the phone's gallery (MediaStore)
				events.append(Phone.gallery(Integer.parseInt(words[1]))).append('\n');
				break;
			case "location":
				// the phone's location and its city: location <lat> <lng> <city>
				events.append(Phone.location(Double.parseDouble(words[1]), Double.parseDouble(words[2].split(" ")[0]),
						words[2].substring(words[2].indexOf(' ') + 1))).append('\n');
				break;
			case "tapitem":
				// the row (cell) at a position of a list or grid whose rows have no text: tapitem <list-id> <position>
				AdapterView<?> list = (AdapterView<?>) find(words[1]);
				int position = Integer.parseInt(words[2]);
				list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
				break;
			case "crop":
				// the system crop screen that the app opened crops the picture and answers OK
				Phone.crop(outside.intent);
				shadowOf(outside.caller).receiveResult(outside.intent, Activity.RESULT_OK, new Intent());
				break;
			case "page":
				// swipes a pager to page n and taps that page: page <id> <n>
				page(words[1], Integer.parseInt(words[2]));
				break;
			case "screen":
				waitIdle();
				return screen();
			case "shot":
				waitIdle();
				shot(arg);
				return "(saved " + arg + ")";
			default:
				throw new IllegalArgumentException("Unknown script line: " + line);
		}
		waitIdle();
		return "";
	}

	// ---- following the app

	private void launch(Intent intent, Activity caller, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
				outside = new Entry(null, intent, caller, requestCode);
				events.append("(the app opens outside itself: ").append(intent.getAction()).append(' ')
						.append(intent.getDataString() == null ? "" : intent.getDataString()).append(")\n");
				return;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			Activity below = top();
			if (below != null) {
				stack.get(stack.size() - 1).controller.pause().stop();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(new Entry(controller, intent, caller, requestCode));
			controller.setup();
		} catch (ClassNotFoundException e) {
			events.append("(no such activity: ").append(component.getClassName()).append(")\n");
		}
	}

	/** Starts what the app started, closes what it finished, and hands results back; true if anything changed. */
	private boolean follow() {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		ShadowActivity.IntentForResult next;
		while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			launch(next.intent, top(), next.requestCode);
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			startService(service);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			Activity activity = entry.controller.get();
			if (activity.isFinishing() || activity.isDestroyed()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (!activity.isDestroyed()) {
					if (wasTop) {
						entry.controller.pause().stop();
					}
					entry.controller.destroy();
				}
				if (entry.requestCode >= 0 && stack.stream().anyMatch(e -> e.controller.get() == entry.caller)) {
					ShadowActivity result = shadowOf(activity);
					shadowOf(entry.caller).receiveResult(entry.intent, result.getResultCode(), result.getResultIntent());
				}
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).controller.restart().resume();
				}
				changed = true;
			}
		}
		return changed;
	}

	private void startService(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1).get();
			services.add(service);
		} catch (ClassNotFoundException e) {
			events.append("(no such service: ").append(intent.getComponent()).append(")\n");
		}
	}

	/**
	 * Runs the main looper until the app is idle (20 s at most): nothing due on the main looper within
	 * IDLE_MS of the moment the app was last busy, and no request, download or background task running.
	 */
	public void waitIdle() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Thread main = Thread.currentThread();
		// a task that posts itself at once forever never lets the looper idle: say where, and stop
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				return;
			}
			System.err.println("The app is stuck on its main thread:");
			for (StackTraceElement frame : main.getStackTrace()) {
				System.err.println("\tat " + frame);
			}
			Runtime.getRuntime().halt(1);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			loopUntilIdle(end);
		} finally {
			watchdog.interrupt();
		}
	}

	/**
	 * Posts due this soon after the app was last busy are waited for (below the 3 s of the exit's second back press);
	 * an animation's frames (FRAME_MS apart) go on for a second more, to end what a late post started.
	 */
	private static final long IDLE_MS = 2500;
	private static final long FRAME_MS = 50;

	private void loopUntilIdle(long end) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long base = SystemClock.uptimeMillis();
		while (System.currentTimeMillis() < end) {
			// nothing draws here, so scrolls that move on in draw (a pager after a tab tap) move on here
			for (View root : windows()) {
				computeScrolls(root);
			}
			looper.idle();
			boolean changed = follow();
			noteNotifications();
			if (changed) {
				base = SystemClock.uptimeMillis();
			} else if (busy()) {
				// time passes for the app as it does here, so that animations run while it waits
				Thread.sleep(20);
				looper.idleFor(Duration.ofMillis(20));
				base = SystemClock.uptimeMillis();
			} else if (follow()) {
				// what a thread did just before it ended (finished or started an activity)
				base = SystemClock.uptimeMillis();
			} else {
				// a post due soon (a delayed lookup, an animation's next frame) is run now, not in real time;
				// posts that come back forever (a timer, an endless animation) stop at base + IDLE_MS (+ 1 s)
				long next = nextDue();
				long now = SystemClock.uptimeMillis();
				if (next != 0 && next <= now) {
					continue;  // posted from another thread since: run it
				} else if (next > now && (next <= base + IDLE_MS || next - now <= FRAME_MS && next <= base + IDLE_MS + 1000)) {
					looper.idleFor(Duration.ofMillis(next - SystemClock.uptimeMillis()));
				} else if (SystemClock.uptimeMillis() + 16 > base + IDLE_MS || !scrolling()) {
					return;
				}
			}
		}
	}

	/** When the main looper's next message that can run is due (0: none): behind a sync barrier, only asynchronous ones can. */
	private static long nextDue() {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		synchronized (queue) {
			boolean barrier = false;
			for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
				if (m.getTarget() == null) {
					barrier = true;
				} else if (!barrier || m.isAsynchronous()) {
					return m.getWhen();
				}
			}
		}
		return 0;
	}

	/** A view still scrolling by itself (a Scroller that moves on in computeScroll): one frame later, has it moved? */
	private boolean scrolling() {
		List<Integer> before = new ArrayList<>();
		for (View root : windows()) {
			scrollPositions(root, before);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		List<Integer> after = new ArrayList<>();
		for (View root : windows()) {
			computeScrolls(root);
			scrollPositions(root, after);
		}
		return !before.equals(after);
	}

	private static void scrollPositions(View view, List<Integer> out) {
		out.add(view.getScrollX());
		out.add(view.getScrollY());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				scrollPositions(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** When each app thread was first seen: one that sleeps soon after its start (to post later) is still the app's work. */
	private static final Map<Thread, Long> threadsSeen = new WeakHashMap<>();
	/** Since when a scheduled pool's thread waits for a task it holds (a delayed search): IDLE_MS of it is the app's work. */
	private static final Map<Thread, Long> delaying = new WeakHashMap<>();

	/**
	 * The app is busy while a request is on its way (in a Volley queue or dispatcher, or at the server),
	 * an AsyncTask is queued or runs, a scheduled task is due soon, or a thread runs the app's code (a download,
	 * a picture the image loader fetches for a share);
	 * a thread of the app that waits counts for its first second (it may sleep to post later; a timer's thread
	 * then no longer counts).
	 */
	private boolean busy() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (!server.quietFor(150) || tasks.getTaskCount() != tasks.getCompletedTaskCount()) {
			return true;
		}
		long now = System.currentTimeMillis();
		boolean busy = false;
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			Thread.State state = thread.getState();
			if (thread == Thread.currentThread() || state == Thread.State.TERMINATED) {
				continue;
			}
			if (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher) {
				BlockingQueue<?> queue = ReflectionHelpers.getField(thread, thread instanceof NetworkDispatcher ? "mQueue" : "mCacheQueue");
				busy |= !queue.isEmpty() || state != Thread.State.WAITING;
				continue;
			}
			// a thread just started may not show its code yet: it counts as the app's for its first second
			boolean app = false;
			boolean starting = true;
			boolean delayed = false;
			for (StackTraceElement frame : entry.getValue()) {
				String type = frame.getClassName();
				delayed |= state == Thread.State.TIMED_WAITING && type.endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue");
				app |= type.startsWith("cn.lannedor.") || type.startsWith("com.lannedor.") || type.startsWith("cn.obnenor.")
						|| type.startsWith("com.baidu.") || type.startsWith("com.nostra13.");
				starting &= type.equals("java.lang.Thread");
			}
			if (!delayed) {
				delaying.remove(thread);
			} else {
				Long since = delaying.putIfAbsent(thread, now);
				busy |= now - (since == null ? now : since) < IDLE_MS;
			}
			if (app || starting) {
				Long seen = threadsSeen.putIfAbsent(thread, now);
				busy |= app && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) || now - (seen == null ? now : seen) < 1000;
			}
		}
		return busy;
	}

	// ---- user actions

	/** The windows a user sees, the topmost first: popups, dialogs, then the activity. */
	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		// windows the app adds itself through WindowManager (a floating video player) float over all
		List<View> added = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View view : new ArrayList<>(added)) {
			if (view.getLayoutParams() instanceof WindowManager.LayoutParams && view.isShown()) {
				int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
				if (type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW && type != WindowManager.LayoutParams.TYPE_TOAST) {
					roots.add(view);
				}
			}
		}
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null) {
			roots.add(popup.getContentView().getRootView());
		}
		List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && dialog.getWindow() != null && !roots.contains(dialog.getWindow().getDecorView())) {
				roots.add(dialog.getWindow().getDecorView());
			}
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/**
	 * A view by its id name or, failing that, by its text (whole, then part), in the topmost window holding one;
	 * of several, one on the screen first (not on a pager's page beside the one showing).
	 */
	public View find(String name) {
		Context context = RuntimeEnvironment.getApplication();
		int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
		for (View root : windows()) {
			View view = id != 0 ? enabledById(root, id, true) : null;
			if (view == null && id != 0) {
				view = enabledById(root, id, false);
			}
			if (view == null && id != 0) {
				view = root.findViewById(id);
			}
			// a frame that took over its child's id (a badge around an icon): the child is the one meant
			for (int i = 0; view instanceof ViewGroup && !view.isClickable() && i < ((ViewGroup) view).getChildCount(); i++) {
				View inner = ((ViewGroup) view).getChildAt(i).findViewById(id);
				if (inner != null && inner.isClickable()) {
					view = inner;
				}
			}
			for (int pass = 0; pass < 4 && (view == null || !view.isShown()); pass++) {
				View found = byText(root, name, pass < 2, pass % 2 == 0);
				view = found != null ? found : view;
			}
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/** Of the views with this id (list rows repeat ids), the first a finger can use: shown and enabled (and on the screen). */
	private static View enabledById(View view, int id, boolean onScreen) {
		if (view.getId() == id && view.isShown() && view.isEnabled() && (!onScreen || onScreen(view))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = enabledById(((ViewGroup) view).getChildAt(i), id, onScreen);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean onScreen(View view) {
		return view.getGlobalVisibleRect(new android.graphics.Rect());
	}

	private static View byText(View view, String text, boolean whole, boolean onScreen) {
		if (!view.isShown() || onScreen && !onScreen(view)) {
			return null;
		}
		if (view instanceof TextView) {
			String shown = String.valueOf(((TextView) view).getText()).trim();
			if (whole ? shown.equals(text) : !shown.isEmpty() && shown.contains(text)) {
				return view;
			}
		}
		if (view.getContentDescription() != null && view.getContentDescription().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = byText(group.getChildAt(i), text, whole, onScreen);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void tap(String name, boolean longPress) throws Exception {
		View view = find(name);
		if (view == null) {
			if (tapMenuItem(name) || tapNotification(name)) {
				return;
			}
			throw new IllegalStateException("Nothing to tap called '" + name + "' on this screen:\n" + screen());
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				if (!longPress && (v.isClickable() && v != view || !v.isClickable()) && !clickableBetween(view, v)) {
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
					return;
				}
				if (longPress && list.getOnItemLongClickListener() != null && !clickableBetween(view, v)) {
					list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
					return;
				}
			}
			if (longPress ? v.isLongClickable() : v.isClickable()) {
				if (longPress) {
					v.performLongClick();
				} else {
					v.performClick();
				}
				return;
			}
		}
		StringBuilder chain = new StringBuilder();
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			chain.append(v.getClass().getSimpleName()).append(' ');
		}
		throw new IllegalStateException("'" + name + "' cannot be tapped: " + chain);
	}

	/** True when a clickable view stands between the tapped view and a list row (a button inside the row). */
	private static boolean clickableBetween(View view, View row) {
		for (View v = view; v != row; v = (View) v.getParent()) {
			if (v.isClickable()) {
				return true;
			}
		}
		return false;
	}

	private boolean tapMenuItem(String title) {
		Activity activity = top();
		for (Menu menu : menus()) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Context c = activity;
				String idName = item.getItemId() > 0 ? safeName(c, item.getItemId()) : "";
				if (title.equals(String.valueOf(item.getTitle())) || title.equals(idName)) {
					if (item.getActionView() != null && item.getActionView().isClickable()) {
						item.getActionView().performClick();
					} else if (!menu.performIdentifierAction(item.getItemId(), 0)) {
						activity.onOptionsItemSelected(item);
					}
					return true;
				}
			}
		}
		return false;
	}

	private List<Menu> menus() {
		List<Menu> menus = new ArrayList<>();
		if (top() != null) {
			collectToolbarMenus(top().getWindow().getDecorView(), menus);
			if (shadowOf(top()).getOptionsMenu() != null && findToolbar(top().getWindow().getDecorView(), false) == null) {
				menus.add(shadowOf(top()).getOptionsMenu());
			}
		}
		return menus;
	}

	private static void collectToolbarMenus(View view, List<Menu> menus) {
		if (view.getClass().getName().endsWith(".Toolbar") && view.isShown()) {
			try {
				menus.add((Menu) view.getClass().getMethod("getMenu").invoke(view));
			} catch (ReflectiveOperationException ignored) {
				// not a toolbar after all
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectToolbarMenus(((ViewGroup) view).getChildAt(i), menus);
			}
		}
	}

	private boolean tapNotification(String text) throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
			Notification n = shown.getNotification();
			if (notificationText(n).contains(text) && n.contentIntent != null) {
				n.contentIntent.send();
				// the activity it starts is followed like any other (follow()), once
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	private static String notificationText(Notification n) {
		Bundle extras = n.extras;
		if ((extras == null || extras.getCharSequence(Notification.EXTRA_TITLE) == null) && n.contentView != null) {
			// only a custom view: what it shows, its texts and progress bars
			StringBuilder out = new StringBuilder();
			viewTexts(n.contentView.apply(RuntimeEnvironment.getApplication(), null), out);
			return out.toString().trim();
		}
		return extras == null ? String.valueOf(n.tickerText)
				: extras.getCharSequence(Notification.EXTRA_TITLE) + " " + extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " " + n.tickerText;
	}

	private static void viewTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			out.append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				viewTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Notifications seen since the last screen, by key: one the app cancels before the screen is still told of. */
	private final Map<String, String> notified = new LinkedHashMap<>();

	private void noteNotifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
			notified.put(shown.getKey(), notificationText(shown.getNotification()));
		}
	}

	public void type(String name, String text) {
		View view = find(name);
		if (!(view instanceof EditText)) {
			throw new IllegalStateException("No text field called '" + name + "'");
		}
		((EditText) view).setText(text.replace("{sms}", server.lastSmsCode()));
	}

	/** The keyboard's enter key on a text field: the editor action its imeOptions name (done when none). */
	public void enter(String name) {
		View view = find(name);
		if (!(view instanceof EditText)) {
			throw new IllegalStateException("No text field called '" + name + "'");
		}
		int action = ((EditText) view).getImeOptions() & EditorInfo.IME_MASK_ACTION;
		((EditText) view).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
	}

	/**
	 * A finger swipes to the left across row n of a list (n < 0: across the view itself, e.g. the top card
	 * of a card stack), quickly, through the window as a touch would come.
	 */
	public void swipe(String name, int n) throws Exception {
		View view = find(name);
		if (view == null) {
			throw new IllegalStateException("Nothing to swipe called '" + name + "'");
		}
		View target = view;
		if (n >= 0) {
			if (!(view instanceof AdapterView) || ((AdapterView<?>) view).getChildAt(n - ((AdapterView<?>) view).getFirstVisiblePosition()) == null) {
				throw new IllegalStateException("No row " + n + " shown in '" + name + "'");
			}
			target = ((AdapterView<?>) view).getChildAt(n - ((AdapterView<?>) view).getFirstVisiblePosition());
		}
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() * 0.8f;
		float y = at[1] + target.getHeight() / 2f;
		float distance = target.getWidth() * 0.6f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		int steps = 10;
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float dx = distance * Math.min(i, steps) / steps;
			MotionEvent event = MotionEvent.obtain(down, down + 10L * i, action, x - dx, y, 0);
			root.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Scrolls a list (or scroll view) to its end, as a finger would, so that the list's scroll listener hears it. */
	public void scroll(String name) throws Exception {
		View view = find(name);
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			list.setSelection(list.getCount() - 1);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
			if (listener != null) {
				listener.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
				listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		} else if (view instanceof ScrollView) {
			((ScrollView) view).fullScroll(View.FOCUS_DOWN);
		} else {
			throw new IllegalStateException("Nothing to scroll called '" + name + "'");
		}
	}

	private static void computeScrolls(View view) {
		view.computeScroll();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				computeScrolls(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Swipes a pager to page n and taps the page it then shows (the page whose left edge is at the pager's scroll). */
	public void page(String name, int n) throws Exception {
		View pager = find(name);
		pager.getClass().getMethod("setCurrentItem", int.class, boolean.class).invoke(pager, n, false);
		pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
		pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
		for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
			View page = ((ViewGroup) pager).getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				page.performClick();
				return;
			}
		}
		throw new IllegalStateException("No page " + n + " in '" + name + "'");
	}

	/** Pulls a refreshable view down: calls the refresh listener it holds, whatever its kind. */
	public void refresh(String name) throws Exception {
		View view = find(name);
		for (Class<?> type = view == null ? Object.class : view.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType().getSimpleName().endsWith("RefreshListener") && field.getType().isInterface()) {
					field.setAccessible(true);
					Object listener = field.get(view);
					if (listener != null) {
						Method method = field.getType().getMethods()[0];
						if (view.getClass().getName().endsWith("SwipeRefreshLayout")) {
							view.getClass().getMethod("setRefreshing", boolean.class).invoke(view, true);
						}
						method.invoke(listener, method.getParameterCount() == 0 ? new Object[0] : new Object[] {view});
						return;
					}
				}
			}
		}
		throw new IllegalStateException("Nothing to refresh called '" + name + "'");
	}

	public void back() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.onBackPressed();
				return;
			}
		}
		if (top() != null) {
			top().onBackPressed();
		}
	}

	/** The toolbar's navigation (up) button. */
	public void up() throws Exception {
		View toolbar = findToolbar(top().getWindow().getDecorView(), true);
		View nav = toolbar == null ? null : ReflectionHelpers.getField(toolbar, "mNavButtonView");
		if (nav != null && nav.isShown()) {
			nav.performClick();
		} else {
			throw new IllegalStateException("No up button on this screen");
		}
	}

	private static View findToolbar(View view, boolean shown) {
		if (view.getClass().getName().endsWith(".Toolbar") && (view.isShown() || !shown)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findToolbar(((ViewGroup) view).getChildAt(i), shown);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---- what the user sees

	/** The screen as text: activity, windows from the top down, toasts and notifications since the last screen. */
	public String screen() {
		StringBuilder out = new StringBuilder(events);
		events.setLength(0);
		if (top() == null) {
			return out.append("(the app is closed)").toString();
		}
		out.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
		for (View root : windows()) {
			if (root != top().getWindow().getDecorView()) {
				out.append("-- window --\n");
			}
			describe(root, 0, out);
		}
		for (Menu menu : menus()) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					out.append("[menu] ").append(menu.getItem(i).getTitle()).append('\n');
				}
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (int i = toastsSeen; i < toasts.size(); i++) {
			out.append("[toast] ").append(i == toasts.size() - 1 ? ShadowToast.getTextOfLatestToast() : "(toast)").append('\n');
		}
		toastsSeen = toasts.size();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
			out.append("[notification] ").append(notificationText(shown.getNotification())).append('\n');
			notified.remove(shown.getKey());
		}
		for (String text : notified.values()) {
			out.append("[notification, gone] ").append(text).append('\n');
		}
		notified.clear();
		return out.toString();
	}

	private void describe(View view, int depth, StringBuilder out) {
		// a WebView here has no content to size it by: it counts as shown
		if (!view.isShown() || !(view instanceof WebView) && !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		String id = view.getId() > 0 ? safeName(view.getContext(), view.getId()) : "";
		String line = null;
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			line = "[edit " + id + "] " + (edit.getText().length() > 0 ? edit.getText() : "(" + edit.getHint() + ")");
		} else if (view instanceof CompoundButton) {
			line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText() + " " + id;
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = (view.isClickable() ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText().toString())
					+ (id.isEmpty() ? "" : "  #" + id);
		} else if (view instanceof ImageView && !id.isEmpty()) {
			line = "[image #" + id + "]";
		} else if (view instanceof AdapterView) {
			line = "[list #" + id + ": " + ((AdapterView<?>) view).getCount() + " rows]";
		} else if (view instanceof VideoView) {
			line = "[video #" + id + "] " + shadowOf((VideoView) view).getVideoURIString()
					+ (((VideoView) view).isPlaying() ? " (playing)" : "");
		} else if (view instanceof WebView) {
			// what it was given to show: the HTML, or the URL
			ShadowWebView web = shadowOf((WebView) view);
			line = "[web #" + id + "] " + (web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
					: web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl());
		}
		if (line != null) {
			out.append("  ".repeat(depth)).append(line.replace('\n', ' ')).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), line != null ? depth + 1 : depth, out);
			}
		}
	}

	private static String safeName(Context context, int id) {
		try {
			return context.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Saves the screen, the activity with its dialogs and popups drawn over it, as a PNG. */
	public void shot(String file) throws Exception {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		List<View> roots = windows();
		for (int i = roots.size() - 2; i >= 0; i--) {
			View window = roots.get(i);
			canvas.drawColor(0x66000000);
			canvas.save();
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
