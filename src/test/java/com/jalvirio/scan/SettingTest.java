/*
 * Tests the Setting preference screen, whose row 0 picks the internet Wi-Fi and row 1 the scanner
 * Wi-Fi. Setup puts Home and Scanner in range with their passwords, starts the scanner server, and
 * sets chap and version to -1. choose() fills and confirms a row's dialog, and phoneAnswers()
 * makes the phone associate so the resulting broadcasts reach the activity. The tests check what
 * reaches the "config" preferences only after association: saving the internet network, the
 * scanner handshake with and without an answer, a wrong password, an inactive supplicant, and the
 * reset, back and done buttons.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
	private Setting setting;

	@Before
	public void phone() throws Exception {
		Phone.boot();
		// Each entry is a network name and its password, separated by a colon.
		Phone.inRange("Home:homepw", "Scanner:scanpw");
		Scanner.up(true);
		// Starting from -1 lets the handshake test see 0 and 12 arrive, and the failing one see
		// version stay -1.
		Util.setChapAndVersion(-1, -1);
		setting = Robolectric.buildActivity(Setting.class).setup().get();
	}

	/** Taps the row's preference, picks the network, types the password, taps OK. */
	private void choose(int row, int network, String password) {
		ListView list = setting.getListView();
		// Clicks with the row's own view, position and id, as a tap would.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.sp_ssid)).setSelection(network);
		// The spinner's selection callback is posted, so the looper runs it before the password is
		// typed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK button posted before the caller checks the preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone answers the network the app enabled; the app gets the broadcasts. */
	private void phoneAnswers() {
		Phone.associate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title(int row) {
		// A row's title shows the saved SSID; after reset it is empty.
		return setting.getPreferenceScreen().getPreference(row).getTitle().toString();
	}

	@Test
	public void theInternetNetworkIsSavedOnceTheSupplicantCompletes() {
		choose(0, 0, "homepw");
		// Confirming the dialog alone saves nothing; the save waits for the supplicant.
		assertNull(config.getString("loc_ssid", null));

		phoneAnswers();
		assertEquals("Home", config.getString("loc_ssid", null));
		assertEquals("homepw", config.getString("loc_pwd", null));
		assertEquals("Home", title(0));
	}

	@Test
	public void theScannerNetworkIsSavedWhenTheScannerAnswersTheHandshake() throws Exception {
		choose(1, 1, "scanpw");
		// The app waits for the scanner's network off the main thread.
		long start = System.currentTimeMillis();
		phoneAnswers();
		// Association must return within 2 seconds, showing the scanner wait does not block the
		// main thread. The result is then polled for up to 10000 ms.
		assertTrue(System.currentTimeMillis() - start < 2000);
		DashboardTest.until(() -> config.getString("rem_ssid", null) != null, 10000);

		assertEquals("Scanner", config.getString("rem_ssid", null));
		assertEquals("Scanner", title(1));
		// Chap 0 and version 12 come from the scanner server's handshake answer.
		assertEquals(0, Util.getChap());
		assertEquals(12, Util.getVersion());
		boolean broadcast = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			broadcast |= "com.jalvirio.chapmonitor".equals(sent.getAction());
		assertTrue(broadcast);
	}

	@Test
	public void theScannerNetworkIsNotSavedWhenTheScannerDoesNotAnswer() throws Exception {
		// With no server, the handshake after association gets no answer.
		Scanner.up(false);
		choose(1, 1, "scanpw");
		phoneAnswers();
		DashboardTest.until(() -> "Not support this model !".equals(ShadowToast.getTextOfLatestToast()), 10000);

		assertNull(config.getString("rem_ssid", null));
		assertEquals("Not support this model !", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, Util.getVersion());
	}

	@Test
	public void aWrongPasswordShowsItsMessageAndSavesNothing() {
		choose(0, 0, "wrong");
		phoneAnswers();

		assertEquals("Wrong password, please re-enter！", ShadowToast.getTextOfLatestToast());
		assertNull(config.getString("loc_ssid", null));
		// The password dialog is dismissed even though nothing was saved.
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void anInactiveSupplicantGetsThePasswordAgain() {
		choose(0, 0, "homepw");
		// An INACTIVE supplicant state for Home makes the app add the network again.
		Phone.setWifi("Home", SupplicantState.INACTIVE, false);
		shadowOf(Looper.getMainLooper()).idle();

		WifiConfiguration again = null;
		// The network added again is the configured one with priority 1. WifiConfiguration keeps
		// SSID and key in double quotes.
		for (WifiConfiguration c : Phone.wifiManager().getConfiguredNetworks())
			if (c.priority == 1)
				again = c;
		assertEquals("\"Home\"", again.SSID);
		assertEquals("\"homepw\"", again.preSharedKey);
	}

	@Test
	public void resetEmptiesTheSettingsAndDoneOpensDashboard() {
		config.edit().putString("loc_ssid", "Home").putString("rem_ssid", "Scanner").commit();
		setting.findViewById(R.id.bn_reset).performClick();
		assertTrue(config.getAll().isEmpty());
		assertEquals("", title(0));
		assertEquals("", title(1));

		// The first back press only warns and does not exit.
		setting.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals("Press again to exit the program !", ShadowToast.getTextOfLatestToast());

		setting.findViewById(R.id.bn_done).performClick();
		// Done starts Dashboard and finishes the settings screen.
		assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}
}
