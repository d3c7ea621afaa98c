/**
 * STAND-IN host for the start command: starts the launcher activity from the manifest, runs
 * the looper and timers in step with real time (the clock moving on while the app's tasks run),
 * follows each activity the app starts as Android would (stack, results, CLEAR_TOP), starts its
 * services, fires its alarms, reports the app in front to the activity manager, and for each
 * screen prints its visible text and writes a PNG under target/screens; the app's System.exit
 * ends the run.
 * Settings (system properties):
 *   phone.wifi      the network the phone is on (none: not joined)
 *   phone.networks  the networks in range, "SSID:password" comma separated (default: phone.wifi);
 *                   the phone joins one the app enables with the right password
 *   app.config      saved settings, e.g. loc_ssid=Home,loc_pwd=pw,rem_ssid=Scanner,rem_pwd=pw
 *   app.tap         what to do on the screen in front, one after another, as a finger or key
 *                   would (a dialog takes them alone): a view id taps it, "long:id" presses
 *                   long, "id=text" types into a field, "id=N" picks item N of a spinner,
 *                   "item:N" taps row N of the list in front, "id:N" item N of that list or
 *                   grid, "id@N" the view in row N of the list in front, "enter:id" presses
 *                   Enter in a field, "touch:id", "double:id", "swipe:id" (right to left) and
 *                   "pinch:id" (two fingers apart) touch the view, "dialog:positive" or
 *                   "dialog:negative" answers the dialog, "back" presses the Back key
 *   app.seconds     how long to let the app run after each step (default 5)
 *   scanner         "off" leaves the scanner stand-in down; else it answers while the phone is
 *                   on its Wi-Fi network
 *   scanner.ssid    the scanner's Wi-Fi network (default Scanner)
 *   scanner.page    a picture the scanner is fed: it streams it when the app scans
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private int screens = 0;
	private int toasts = 0;
	private Dialog lastDialog;
	private ScannerServer scanner;
	private boolean scannerUp = false;
	private final File out = new File(System.getProperty("build.dir", "target"), "screens");

	@Test
	public void start() throws Exception {
		Phone.boot();
		String wifi = System.getProperty("phone.wifi", "");
		String networks = System.getProperty("phone.networks", wifi);
		Phone.inRange(networks.isEmpty() ? new String[0] : networks.split(","));
		if (!wifi.isEmpty())
			Phone.joinWifi(wifi);
		SharedPreferences.Editor config = app.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		for (String pair : System.getProperty("app.config", "").split(",")) {
			if (pair.contains("="))
				config.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		config.commit();
		if (!"off".equals(System.getProperty("scanner"))) {
			scanner = ScannerServer.forApp(app);
			if (System.getProperty("scanner.page") != null)
				scanner.scan(new File(System.getProperty("scanner.page")));
			reach();
		}
		out.mkdirs();
		for (File old : out.listFiles())
			old.delete();
		// The app ends its process with System.exit: that ends the run here, not the test's JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new AppExit(status);
			}
		});
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("### launcher: " + launch.getComponent().getClassName());
			open(launch, -1);
			run();
			for (String tap : System.getProperty("app.tap", "").split(",")) {
				if (!tap.isEmpty()) {
					tap(tap.trim());
					run();
				}
			}
			home();
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (cause.getCause() != null && !(cause instanceof AppExit))
				cause = cause.getCause();
			if (cause instanceof AppExit)
				System.out.println("### the app exited: " + cause.getMessage());
			else {
				System.out.println("### the app stopped: " + e);
				e.printStackTrace(System.out);
			}
		} finally {
			System.setSecurityManager(null);
			if (scannerUp)
				scanner.stop();
		}
	}

	/** The app's System.exit, stopped before it ends the JVM. */
	private static class AppExit extends SecurityException {
		AppExit(int status) {
			super("System.exit(" + status + ")");
		}
	}

	/** The scanner answers only while the phone is on its Wi-Fi network (scanner.ssid). */
	private void reach() throws Exception {
		android.net.wifi.WifiInfo info = Phone.wifiManager().getConnectionInfo();
		boolean on = scanner != null && info != null
				&& info.getSupplicantState() == android.net.wifi.SupplicantState.COMPLETED
				&& ("\"" + System.getProperty("scanner.ssid", "Scanner") + "\"").equals(info.getSSID());
		if (on == scannerUp)
			return;
		if (on)
			scanner.start();
		else
			scanner.stop();
		scannerUp = on;
		System.out.println("### the scanner is " + (on ? "in reach" : "out of reach"));
	}

	private void tap(String name) {
		Activity top = top();
		System.out.println("### tap " + name + " on " + (top == null ? "nothing" : top.getClass().getSimpleName()));
		if (top == null)
			return;
		if (name.equals("back")) {
			// A phone's Back key goes to the window in front: a dialog, a focusable popup, else the activity.
			PopupWindow popup = popup(top);
			View window = top.getWindow().getDecorView();
			if (lastDialog != null && lastDialog.isShowing())
				window = lastDialog.getWindow().getDecorView();
			else if (popup != null && popup.isFocusable())
				window = popup.getContentView().getRootView();
			key(window, KeyEvent.KEYCODE_BACK);
			return;
		}
		if (name.startsWith("dialog:")) {
			if (lastDialog instanceof AlertDialog)
				((AlertDialog) lastDialog).getButton(name.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
			return;
		}
		String value = null;
		int eq = name.indexOf('=');
		if (eq > 0) {
			value = name.substring(eq + 1);
			name = name.substring(0, eq);
		}
		String how = "";
		int colon = name.indexOf(':');
		if (colon > 0) {
			how = name.substring(0, colon);
			name = name.substring(colon + 1);
		}
		List<View> windows = windows(top);
		if (how.equals("item")) {
			// Row N of the list in front.
			tapItem(list(windows), Integer.parseInt(name));
			return;
		}
		if (name.matches("\\d+")) {
			// Item N of the list or grid with that id: menuGridChange:2.
			View grid = shown(windows, how);
			if (grid instanceof AbsListView)
				tapItem((AbsListView) grid, Integer.parseInt(name));
			else
				System.out.println("    no list " + how + " on this screen");
			return;
		}
		View view;
		int at = name.indexOf('@');
		if (at > 0) {
			// A view in a row of the list in front: imbn_menu@3.
			AbsListView list = list(windows);
			View row = list == null ? null : row(list, Integer.parseInt(name.substring(at + 1)));
			name = name.substring(0, at);
			view = row == null ? null : shown(Arrays.asList(row), name);
		} else
			view = shown(windows, name);
		if (view == null)
			System.out.println("    no view " + name + " on this screen");
		else if (how.equals("long"))
			view.performLongClick();
		else if (how.equals("enter")) {
			view.requestFocus();
			key(view.getRootView(), KeyEvent.KEYCODE_ENTER);
		} else if (how.equals("touch") || how.equals("double") || how.equals("swipe") || how.equals("pinch"))
			gesture(how, view);
		else if (!how.isEmpty())
			System.out.println("    no such action: " + how);
		else if (value != null && view instanceof AdapterView)
			((AdapterView<?>) view).setSelection(Integer.parseInt(value));
		else if (value != null)
			((TextView) view).setText(value);
		else
			view.performClick();
	}

	/** The windows a finger reaches, the top one first: a dialog alone, else the popup and the activity. */
	private List<View> windows(Activity top) {
		if (lastDialog != null && lastDialog.isShowing())
			return Arrays.asList(lastDialog.getWindow().getDecorView());
		List<View> windows = new ArrayList<View>();
		PopupWindow popup = popup(top);
		if (popup != null)
			windows.add(popup.getContentView());
		windows.add(top.getWindow().getDecorView());
		return windows;
	}

	/** The popup showing over the activity in front (one over an activity behind is hidden with it). */
	private PopupWindow popup(Activity top) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup == null || !popup.isShowing())
			return null;
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView()
				.getLayoutParams();
		return params.token == top.getWindow().getDecorView().getApplicationWindowToken() ? popup : null;
	}

	/** The first view on screen with that id (a row's hidden copies are not on screen). */
	private View shown(List<View> windows, String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		for (View window : windows) {
			View view = find(window, id, null);
			if (view != null)
				return view;
		}
		return null;
	}

	/** The list in front: the first list or grid on screen in the top window that has one. */
	private AbsListView list(List<View> windows) {
		for (View window : windows) {
			View view = find(window, 0, AbsListView.class);
			if (view != null)
				return (AbsListView) view;
		}
		return null;
	}

	private static View find(View view, int id, Class<?> type) {
		if (!view.isShown() && view.getParent() != null)
			return null;
		if (type == null ? view.getId() == id : type.isInstance(view))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), id, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Row n of a list as it shows on screen, scrolled to if need be. */
	private View row(AbsListView list, int n) {
		if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
			list.setSelection(n);
			step(100);
		}
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		return row != null ? row : list.getAdapter().getView(n, null, list);
	}

	/** Taps item n, as a finger on a row or a grid's cell would: a row the adapter turns off takes no tap. */
	private void tapItem(AbsListView list, int n) {
		if (list == null)
			System.out.println("    no list on this screen");
		else if (n >= list.getCount())
			System.out.println("    the list has " + list.getCount() + " rows");
		else if (!list.getAdapter().isEnabled(n))
			System.out.println("    row " + n + " takes no tap");
		else
			list.performItemClick(row(list, n), n, list.getItemIdAtPosition(n));
	}

	/** A key pressed and released, sent to a window as the phone sends it. */
	private void key(View window, int code) {
		long t = SystemClock.uptimeMillis();
		window.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
		step(50);
		window.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
	}

	/**
	 * A finger on the view, sent to its window: a tap (touch), two taps (double), a stroke
	 * right to left (swipe), two fingers moving apart (pinch).
	 */
	private void gesture(String how, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f, w = view.getWidth();
		View window = view.getRootView();
		long down = SystemClock.uptimeMillis();
		if (how.equals("swipe")) {
			finger(window, down, MotionEvent.ACTION_DOWN, x + w * 0.3f, y);
			for (int i = 1; i <= 8; i++)
				finger(window, down, MotionEvent.ACTION_MOVE, x + w * 0.3f - i * w * 0.075f, y);
			finger(window, down, MotionEvent.ACTION_UP, x - w * 0.3f, y);
		} else if (how.equals("pinch")) {
			finger(window, down, MotionEvent.ACTION_DOWN, x - 40, y);
			finger(window, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 40, y, x + 40, y);
			for (int i = 1; i <= 8; i++)
				finger(window, down, MotionEvent.ACTION_MOVE, x - 40 - i * 10, y, x + 40 + i * 10, y);
			finger(window, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 120, y, x + 120, y);
			finger(window, down, MotionEvent.ACTION_UP, x - 120, y);
		} else {
			finger(window, down, MotionEvent.ACTION_DOWN, x, y);
			finger(window, down, MotionEvent.ACTION_UP, x, y);
			if (how.equals("double")) {
				step(100);
				down = SystemClock.uptimeMillis();
				finger(window, down, MotionEvent.ACTION_DOWN, x, y);
				finger(window, down, MotionEvent.ACTION_UP, x, y);
			}
		}
	}

	/** One touch event with the fingers at the points given (x, y pairs), 16 ms after the last. */
	private void finger(View window, long down, int action, float... points) {
		step(16);
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[points.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[2 * i];
			coords[i].y = points[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.length, fingers, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		window.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Runs the main thread for ms of its clock. As on a phone, the clock moves on while the app's
	 * tasks run (a millisecond each), so a task that posts itself again (the gallery's fling)
	 * runs to its end and never holds the run.
	 */
	private static void step(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		for (long next = looper.getNextScheduledTaskTime().toMillis(); next <= end && (next > 0 || !looper.isIdle());
				next = looper.getNextScheduledTaskTime().toMillis()) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		}
		if (SystemClock.uptimeMillis() < end)
			ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
	}

	/** Lets the app run for app.seconds, following what it starts. */
	private void run() throws Exception {
		long end = System.currentTimeMillis() + Long.getLong("app.seconds", 5) * 1000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			step(50);
			Phone.associate();
			reach();
			alarms();
			follow();
		}
		System.out.println("### settled:");
		print();
	}

	/** Starts what the app asked for, ends what it finished, shows new dialogs and toasts. */
	private void follow() throws Exception {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls.asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
				System.out.println("### service started: " + cls.getSimpleName());
			} catch (ClassNotFoundException e) {
				System.out.println("### service of another app: " + service);
			}
		}
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			shadowOf(app).getNextStartedActivity();
			open(started.intent, started.requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing())
				finish(i);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			print();
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			System.out.println("### toast: " + toastText(shown.get(toasts)));
	}

	private void open(Intent intent, int requestCode) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			System.out.println("### opens in another app: " + intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i)
						finish(stack.size() - 1);
					break;
				}
			}
		}
		if (!stack.isEmpty() && !top().isFinishing())
			stack.get(stack.size() - 1).pause().stop();
		System.out.println("### opens " + cls.getName());
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.add(requestCode);
		tasks();
		step(0);
		print();
	}

	/** Destroys the activity at i; the one under it gets its result and comes back in front. */
	private void finish(int i) throws Exception {
		ActivityController<? extends Activity> done = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		Activity a = done.get();
		done.pause().stop().destroy();
		System.out.println("### closes " + a.getClass().getName());
		if (i == stack.size() && i > 0) {
			ActivityController<? extends Activity> under = stack.get(i - 1);
			if (requestCode >= 0) {
				ShadowActivity shadow = shadowOf(a);
				shadowOf(under.get()).receiveResult(new Intent(under.get(), a.getClass()),
						shadow.getResultCode(), shadow.getResultIntent());
			}
			under.restart().resume();
			tasks();
			step(0);
			print();
			return;
		}
		tasks();
	}

	/**
	 * Sends each alarm whose time its own clock has reached (RTC types the wall clock, ELAPSED types
	 * the time since boot). A repeating one then waits for its next time after now, as on a phone:
	 * missed times are not made up.
	 */
	private void alarms() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			long now = rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.triggerAtTime > now)
				continue;
			am.cancel(alarm.operation);
			if (alarm.interval > 0)
				am.setRepeating(alarm.type, now + alarm.interval - (now - alarm.triggerAtTime) % alarm.interval,
						alarm.interval, alarm.operation);
			alarm.operation.send();
		}
	}

	/** Home: the phone says so to the apps, then the app leaves the front (what the activity manager then reports). */
	private void home() throws Exception {
		System.out.println("### home: the app leaves the front");
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		step(0);
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
		launcher.topActivity = launcher.baseActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(launcher));
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			step(100);
			alarms();
		}
	}

	private void tasks() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top().getComponentName();
			task.baseActivity = stack.get(0).get().getComponentName();
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void print() {
		Activity top = top();
		if (top == null)
			return;
		View root = top.getWindow().getDecorView();
		String name = top.getClass().getSimpleName();
		if (lastDialog != null && lastDialog.isShowing()) {
			root = lastDialog.getWindow().getDecorView();
			name += "-dialog";
		}
		screens++;
		File png = new File(out, String.format("%02d-%s.png", screens, name));
		System.out.println("=== screen " + screens + ": " + name + " (" + png.getPath() + ")");
		System.out.print(textOf(root));
		PopupWindow popup = popup(top);
		if (popup != null)
			System.out.print("  popup:\n" + textOf(popup.getContentView()));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try {
				FileOutputStream stream = new FileOutputStream(png);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.close();
			} catch (java.io.IOException e) {
				System.out.println("### no screenshot: " + e);
			}
		}
	}

	/** A text toast has no view on this Android: its text is what Robolectric kept. */
	private static String toastText(Toast toast) throws Exception {
		java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		Object shadow = org.robolectric.shadow.api.Shadow.extract(toast);
		return String.valueOf(text.get(shadow));
	}

	/** The text of the shown TextViews (buttons and fields too), a line each. */
	private static String textOf(View view) {
		StringBuilder text = new StringBuilder();
		if (view == null || !view.isShown() && view.getParent() != null)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& (view.getGlobalVisibleRect(new android.graphics.Rect()) || view.getWidth() == 0))
			text.append("    ").append(((TextView) view).getText()).append('\n');
		if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedView() instanceof ImageView) {
			// A gallery's picture in front and its zoom.
			float[] matrix = new float[9];
			((ImageView) ((AdapterView<?>) view).getSelectedView()).getImageMatrix().getValues(matrix);
			text.append(String.format("    [picture %d at scale %.2f]%n", ((AdapterView<?>) view).getSelectedItemPosition(),
					matrix[Matrix.MSCALE_X]));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				text.append(textOf(group.getChildAt(i)));
		}
		return text.toString();
	}
}
