/*
 * Runs the dashboard: every 10 ms it redraws from shared preferences, showing the speed or a
 * latched error code and rotating the speed and battery bars. Unless the race type is "default",
 * it also logs a CSV row whenever the clock's second changes. onCreate resets all 23 telemetry
 * keys that Bluetooth's worker thread fills, creates the log folder and starts the self-reposting
 * handler loop. onDestroy stops that loop, and back closes the log and offers it through a send
 * chooser.
 */
package com.cylemex.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class Speedometer extends Activity 
{
	ImageView speedbar;
	ImageView battbar;
	TextView speed;
	Thread workerThread;
	String motorError = "0";
	String bmsError = "0";
	String mbedError = "0";
	/**
	 * Once true it stays true, freezing the three error strings and keeping the error display.
	 */
	boolean errorShown = false;
	/**
	 * True once the log file is open; it gates the row-writing step and stops the file from being
	 * reopened.
	 */
	boolean started = false;
	boolean record = true;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	ImageView face;
	ImageView back;
	Handler handler;
	int dpHeight;
	int dpWidth;
	/**
	 * curr holds the time of the last row, next the time now; rows are compared as Date.toString
	 * text, which has one-second resolution.
	 */
	Date curr;
	Date next;
	String id;
	Date startTime;
	String name;
	File root;
	File dir;
	File file;
	FileOutputStream fos;
	PrintWriter pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The extra comes from the Menu_page buttons; any capitalisation of "default" turns
		// recording off.
		id = this.getIntent().getStringExtra("raceType");
		if (id.equalsIgnoreCase("default")) {
			record = false;
		}
		else {
			record = true;
		}
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Half the screen in dp, used as the rotation pivot; for 1080 px at density 3.0, dpHeight
		// = 1080/3/2 = 180.
		dpHeight = (int)(metrics.heightPixels/metrics.density/2);
		dpWidth = (int)(metrics.widthPixels/metrics.density/2);

		root = Environment.getExternalStorageDirectory();
		// The folder is created even when this run does not record.
		dir = new File(root.getAbsolutePath() + "/Data Readings");
		if (!dir.exists()) {
		    dir.mkdirs();
		}

		setContentView(R.layout.fragment_speedometer);

		speed = (TextView) findViewById(R.id.speed);
		
		pref = getSharedPreferences ("Preferences", MODE_PRIVATE);
		editor = pref.edit();
		// Reset before the loop starts so values left from an earlier session are neither shown
		// nor logged; "00" also matches the stopped check.
		editor.putString("MOTOR speed", "00");
		editor.putString("MOTOR current", "0");
		editor.putString("MOTOR voltage", "0");
		editor.putString("MOTOR temperature", "0");
		editor.putString("MOTOR motor temperature", "0");
		editor.putString("MOTOR drive enabled", "Y");
		editor.putString("MOTOR error", "0");
		editor.putString("MOTOR brake active", "N");
		editor.putString("MOTOR accelerator percentage", "0");
		editor.putString("BMS current", "0");
		editor.putString("BMS total voltage", "0");
		editor.putString("BMS max voltage name", "0");
		editor.putString("BMS cell max voltage", "0");
		editor.putString("BMS min voltage name", "0");
		editor.putString("BMS cell min voltage", "0");
		editor.putString("BMS max temp name", "0");
		editor.putString("BMS cell max temp", "0");
		editor.putString("BMS min temp name", "0");
		editor.putString("BMS cell min temp", "0");
		editor.putString("BMS state of charge", "0");
		editor.putString("BMS error", "0");
		editor.putString("MBED 12v battery voltage", "0");
		editor.putString("MBED error", "0");
		editor.commit();
		
		errorShown = false;
		speedbar = (ImageView) findViewById(R.id.speedBar);
		battbar = (ImageView) findViewById(R.id.battBar);
		face = (ImageView) findViewById(R.id.speedometer_face);
		back = (ImageView) findViewById (R.id.speedometer_backing);

		// Created on the UI thread, so the posted runnable and every repost run there and may
		// touch views directly.
		handler = new Handler();
		handler.post(new Runnable() 
		{ 
			public void run() 
			{
				// The backing image shows only while the speed text is exactly "0" or "00".
				if(pref.getString("MOTOR speed", "0").equalsIgnoreCase("0") || pref.getString("MOTOR speed", "0").equalsIgnoreCase("00"))
					back.setVisibility(View.VISIBLE);
				else
					back.setVisibility(View.INVISIBLE);
				
				// errorShown latches: once any error is non-zero, the errors stop refreshing and the
				// error display stays for the life of this activity. If several are set, the MBED
				// error wins because it is written last.
				if (!errorShown) {
					motorError = pref.getString("MOTOR error", "0");
					bmsError = pref.getString("BMS error", "0");
					mbedError = pref.getString("MBED error", "0");
				}
				
				if(motorError.equalsIgnoreCase("0") && bmsError.equalsIgnoreCase("0") && mbedError.equalsIgnoreCase("0") && !errorShown)
				{
					speed.setText(pref.getString("MOTOR speed", "0"));
				}
				else 
				{
					errorShown = true;
					back.setImageDrawable(getResources().getDrawable(R.drawable.speedometer_backing_auqua));
					face.setImageDrawable(getResources().getDrawable(R.drawable.speedometer_face_auqua));
					if (!motorError.equalsIgnoreCase("0")) {
						speed.setText(motorError);
					}
					if (!bmsError.equalsIgnoreCase("0")) {
						speed.setText(bmsError);
					}
					if (!mbedError.equalsIgnoreCase("0")) {
						speed.setText(mbedError);
					}
				}
				
				// Rotate the speed bar by the speed, at most 100 degrees
				Matrix speedMat = new Matrix();
				speedbar.setScaleType(ScaleType.MATRIX);
				// A speed of "42" turns the bar 42 degrees; "150" is held to 100.
				if(Float.parseFloat(pref.getString("MOTOR speed", "0")) < 100)
					speedMat.postRotate(Float.parseFloat(pref.getString("MOTOR speed", "0")), dpWidth, dpHeight);
				else
					speedMat.postRotate(100, dpWidth, dpHeight);
				speedbar.setImageMatrix(speedMat);
				
				// Rotate the battery bar backwards by the state of charge
				Matrix battMat = new Matrix();
				battbar.setScaleType(ScaleType.MATRIX);
				// A state of charge of "80" turns the battery bar by -80 degrees.
				battMat.postRotate ((-1)*(Float.parseFloat(pref.getString("BMS state of charge", "0"))), dpWidth, dpHeight);
				battbar.setImageMatrix(battMat);

				try {
					if (record && !started) {
				        startTime = new Date();
				        curr = startTime;
				        // Date.toString splits on spaces into weekday, month, day, time, zone and
				        // year, giving a name of year, month, day and hour.minute.second, with the
				        // colons turned into dots.
				        String[] strDate = startTime.toString().split(" ");
				        String[] strTime = strDate[3].split(":");
				        name = strDate[5] + " " + strDate[1] + " " + strDate[2] + " " + strTime[0] + "." + strTime[1] + "." + strTime[2] + ".csv";
				        file = new File(dir, name);
				        fos = new FileOutputStream(file);
				        pw = new PrintWriter(fos);
				        // The header order matches the value order of each row: Time, then the 23
				        // keys in the order Bluetooth writes them.
				        pw.println("Time,MOTOR speed,MOTOR current,MOTOR voltage,MOTOR temperature,MOTOR motor temperature,MOTOR drive enabled,MOTOR error,MOTOR brake active," +
				        		"MOTOR accelerator percentage,BMS current,BMS total voltage,BMS max voltage name,BMS cell max voltage,BMS min voltage name,BMS cell min voltage,BMS max temp name," +
				        		"BMS cell max temp,BMS min temp name,BMS cell min temp,BMS state of charge,BMS error,MBED 12v battery voltage,MBED error");
				        started = true;
					}
					
					if (started) {
				        next = new Date();
				        // Since the strings change once per second, at most one row is written per
				        // second even though the loop runs every 10 ms.
				        if (!(curr.toString().equalsIgnoreCase(next.toString()))) {
				        	pw.println (next.toString() + "," + pref.getString("MOTOR speed", "0") + "," + pref.getString("MOTOR current", "0") + "," +
					        		pref.getString("MOTOR voltage", "0") + "," + pref.getString("MOTOR temperature", "0") + "," +
					        		pref.getString("MOTOR motor temperature", "0") + "," + pref.getString("MOTOR drive enabled", "0") + "," +
					        		pref.getString("MOTOR error", "0") + "," + pref.getString("MOTOR brake active", "0") + "," +
					        		pref.getString("MOTOR accelerator percentage", "0") + "," + pref.getString("BMS current", "0") + "," +
					        		pref.getString("BMS total voltage", "0") + "," + pref.getString("BMS max voltage name", "0") + "," +
					        		pref.getString("BMS cell max voltage", "0") + "," + pref.getString("BMS min voltage name", "0") + "," +
					        		pref.getString("BMS cell min voltage", "0") + "," + pref.getString("BMS max temp name", "0") + "," +
					        		pref.getString("BMS cell max temp", "0") + "," + pref.getString("BMS min temp name", "0") + "," +
					        		pref.getString("BMS cell min temp", "0") + "," + pref.getString("BMS state of charge", "0") + "," +
					        		pref.getString("BMS error", "0") + "," + pref.getString("MBED 12v battery voltage", "0") + "," +
					        		pref.getString("MBED error", "0"));
					        curr = next;
				        }
					}
				}
				catch (Exception ex) {
					// If opening the file failed, started stays false, so the next pass tries to
					// open it again.
					editor.putString("MOTOR speed", "5");
					editor.commit();
				}

				// Reschedules itself every 10 ms on the main thread until onDestroy removes it.
				handler.postDelayed(this, 10);   
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback, including the self-reposting runnable,
		// which ends the refresh loop.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // True only for MEDIA_MOUNTED; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

	@Override
	public void onBackPressed() { }

	public void back(View v) {
		// When recording, closes the file, offers it through a send chooser if it is readable, and
		// finishes. Otherwise it opens a new menu without finishing.
		if (record) {
			try {
				// Flushed before closing so the buffered rows reach the file that is about to be
				// attached.
				pw.flush();
				pw.close();
				fos.close();
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "52496m");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "race type: " + id + "\n" + "See attached file for data readings.");
				emailIntent.setType("application/csv");
				if(file.exists() && file.canRead()) {  
				    Uri uri = Uri.parse("file://" + file.getAbsolutePath());  
				    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);  
				    startActivity(Intent.createChooser(emailIntent, "Send recorded data..."));
				}  
			}
			catch (Exception ex) { }
			// Reached even when closing or sending threw, so a recording screen always finishes
			// here.
			finish();
		}
		else {
			Intent intent = new Intent(Speedometer.this, Menu_page.class);
			startActivity(intent);
		}
	}
}
