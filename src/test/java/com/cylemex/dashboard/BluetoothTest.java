/*
 * Robolectric tests for the launcher activity, which is cast to Bluetooth: it pairs with a module,
 * checks a password, opens the menu and stores telemetry. The helpers build on one another.
 * pairModule registers one bonded device, launch starts whatever activity the package's launch
 * intent names, and click presses a view by its text. logIn chains these with assertOpensMenu,
 * which waits for openBTThread to end and expects Menu_page to be started next. Background threads
 * are awaited by polling with waitFor, and tests that leave workerThread reading interrupt it at
 * the end.
 */
package com.cylemex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest 
{
	/**
	 * The 23 preference keys, in the column order of a telemetry record; SpeedometerTest expects
	 * the same order as the CSV header after "Time".
	 */
	static final String[] KEYS = { "MOTOR speed", "MOTOR current", "MOTOR voltage", "MOTOR temperature",
			"MOTOR motor temperature", "MOTOR drive enabled", "MOTOR error", "MOTOR brake active",
			"MOTOR accelerator percentage", "BMS current", "BMS total voltage", "BMS max voltage name",
			"BMS cell max voltage", "BMS min voltage name", "BMS cell min voltage", "BMS max temp name",
			"BMS cell max temp", "BMS min temp name", "BMS cell min temp", "BMS state of charge", "BMS error",
			"MBED 12v battery voltage", "MBED error" };

	/**
	 * Runs before every test, so launch finds Bluetooth on unless a test turns it off itself.
	 */
	@Before
	public void bluetoothOn() 
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@SuppressWarnings("unchecked")
	static Bluetooth launch() throws Exception 
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the manifest's launch intent rather than being named; the
		// cast on the next line fails if it is not Bluetooth.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup() drives create, start and resume, so onCreate has already run when launch
		// returns.
		return (Bluetooth) Robolectric.buildActivity(type, launcher).setup().get();
	}

	/**
	 * Makes the fake module the only bonded device and returns it, so tests can compare it with
	 * mmDevice or close its socket.
	 */
	static BluetoothDevice pairModule() 
	{
		BluetoothDevice module = ShadowBluetoothDevice.newInstance("00:06:66:CD:7A:01");
		shadowOf(module).setName("RNBT-CD7A");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(module));
		return module;
	}

	/** Clicks the view that shows the word, as a user does. */
	static void click(Activity activity, String word) 
	{
		ArrayList<View> found = new ArrayList<>();
		// get(0) takes the first match in tree order and throws if no view shows the word.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException 
	{
		// Polls at most 300 times at 10 ms, about 3 s, then asserts once more, so a condition that
		// never holds fails instead of hanging.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	static void assertOpensMenu(Bluetooth activity) throws InterruptedException 
	{
		// The join is bounded; a connect thread still running after 3 s fails the next assertion.
		activity.openBTThread.join(3000);
		assertFalse(activity.openBTThread.isAlive());
		// getNextStartedActivity consumes the started intent and returns null if none was started.
		assertEquals(Menu_page.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	static Bluetooth logIn() throws Exception 
	{
		pairModule();
		Bluetooth activity = launch();
		// The password that leads to the menu once the connect thread finishes.
		activity.password.setText("NoEngine");
		click(activity, "Login");
		assertOpensMenu(activity);
		return activity;
	}

	@Test
	public void startOpensMenuWithNoModulePaired() throws Exception 
	{
		// With no module bonded, the app still ends on the menu.
		assertOpensMenu(launch());
	}

	@Test
	public void loginChecksPasswordThenConnectsAndOpensMenu() throws Exception 
	{
		pairModule();
		Bluetooth activity = launch();
		activity.password.setText("engine");
		click(activity, "Login");
		// With a wrong password the login flag clears, yet the connect thread keeps running and no
		// activity starts.
		waitFor(() -> !activity.login);
		assertTrue(activity.openBTThread.isAlive());
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.password.setText("NoEngine");
		click(activity, "Login");
		assertOpensMenu(activity);
		assertTrue(activity.mmSocket.isConnected());
		// Stops the reader so it does not keep running into later tests.
		activity.workerThread.interrupt();
	}

	@Test
	public void skipFailedConnectAndNoAdapterStillOpenMenu() throws Exception 
	{
		BluetoothDevice module = pairModule();
		Bluetooth skipped = launch();
		click(skipped, "Skip");
		assertOpensMenu(skipped);
		assertNull(skipped.mmSocket);

		// The module's one socket, closed, so that the app's connect fails
		module.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		Bluetooth failed = launch();
		failed.password.setText("noengine");
		click(failed, "Login");
		assertOpensMenu(failed);
		// A null worker thread shows that reading never started after the failed connect.
		assertNull(failed.workerThread);

		// The default adapter now reports no Bluetooth support, and the label text is checked
		// before the menu opens.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Bluetooth none = launch();
		assertEquals("No bluetooth adapter available", none.myLabel.getText().toString());
		assertOpensMenu(none);
	}

	@Test
	public void bluetoothOffAsksAndGoesOnWithTheAnswer() throws Exception 
	{
		BluetoothDevice module = pairModule();
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(false);
		// Turns Bluetooth on after 5 s, so that an app still waiting in onCreate comes back and fails below
		Timer late = new Timer(true);
		late.schedule(new TimerTask() { public void run() { adapter.setEnabled(true); } }, 5000);
		Bluetooth declined = launch();
		// With Bluetooth off, the app asks through startActivityForResult with
		// ACTION_REQUEST_ENABLE; a cancelled answer still leads to the menu.
		Intent ask = shadowOf(declined).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(declined).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertOpensMenu(declined);
		// Cancelled so the timer does not turn the adapter on during the second launch.
		late.cancel();

		Bluetooth accepted = launch();
		ask = shadowOf(accepted).getNextStartedActivityForResult().intent;
		// Bluetooth is enabled before RESULT_OK is delivered, so the app finds the adapter on and
		// picks the bonded module.
		adapter.setEnabled(true);
		shadowOf(accepted).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(module, accepted.mmDevice);
		assertTrue(accepted.openBTThread.isAlive());
		// Skip leaves for the menu while openBTThread is still alive.
		click(accepted, "Skip");
		assertOpensMenu(accepted);
	}

	@Test
	public void telemetryRecordsLandInPreferences() throws Exception 
	{
		Bluetooth activity = logIn();
		StringBuilder record = new StringBuilder();
		// Builds "v0#v1#...#v22", one value per key.
		for (int i = 0; i < KEYS.length; i++)
			record.append(i == 0 ? "" : "#").append("v").append(i);
		// A three-field line comes first, so the check also shows that a short line does not stop
		// the following full record from being stored.
		shadowOf(activity.mmSocket).getInputStreamFeeder().write(("1#2#3\n" + record + "\n").getBytes("US-ASCII"));

		SharedPreferences pref = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// The last key is written last by the background reader, so its presence means the whole
		// record has landed.
		waitFor(() -> pref.contains("MBED error"));
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(KEYS[i], "v" + i, pref.getString(KEYS[i], null));
		activity.workerThread.interrupt();
	}
}
