package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's host: starts the launcher activity from the manifest, runs the looper and
 * timers in step with real time, follows each activity the app starts as Android would (stack,
 * results, CLEAR_TOP), starts its services, fires its alarms, reports the app in front to the
 * activity manager, and for each screen prints its visible text and writes a PNG under
 * target/screens. Settings (system properties):
 *   phone.wifi      the network the phone is on (none: not joined)
 *   phone.networks  the networks in range, "SSID:password" comma separated (default: phone.wifi);
 *                   the phone joins one the app enables with the right password
 *   app.config      saved settings, e.g. loc_ssid=Home,loc_pwd=pw,rem_ssid=Scanner,rem_pwd=pw
 *   app.tap         what to do on the screen in front, one after another: a view id taps it,
 *                   "long:id" presses long, "id=text" types into a field, "id=N" picks item N
 *                   of a spinner, "item:N" taps row N of the list, "dialog:positive" or
 *                   "dialog:negative" answers the dialog, "back" presses Back
 *   app.seconds     how long to let the app run after each step (default 5)
 *   scanner         "off" leaves the scanner stand-in down; else it answers while the phone is
 *                   on its Wi-Fi network
 *   scanner.ssid    the scanner's Wi-Fi network (default Scanner)
 *   scanner.page    a picture the scanner is fed: it streams it when the app scans
 */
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
		ShadowAlarmManager.setAutoSchedule(true);
		if (!"off".equals(System.getProperty("scanner"))) {
			scanner = ScannerServer.forApp(app);
			if (System.getProperty("scanner.page") != null)
				scanner.scan(new File(System.getProperty("scanner.page")));
			reach();
		}
		out.mkdirs();
		for (File old : out.listFiles())
			old.delete();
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
			System.out.println("### the app stopped: " + e);
			e.printStackTrace(System.out);
		} finally {
			if (scannerUp)
				scanner.stop();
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
			top.onBackPressed();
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
		if (name.startsWith("item:")) {
			ListView list = (ListView) top.findViewById(android.R.id.list);
			int row = Integer.parseInt(name.substring(5));
			list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
			return;
		}
		boolean longPress = name.startsWith("long:");
		if (longPress)
			name = name.substring(5);
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		View view = null;
		if (lastDialog != null && lastDialog.isShowing())
			view = lastDialog.findViewById(id);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (view == null && popup != null && popup.isShowing())
			view = popup.getContentView().findViewById(id);
		if (view == null)
			view = top.findViewById(id);
		if (view == null)
			System.out.println("    no view " + name + " on this screen");
		else if (value != null && view instanceof AdapterView)
			((AdapterView<?>) view).setSelection(Integer.parseInt(value));
		else if (value != null)
			((TextView) view).setText(value);
		else if (longPress)
			view.performLongClick();
		else
			view.performClick();
	}

	/** Lets the app run for app.seconds, following what it starts. */
	private void run() throws Exception {
		long end = System.currentTimeMillis() + Long.getLong("app.seconds", 5) * 1000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Phone.associate();
			reach();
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
		shadowOf(Looper.getMainLooper()).idle();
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
			shadowOf(Looper.getMainLooper()).idle();
			print();
			return;
		}
		tasks();
	}

	/** Home: the app leaves the front (what the activity manager then reports). */
	private void home() throws Exception {
		System.out.println("### home: the app leaves the front");
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
		launcher.topActivity = launcher.baseActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(launcher));
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing())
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
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				text.append(textOf(group.getChildAt(i)));
		}
		return text.toString();
	}
}
