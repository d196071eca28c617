package com.cylemex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest 
{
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
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		return (Bluetooth) Robolectric.buildActivity(type, launcher).setup().get();
	}

	@Test
	public void startOpensMenuWithNoModulePaired() throws Exception 
	{
		Bluetooth activity = launch();
		activity.openBTThread.join(2000);
		assertEquals(Menu_page.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
