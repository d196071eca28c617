/*
 * Tests the Speedometer dashboard, which reads telemetry from the "Preferences" shared preferences
 * and redraws on ticks of the main looper. start opens it through the menu button's intent, so
 * raceType is set as in real use. set writes one value and idles the looper long enough for a
 * tick, while degrees and drawable read the gauge rotation and image resource back from views. The
 * tests cover gauge angles and clamping, which error is shown, per-second CSV recording, recording
 * failure and the Back button.
 */
package com.cylemex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest 
{
	/** Opens the dashboard from the menu button, as a user does. */
	static ActivityController<Speedometer> start(int button) 
	{
		Menu_page menu = Robolectric.buildActivity(Menu_page.class).setup().get();
		menu.findViewById(button).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(Speedometer.class, intent).setup();
	}

	static Speedometer open(int button) 
	{
		return start(button).get();
	}

	static void set(Speedometer dashboard, String key, String value) 
	{
		// commit writes before returning, and idling 20 ms lets at least one update tick run.
		dashboard.pref.edit().putString(key, value).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	static float degrees(ImageView bar) 
	{
		float[] m = new float[9];
		bar.getImageMatrix().getValues(m);
		// A rotation matrix holds cos θ in MSCALE_X and sin θ in MSKEW_Y, so atan2 gives θ; for
		// 40° these are about 0.766 and 0.643, giving 40 after rounding.
		return Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
	}

	static int drawable(ImageView view) 
	{
		// The resource id the view's drawable was created from, so tests can compare it with
		// R.drawable values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dashboardShowsSpeedAndTurnsBars() 
	{
		Speedometer dashboard = open(R.id.Button_default);
		set(dashboard, "MOTOR speed", "40");
		set(dashboard, "BMS state of charge", "80");
		assertEquals("40", dashboard.speed.getText().toString());
		assertEquals(View.INVISIBLE, dashboard.back.getVisibility());
		// Speed 40 turns the speed bar 40°, charge 80 turns the battery bar −80°, and the backing
		// stays hidden while moving.
		assertEquals(40, degrees(dashboard.speedbar), 0);
		assertEquals(-80, degrees(dashboard.battbar), 0);

		set(dashboard, "MOTOR speed", "130");
		// 130 is clamped to a 100° turn.
		assertEquals(100, degrees(dashboard.speedbar), 0);
		set(dashboard, "MOTOR speed", "42.5");
		assertEquals("42.5", dashboard.speed.getText().toString());
		set(dashboard, "MOTOR speed", "0");
		// The backing shows again once speed is 0.
		assertEquals(View.VISIBLE, dashboard.back.getVisibility());
	}

	@Test
	public void errorReplacesSpeedAndStays() 
	{
		Speedometer dashboard = open(R.id.Button_default);
		// The errors are written without idling, so the first update already sees them; the BMS
		// error wins over the motor error.
		dashboard.pref.edit().putString("MOTOR error", "M1").putString("BMS error", "B2").commit();
		set(dashboard, "MOTOR speed", "40");
		assertEquals("B2", dashboard.speed.getText().toString());
		assertEquals(R.drawable.speedometer_backing_auqua, drawable(dashboard.back));
		assertEquals(R.drawable.speedometer_face_auqua, drawable(dashboard.face));
		set(dashboard, "BMS error", "0");
		set(dashboard, "MOTOR error", "0");
		// Clearing both errors to "0" leaves "B2" on screen: an error stays once shown.
		assertEquals("B2", dashboard.speed.getText().toString());

		dashboard = open(R.id.Button_default);
		dashboard.pref.edit().putString("MOTOR error", "M1").putString("BMS error", "B2").putString("MBED error", "E3").commit();
		set(dashboard, "MOTOR speed", "40");
		// The MBED error wins over both others.
		assertEquals("E3", dashboard.speed.getText().toString());
	}

	@Test
	public void raceRecordsCsvOnceASecond() throws Exception 
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "Data Readings");
		Speedometer dashboard = open(R.id.Button_accel);
		set(dashboard, "MOTOR speed", "40");
		// Real sleeps run alongside looper idling, because rows follow the wall-clock second and
		// the file is named from startTime.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) 
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		BluetoothTest.click(dashboard, "Back");

		// The same pattern the app uses for the file name, applied to the dashboard's own
		// startTime.
		String name = new SimpleDateFormat("yyyy MMM dd HH.mm.ss", Locale.US).format(dashboard.startTime) + ".csv";
		List<String> lines = Files.readAllLines(new File(dir, name).toPath());
		assertEquals("Time," + String.join(",", BluetoothTest.KEYS), lines.get(0));
		// About 150 ticks in 1.5 s, but a row only when the second changes
		assertTrue(lines.size() > 1 && lines.size() < 5);
		String[] last = lines.get(lines.size() - 1).split(",");
		// 24 columns are Time plus the 23 keys, with MOTOR speed first after Time.
		assertEquals(24, last.length);
		assertEquals("40", last[1]);

		for (File f : dir.listFiles())
			f.delete();
		// The default race records nothing, so the directory stays empty after 2 s.
		open(R.id.Button_default);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void recordingFailureShowsFiveAndBackStillLeaves() throws Exception 
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "Data Readings");
		dir.getParentFile().mkdirs();
		// A plain file named "Data Readings" stops the directory from being created, and the
		// dashboard shows "5" in the speed field.
		dir.createNewFile();
		Speedometer dashboard = open(R.id.Button_endure);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		assertEquals("5", dashboard.speed.getText().toString());
		BluetoothTest.click(dashboard, "Back");
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void backSendsRecordingOrReturnsToMenu() 
	{
		ActivityController<Speedometer> sending = start(R.id.Button_skid);
		Speedometer dashboard = sending.get();
		BluetoothTest.click(dashboard, "Back");
		// In a skid pad race, Back shares the CSV through a chooser that wraps an ACTION_SEND
		// intent.
		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/csv", send.getType());
		assertEquals("52496m", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("race type: skid pad"));
		// The attached stream points at the dashboard's own recording file.
		assertEquals(dashboard.file.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(dashboard.isFinishing());
		sending.destroy();
		set(dashboard, "MOTOR speed", "42");
		// After destroy, a new speed no longer reaches the view, which shows "00".
		assertEquals("00", dashboard.speed.getText().toString());

		dashboard = open(R.id.Button_default);
		BluetoothTest.click(dashboard, "Back");
		assertEquals(Menu_page.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// In the default race, Back starts Menu_page without finishing the dashboard.
		assertFalse(dashboard.isFinishing());
	}
}
