/*
 * Shows a login screen that finds a paired Bluetooth serial module, waits for the user's password
 * or a skip, then streams the module's telemetry into shared preferences before handing off to the
 * menu. onCreate and onActivityResult each run findBT and then openBT. openBT's thread polls the
 * volatile login, skip and correct flags, which the two button handlers set from the UI thread. On
 * a matching password it connects and calls beginListenForData, whose worker thread turns each
 * newline-ended, '#'-separated line into 23 named preference values. The polling thread starts the
 * menu once it stops waiting, or at once when no module was found.
 */
package com.cylemex.dashboard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class Bluetooth extends Activity 
{
	TextView myLabel;
	Thread openBTThread;
	EditText myTextbox;
	TextView speedView;
	EditText password;
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Stays null when no bonded device has the expected name; openBT then skips the password wait
	 * entirely.
	 */
	BluetoothDevice mmDevice = null;
	BluetoothSocket mmSocket;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	/**
	 * Collects the bytes of the line being received until a newline arrives; only the worker
	 * thread touches it and readBufferPosition.
	 */
	byte[] readBuffer;
	int readBufferPosition;
	int counter;
	/**
	 * Volatile so that a stop request is seen by the worker loop; the worker also sets it itself
	 * when a read fails.
	 */
	volatile boolean stopWorker;
	boolean deviceFound = false;
	/**
	 * These three flags are volatile because the UI thread writes them and the polling thread
	 * reads them.
	 */
	volatile boolean login = false;
	volatile boolean skip = false;
	volatile boolean correct = false;
	/**
	 * Built in onCreate before openBT runs, so the polling thread always has a menu intent to
	 * start.
	 */
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.fragment_bluetooth);

		intent = new Intent(Bluetooth.this, Menu_page.class);
		password = (EditText) findViewById(R.id.editText2);
		myLabel = (TextView) findViewById(R.id.label);
		
		LayoutInflater inflater=this.getLayoutInflater();
		View v = inflater.inflate(R.layout.fragment_speedometer, null);
		speedView = (TextView) v.findViewById(R.id.speed); 

		try 
		{
			// Must run before openBT because openBT's thread reads mmDevice to decide whether to
			// wait for a login.
			findBT();
			// While the user is asked to turn Bluetooth on, onActivityResult opens it instead
			if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled())
				openBT();
		} 
		catch (IOException ex) { }
	}

	/**
	 * The answer to the Bluetooth prompt: looks for the module if Bluetooth was turned on, then
	 * goes on as onCreate does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK triggers a search; if the user refuses, openBT still runs with mmDevice
		// null, so the thread goes straight to the menu with no data link.
		if (resultCode == RESULT_OK)
			findBT();
		try 
		{
			openBT();
		} 
		catch (IOException ex) { }
	}

	/**
	 * Empty override, so Back does nothing and this screen is left only through login or skip.
	 */
	public void onBackPressed() { }

	void findBT()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null) 
		{
			myLabel.setText("No bluetooth adapter available");
		}

		else 
		{
			if(!mBluetoothAdapter.isEnabled()) 
			{
				// Ask the user to turn Bluetooth on
				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBluetooth, 0);

				// startActivityForResult does not wait for the result, which comes to
				// onActivityResult
				return;
			}

			// Only already-paired devices are checked; no discovery scan is run.
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0) 
			{
				// Every match overwrites mmDevice, so if several bonded devices share the name,
				// the last one iterated is used.
				for(BluetoothDevice device : pairedDevices) 
				{
					// Use the paired module named RNBT-CD7A
					if("RNBT-CD7A".equals(device.getName())) 
					{
						deviceFound = true;
						mmDevice = device;
					}
				}
			}
		}
	}

	void openBT() throws IOException 
	{

		// Waiting runs on its own thread so the 100 ms polling never blocks the UI thread that
		// sets the flags.
		openBTThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				if (mmDevice != null) 
				{
					// Waits until the password matches or skip is pressed. login is set by the
					// button handler, and a wrong entry clears it, so each press gives one check.
					while (!correct && !skip) 
					{
						if (login) 
						{
							// The comparison ignores case, so any capitalisation of the expected
							// word is accepted.
							if (password.getText().toString().equalsIgnoreCase("noengine")) 
							{
								// Set before connecting, so a failed connect still ends the loop
								// and the menu opens without a data stream.
								correct = true;
								try 
								{
									// Standard SerialPortService ID
									UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
									mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
									// Blocks this thread until the link is up or an IOException is
									// thrown.
									mmSocket.connect();
									mmOutputStream = mmSocket.getOutputStream();
									mmInputStream = mmSocket.getInputStream();

									// Started only after both streams are assigned, because the
									// worker reads mmInputStream right away.
									beginListenForData();
								} 
								catch (IOException e) 
								{
									// A socket that failed to connect is closed, not left open
									try 
									{
										if (mmSocket != null)
											mmSocket.close();
									} 
									catch (IOException e2) { }
								}
							} 
							else
								login = false;
						}

						// Looks at the flags ten times a second rather than keeping a core busy
						try 
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e) 
						{ }
					}
				}
				startActivity(intent);
			}
		});

		openBTThread.start();
	}

	/**
	 * Takes a View so it can serve as a click handler; the polling thread sees the flag within
	 * about 100 ms.
	 */
	public void login(View v) 
	{
		login = true;
	}

	public void skip(View v) 
	{
		skip = true;
	}

	void beginListenForData() 
	{
		final byte delimiter = 10; // This is the ASCII code for a newline
									// character

		stopWorker = false;
		readBufferPosition = 0;
		// Caps one line at 2048 bytes; later bytes of a longer line are dropped until the next
		// newline resets the position.
		readBuffer = new byte[1024*2];
		workerThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				String delim = "#";
				// Writes to the same "Preferences" file and key names that Speedometer reads and
				// resets.
				SharedPreferences pref = getSharedPreferences("Preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();

				while (!Thread.currentThread().isInterrupted() && !stopWorker) 
				{
					try 
					{
						// available() does not block, so when nothing is waiting the loop spins
						// straight back to the check.
						int bytesAvailable = mmInputStream.available();
						if (bytesAvailable > 0) 
						{
							byte[] packetBytes = new byte[bytesAvailable];
							mmInputStream.read(packetBytes);
							for (int i = 0; i < bytesAvailable; i++) 
							{
								byte b = packetBytes[i];
								if (b == delimiter) 
								{
									// Copies only the filled part of readBuffer, so stale bytes
									// from a longer earlier line never leak into this one.
									byte[] encodedBytes = new byte[readBufferPosition];
									System.arraycopy(readBuffer, 0, encodedBytes,
											0, encodedBytes.length);
									final String data = new String(encodedBytes,
											"US-ASCII");
									// For example "12#3#…" with 23 parts gives input[0] = "12" for
									// MOTOR speed; split also drops trailing empty fields, which
									// can push a line under 23.
									String[] input = data.split(delim);
									
									// Reset before the length check, so a short line is discarded
									// cleanly and the next line starts at position 0.
									readBufferPosition = 0;

									// Lines with fewer than 23 fields are ignored whole; fields
									// beyond the 23rd are ignored.
									if (input.length < 23)
									{
										continue;
									}

									editor.putString("MOTOR speed",
											input[0]);
									editor.putString("MOTOR current",
											input[1]);
									editor.putString("MOTOR voltage",
											input[2]);
									editor.putString("MOTOR temperature",
											input[3]);
									editor.putString("MOTOR motor temperature",
											input[4]);
									editor.putString("MOTOR drive enabled",
											input[5]);
									editor.putString("MOTOR error",
											input[6]);
									editor.putString("MOTOR brake active",
											input[7]);
									editor.putString("MOTOR accelerator percentage",
											input[8]);
									editor.putString("BMS current",
											input[9]);
									editor.putString("BMS total voltage",
											input[10]);
									editor.putString("BMS max voltage name",
											input[11]);
									editor.putString("BMS cell max voltage",
											input[12]);
									editor.putString("BMS min voltage name",
											input[13]);
									editor.putString("BMS cell min voltage",
											input[14]);
									editor.putString("BMS max temp name",
											input[15]);
									editor.putString("BMS cell max temp",
											input[16]);
									editor.putString("BMS min temp name",
											input[17]);
									editor.putString("BMS cell min temp",
											input[18]);
									editor.putString("BMS state of charge",
											input[19]);
									editor.putString("BMS error",
											input[20]);
									editor.putString("MBED 12v battery voltage",
											input[21]);
									editor.putString("MBED error",
											input[22]);
									// commit writes all 23 values synchronously in one batch, so a
									// reader never sees half of a line.
									editor.commit();

								} 
								else if (readBufferPosition < readBuffer.length)
								{
									readBuffer[readBufferPosition++] = b;
								}
							}
						}
					} 
					catch (IOException e) 
					{
						// A read error ends the worker and closes the socket; no reconnect is attempted.
						stopWorker = true;
						try 
						{
							mmSocket.close();
						} 
						catch (IOException e2) { }
					}
				}
			}
		});

		workerThread.start();
	}
}
