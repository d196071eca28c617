/*
 * Tests Menu_page: each of the four race buttons starts Speedometer with its raceType extra, Back
 * is ignored and Quit finishes.
 */
package com.cylemex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPageTest 
{
	@Test
	public void eachButtonOpensDashboardForItsRace() 
	{
		Menu_page menu = Robolectric.buildActivity(Menu_page.class).setup().get();
		// Parallel arrays: clicking buttons[i] must send races[i].
		int[] buttons = { R.id.Button_accel, R.id.Button_endure, R.id.Button_skid, R.id.Button_default };
		String[] races = { "accel", "endurance", "skid pad", "default" };
		for (int i = 0; i < buttons.length; i++) 
		{
			menu.findViewById(buttons[i]).performClick();
			// Consuming the intent on each pass means every check sees only the intent from its
			// own click.
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(Speedometer.class.getName(), started.getComponent().getClassName());
			assertEquals(races[i], started.getStringExtra("raceType"));
		}
	}

	@Test
	public void quitFinishesAndBackIsIgnored() 
	{
		Menu_page menu = Robolectric.buildActivity(Menu_page.class).setup().get();
		// Back must leave the menu running, unlike Quit, which is found by its text.
		menu.onBackPressed();
		assertFalse(menu.isFinishing());
		BluetoothTest.click(menu, "Quit");
		assertTrue(menu.isFinishing());
	}
}
