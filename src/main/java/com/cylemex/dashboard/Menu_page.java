/*
 * Shows the race-type menu and starts Speedometer with a "raceType" extra chosen by the pressed
 * button: "accel", "endurance", "skid pad" or "default". onCreate sets the layout, runs
 * setMargins, and adds the placeholder fragment only on a fresh start. Back is disabled, and quit
 * finishes the activity.
 */
package com.cylemex.dashboard;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class Menu_page extends FragmentActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_menu_page);
		setMargins();
		// A restored instance already has its fragment back from the fragment manager, so adding
		// one again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}
	
	/**
	 * Briefly makes fragment_menu_page the content view so findViewById can reach the four
	 * buttons, then sets activity_menu_page back as the content.
	 */
	public void setMargins() {
		setContentView(R.layout.fragment_menu_page);
		
		ImageButton accel = (ImageButton) findViewById (R.id.Button_accel);
        ImageButton endure = (ImageButton) findViewById (R.id.Button_endure);
        ImageButton skid = (ImageButton) findViewById (R.id.Button_skid);
        ImageButton default_ = (ImageButton) findViewById(R.id.Button_default);
        
        // Margins scaled to the screen size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For a 1920×1080 screen, px_y = 1080/32 = 33 (integer division) and px_x = 1920/10 = 192.
        int px_y = metrics.heightPixels / 32;
        int px_x = metrics.widthPixels / 10;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        // Each button gets its own LayoutParams, with margins on its two inner sides (accel right
        // and bottom, endure left and bottom, skid right and top, default left and top), spacing
        // the four apart as a two-by-two grid.
        p.setMargins(0, 0, px_x, px_y);
        accel.setLayoutParams(p);
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        p.setMargins(px_x, 0, 0, px_y);
        endure.setLayoutParams(p);
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        p.setMargins(0, px_y, px_x, 0);
        skid.setLayoutParams(p);
        p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        p.setMargins(px_x, px_y, 0, 0);
        default_.setLayoutParams(p);
        
		setContentView(R.layout.activity_menu_page);
	}
	
	public void onBackPressed(){ }

	public void accel(View v) 
	{
		Intent myIntent;
		myIntent = new Intent(Menu_page. this, Speedometer.class);
		myIntent.putExtra("raceType", "accel");
		startActivity(myIntent);
	}

	public void endure(View v) 
	{
		Intent myIntent;
		myIntent = new Intent(Menu_page. this, Speedometer.class);
		myIntent.putExtra("raceType", "endurance");
		startActivity(myIntent);
	}

	public void skid(View v) 
	{
		Intent myIntent;
		myIntent = new Intent(Menu_page. this, Speedometer.class);
		myIntent.putExtra("raceType", "skid pad");
		startActivity(myIntent);
	}
	
	public void default_(View v) 
	{
		Intent myIntent;
		myIntent = new Intent(Menu_page. this, Speedometer.class);
		myIntent.putExtra("raceType", "default");
		startActivity(myIntent);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_menu_page,
					container, false);
			return rootView;
		}
	}
	
	public void quit(View v) 
	{
		// Finishes only this menu; any activity below it in the back stack stays.
		finish();
	}

}
