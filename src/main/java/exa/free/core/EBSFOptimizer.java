/*
 * Runs as a long-lived Android service that reads saved switches from the "GlobalPreferences"
 * store each time it is created, takes a snapshot of battery, screen, network and radio state, and
 * changes device settings to match. Control passes from onCreate through a charger branch, then a
 * screen-on or screen-off branch and a battery-level branch, and ends in one of the CPU governor
 * profiles. Each profile gets a governor name from its detect method and writes it through a root
 * shell. The four receivers are registered in onCreate and unregistered in onDestroy, so onDestroy
 * relies on onCreate having run. Without root the shell steps are skipped, while the Wi-Fi,
 * Bluetooth, audio, ringer, auto-rotate and sync steps still run.
 */
package exa.free.core;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;
import exa.free.permission.PermissionChecker;
import exa.free.processor.PowerStateReceiver;
import exa.free.processor.PowerStateReceiver2;
import exa.free.processor.ScreenOffReceiver;
import exa.free.processor.SmartBatteryReceiver;
import exa.free.processor.SmartSyncProcessor_Disable;
import exa.free.processor.SmartSyncProcessor_Enable;
import app.free.brightness.MainUI;
import app.free.brightness.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class EBSFOptimizer extends Service
{
	/**
	 * Static, so other classes can read it without a reference to the instance; it is true from
	 * onCreate until onDestroy.
	 */
	public static boolean isRunning = false;
	/**
	 * Loaded from "ShouldDisableStartupInitialize". When true, onCreate skips every startup action
	 * and writes the key back to false, so a single start is skipped.
	 */
	public boolean shouldDisableStartupInitialize = false;
	/**
	 * Snapshot of the preference switches and of device state, filled in onCreate (silentService
	 * is read again in onDestroy); later changes in the store are not seen until the service is
	 * created again.
	 */
	boolean performanceMode, balanceMode, powerSaveMode, lightningCharge, romOptimize, pcTurnOffGps,
		pcTurnOffMobileData, pcTurnOffNfc, turnOnAirplaneMode, turnOffAirplaneMode, turnOffNfc,
		turnOnNfc, smartWifi, smartSync, turnOnWifi, turnOffWifi, wifiProtection, smartSound,
		muteSystemSound, muteNotificationSound, powerCharging, extraOptimization, silentMode,
		normalMode, pcTurnOffWifi, turnOffBluetooth, turnOnBluetooth, pcTurnOffBluetooth,
		turnOffScreenAutoRotate, pcTurnOffScreenAutoRotate, pcMuteSystemSound, pcMuteNotificationSound,
		pcMuteAlarm, pcMuteMusic, wifiConnected, screenOn, silentService;
	PermissionChecker permissionChecker;
	PowerStateReceiver2 powerStateReceiver2;
	SmartBatteryReceiver smartBatteryReceiver;
	PowerStateReceiver powerStateReceiver;
	ScreenOffReceiver screenOffReceiver;
	SmartSyncProcessor_Disable smartSyncDisable;
	SmartSyncProcessor_Enable smartSyncEnable;
	/**
	 * The sticky battery intent returned at creation, or null if none was available.
	 */
	Intent batteryStatus;
	Context appContext ;
	KeyguardManager keyguardManager;
	PowerManager powerManager;
	WifiManager wifiManager;
	LocationManager locationManager;
	AudioManager audioManager;
	NfcManager nfcManager;
	NfcAdapter nfcAdapter;
	BluetoothAdapter bluetoothAdapter;
	ConnectivityManager connectivityManager;
	NetworkInfo networkInfo;
	SharedPreferences preferences;
	/**
	 * Editor shared by onCreate and the three profile methods; every write through it is followed
	 * by apply, which saves in the background.
	 */
	SharedPreferences.Editor preferencesEditor;
	NotificationManager notificationManager;
	/**
	 * Read from the battery intent in onCreate; they keep their default of 0 when no intent was
	 * returned.
	 */
	int batteryScale, plugState, batteryLevel;
	/**
	 * Level as a percentage of scale, for example level 45 of scale 100 gives 45.0.
	 */
	float batteryPercent;
	NotificationChannel notificationChannel;
	/**
	 * The same id is given to the channel created on Android O and later and to the notification
	 * builder, which ties the notification to that channel.
	 */
	String notificationChannelId = "my_channel_01";

	/**
	 * Writes the accelerometer-rotation system setting as 1 or 0. Writing system settings needs
	 * the write-settings permission, and a refusal from putInt reaches the caller as an exception.
	 */
	public static void setAutoRotate(final Context context,
									 final boolean value)
	{
        Settings.System.putInt(context.getContentResolver(),
							   Settings.System.ACCELEROMETER_ROTATION,
							   value ? 1 : 0);
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind; the service is only started.
		return null;
	}

	private void copyStream(final InputStream input,
							final OutputStream output) throws IOException
	{
		// The buffer holds 1024 bytes and each write uses the count from its read, so a 2500-byte
		// resource goes out as 1024, 1024 and 452 bytes with no padding.
		final byte[] bytes = new byte[1024];
		int reads;
		
		// read returns -1 only at end of stream, which ends the loop; the streams are closed by
		// the caller, not here.
		while ((reads = input.read(bytes)) != -1)
			output.write(bytes, 0, reads);
	}
	
	/**
	 * Copies a raw resource into the app's private files directory and marks it executable. It
	 * does this only when the file is not there yet, so a changed resource does not replace an
	 * existing copy. If the copy fails, the partial file is removed so a later start copies again.
	 */
	private void installRawExecutable(final String filename,
									  final int resourceId)
	{
		// getFileStreamPath points into the same private files directory that openFileOutput
		// writes to, so the existence check and the copy refer to one file.
		if (!appContext.getFileStreamPath(filename).exists())
		{
			InputStream input = getResources().openRawResource(resourceId);
			OutputStream output;
			try
			{
				output = appContext.openFileOutput(filename,
												   Context.MODE_PRIVATE);
				copyStream(input, output);
				output.close();
				input.close();
			}
			catch (IOException ex)
			{
				Log.e("error", "Failed to copy file: " + filename, ex);
				appContext.deleteFile(filename);
			}
			
			// The file is made executable with a plain sh process, not su, because it sits in the
			// app's own files directory. The commands are fed on stdin and ended with exit, and
			// waitFor blocks until that shell finishes.
			try
			{
				Process p = Runtime.getRuntime().exec("sh");

				DataOutputStream os = new DataOutputStream(p.getOutputStream());
				// The path is built from getFilesDir plus the name, which is where openFileOutput
				// placed the copy.
				os.writeBytes("chmod 755 " + appContext.getFilesDir() + "/"
							  + filename + "\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				p.waitFor();
			}
			catch (IOException | InterruptedException e)
			{
				Log.e("error", "CreateBoostFile failed to execute");
			}
		}
	}

	/**
	 * Reads AIRPLANE_MODE_ON with a default of 0, so a missing setting counts as off. Jelly Bean
	 * MR1 and later read the global table; earlier releases read the system table.
	 */
	public static boolean isAirplaneModeOn(final Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Settings.System.getInt(context.getContentResolver(),
										  Settings.Global.AIRPLANE_MODE_ON,
										  0) != 0;
		else 
			return Settings.Global.getInt(context.getContentResolver(),
										  Settings.Global.AIRPLANE_MODE_ON,
										  0) != 0;
	}

	/**
	 * Uses the plug state captured in onCreate, not a live reading. Only AC and USB count, so
	 * wireless charging or the -1 default from a missing extra gives false.
	 */
	protected boolean isPowerConnected()
	{
		return plugState == BatteryManager.BATTERY_PLUGGED_AC
			|| plugState == BatteryManager.BATTERY_PLUGGED_USB;
	}

	/**
	 * Reads "mobile_data" with a default of 1, so a device that never stored the setting is
	 * treated as enabled. Jelly Bean MR1 and later use the global table, older releases the secure
	 * table.
	 */
	protected boolean isMobileDataEnabled()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if (Settings.Global.getInt(appContext.getContentResolver(),
									   "mobile_data", 1) == 1)
				return true;
		}
		else
		{
			if (Settings.Secure.getInt(appContext.getContentResolver(),
									   "mobile_data", 1) == 1)
				return true;
		}
		return false;
	}
	
	/**
	 * Acts only when a root shell is available. It asks detectPerformanceGovernor which governor
	 * to use, makes scaling_governor writable with chmod 755, writes the name, then sets the file
	 * back to read-only 444.
	 */
	protected void applyPerformanceProfile()
	{
		if (Shell.SU.available())
		{
			// Each else-if calls the detect method again, so the governor list is re-read and the
			// chmod re-run once per tested branch; when detection returns null, no branch runs.
			if ("performance".equals(this.detectPerformanceGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("userspace".equals(this.detectPerformanceGovernor()))
			{
				// Under userspace, the fixed speed is set to cpu0's maximum frequency. The su
				// output lines are joined before parsing. If that output is empty or not a number,
				// no governor is written.
				List<String> cpuFile = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
				StringBuilder maxCPUSpeed = new StringBuilder();
				if (cpuFile != null)
				{
					for (String line : cpuFile)
						maxCPUSpeed.append(line);
				}
				try
				{
					final String[] profiles =
					{
						"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"echo \"\"" + Integer.valueOf(maxCPUSpeed.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
					};
					Shell.SU.run(profiles);
				}
				catch (NumberFormatException e)
				{
					Log.e("error", "Failed to read CPU Frequency Info");
				}
			}
			// The flag is written whenever root is available, including when no governor matched
			// and nothing was written.
			preferencesEditor.putBoolean("NonSystemDefault", true);
			preferencesEditor.apply();
		}
	}
	
	/**
	 * Same unlock, write and lock sequence as the performance profile. The name comes from
	 * detectBalanceGovernor, whose priority order is elementalx, interactivex, interactive,
	 * ondemandx, ondemand.
	 */
	protected void applyBalanceProfile()
	{
		if (Shell.SU.available())
		{
			// Detection returns a single name, so at most one branch writes; each test repeats the
			// detection.
			if ("elementalx".equals(this.detectBalanceGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("interactivex".equals(this.detectBalanceGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("interactive".equals(this.detectBalanceGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("ondemand".equals(this.detectBalanceGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("ondemandx".equals(this.detectBalanceGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			preferencesEditor.putBoolean("NonSystemDefault", true);
			preferencesEditor.apply();
		}
	}
	
	/**
	 * Uses the same unlock, write and lock sequence. powersave is preferred over conservative, and
	 * userspace is the last choice; under userspace the fixed speed comes from cpu0's minimum
	 * frequency instead of its maximum.
	 */
	protected void applyPowerSaveProfile()
	{
		if (Shell.SU.available())
		{
			if ("powersave".equals(this.detectPowerSaveGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("conservative".equals(this.detectPowerSaveGovernor()))
			{
				final String[] profiles = 
				{
					"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
					"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
				};
				Shell.SU.run(profiles);
			}
			else if ("userspace".equals(this.detectPowerSaveGovernor()))
			{
				// Same parsing rule as in the performance profile: empty or non-numeric output
				// writes no governor.
				List<String> cpuFile = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
				StringBuilder minCPUSpeed = new StringBuilder();
				if (cpuFile != null)
				{
					for (String line : cpuFile)
						minCPUSpeed.append(line);
				}
				try
				{
					final String[] profiles =
					{
						"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"echo \"\"" + Integer.valueOf(minCPUSpeed.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
					};
					Shell.SU.run(profiles);
				}
				catch (NumberFormatException e)
				{
					Log.e("error", "Failed to read CPU Frequency Info");
				}
			}
			preferencesEditor.putBoolean("NonSystemDefault", true);
			preferencesEditor.apply();
		}
	}
	
	/**
	 * Reads only the first line of scaling_available_governors, a space-separated list, after
	 * making it readable through su. performance is preferred over userspace, and null means the
	 * file is absent, unreadable or offers neither name.
	 */
	protected String detectPerformanceGovernor()
	{
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        if (file.exists())
		{
			Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
			try
			{
				FileReader reader = new FileReader(file);
				String readLine = new BufferedReader(reader).readLine();
				reader.close();
                // Matching is by substring, so a line such as "ondemand userspace performance"
                // yields "performance" because that name is tested first.
                if (readLine.contains("performance"))
                    return "performance";
                else if (readLine.contains("userspace"))
                    return "userspace";
            }
			catch (IOException e)
			{
				Log.e("error", "Failed to read CPU Governor Info");
            }
        }
        return null;
    }

	/**
	 * Same reading steps as detectPerformanceGovernor, but matches balance-type names and returns
	 * null when none is found.
	 */
	protected String detectBalanceGovernor()
	{
		File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
		if (file.exists())
		{
			Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
			try
			{
				FileReader reader = new FileReader(file);
				String readLine = new BufferedReader(reader).readLine();
				reader.close();
                // Matching is by substring, so "interactivex" must be tested before "interactive",
                // and "ondemandx" before "ondemand". Otherwise a list offering only "interactivex"
                // would report "interactive".
                if (readLine.contains("elementalx"))
					return "elementalx";
                if (readLine.contains("interactivex"))
					return "interactivex";
                else if (readLine.contains("interactive"))
					return "interactive";
				else if (readLine.contains("ondemandx"))
					return "ondemandx";
				else if (readLine.contains("ondemand"))
					return "ondemand";
            }
			catch (IOException e)
			{
				Log.e("error", "Failed to read CPU Governor Info");
            }
        }
        return null;
    }
	
	/**
	 * Same reading steps, with the priority powersave, then conservative, then userspace, and null
	 * if none match.
	 */
	protected String detectPowerSaveGovernor()
	{
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        if (file.exists())
		{
			Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
			try
			{
				FileReader reader = new FileReader(file);
				String readLine = new BufferedReader(reader).readLine();
				reader.close();
                // Example: the line "userspace conservative ondemand" yields "conservative", which
                // the power-save profile writes directly without reading any frequency.
                if (readLine.contains("powersave"))
					return "powersave";
                else if (readLine.contains("conservative"))
					return "conservative";
                else if (readLine.contains("userspace"))
					return "userspace";
            }
			catch (IOException e)
			{
				Log.e("error", "Failed to read CPU Governor Info");
            }
        }
        return null;
    }
	
	/**
	 * All work happens in this one pass, because onStartCommand does nothing. Settings are
	 * therefore applied only when an instance is created, including each time the system recreates
	 * the service. The editor is created before the governor step at the end because the profile
	 * methods write through it.
	 */
	@Override
	public void onCreate()
	{
		isRunning = true;
		appContext = getApplicationContext();
		preferences = appContext.getSharedPreferences("GlobalPreferences", MODE_PRIVATE);
		// When SilentService is true, startForeground is never called, so no ongoing notification
		// is shown.
		silentService = preferences.getBoolean("SilentService", false);
		if (!silentService)
		{
			notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification channels exist only from Android O; on earlier releases the channel id
			// set on the compat builder has no effect.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				notificationChannel = new NotificationChannel(
								   notificationChannelId,
								   getString(R.string.app_name),
								   NotificationManager.IMPORTANCE_LOW);

				notificationChannel.setDescription(getString(R.string.always_optimizing));
				notificationChannel.enableVibration(false);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			Intent notificationIntent = new Intent(this, MainUI.class);
			// Tapping the notification opens MainUI.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher_round)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.always_optimizing))
				.setContentIntent(contentIntent)
				.setChannelId(notificationChannelId);

			Notification notification = builder.build();
			// startForeground shows the notification and marks the service as foreground;
			// onDestroy re-reads SilentService to decide whether to call stopForeground.
			this.startForeground(19997, notification);
		}
		// Both executables are copied only on the first start that finds them missing.
		this.installRawExecutable("optimize.sh", R.raw.optimize);
		this.installRawExecutable("fstrim", R.raw.fstrim);
		// The receivers are constructed here and registered further down, after the preferences
		// are loaded.
		screenOffReceiver = new ScreenOffReceiver(appContext);
		powerStateReceiver2 = new PowerStateReceiver2(appContext);
		smartBatteryReceiver = new SmartBatteryReceiver(appContext);
		powerStateReceiver = new PowerStateReceiver(appContext);
		smartSyncDisable = new SmartSyncProcessor_Disable();
		smartSyncEnable = new SmartSyncProcessor_Enable();
		permissionChecker = new PermissionChecker(appContext);
		// On Android M and later, both permissions must be granted for the charger, screen and
		// battery rules to run; the sync step and the governor step do not depend on them.
		String[] permission = 
		{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION
		};
		// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
		// intent without keeping a registration.
		batteryStatus = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null)
		{
			plugState = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		}
		// If no battery intent came back, level and scale stay 0 and 0 / 0f gives NaN, which fails
		// both the "<= 10" and ">= 11" tests below. A level of 21 with a scale of 200 gives 10.5,
		// which also falls between the two tests, so neither the low-battery nor the
		// normal-battery actions run.
		batteryPercent = batteryLevel / (float) batteryScale * 100;
		keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
		powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		nfcManager = (NfcManager) appContext.getSystemService(Context.NFC_SERVICE);
		connectivityManager = (ConnectivityManager) appContext.getSystemService(CONNECTIVITY_SERVICE);
		// If getActiveNetworkInfo throws, nfcAdapter is never fetched and stays null, so every NFC
		// step is skipped by its null check. A null networkInfo also makes wifiConnected false.
		try
		{
			networkInfo = connectivityManager.getActiveNetworkInfo();
			nfcAdapter = nfcManager.getDefaultAdapter();
		}
		catch (Exception e)
		{
			Log.e("error", "Core Error");
		}
		// True only when the active network is connected and is of Wi-Fi type; the Wi-Fi
		// protection rule reads it.
		wifiConnected = (networkInfo != null
						 && networkInfo.isConnected()
						 && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Uses isInteractive from KitKat Watch onward and isScreenOn before it; either way the
		// value is a snapshot taken at creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			screenOn = powerManager.isInteractive();
		else
			screenOn = powerManager.isScreenOn();
		preferencesEditor = preferences.edit();
		shouldDisableStartupInitialize = preferences.getBoolean("ShouldDisableStartupInitialize", false);
		performanceMode = preferences.getBoolean("PerformanceMode", false);
		balanceMode = preferences.getBoolean("BalanceMode", false);
		powerSaveMode = preferences.getBoolean("PowerSaveMode", false);
		lightningCharge = preferences.getBoolean("LightningCharge", false);
		romOptimize = preferences.getBoolean("ROMOptimize", false);
		pcTurnOffGps = preferences.getBoolean("PCTurnOffGPS", false);
		pcTurnOffMobileData = preferences.getBoolean("PCTurnOffMobileData", false);
		pcTurnOffNfc = preferences.getBoolean("PCTurnOffNFC", false);
		turnOnAirplaneMode = preferences.getBoolean("TurnOnAirplaneMode", false);
		turnOffAirplaneMode = preferences.getBoolean("TurnOffAirplaneMode", false);
		turnOffNfc = preferences.getBoolean("TurnOffNFC", false);
		turnOnNfc = preferences.getBoolean("TurnOnNFC", false);
		smartWifi = preferences.getBoolean("SmartWifi", false);
		turnOnWifi = preferences.getBoolean("TurnOnWifi", false);
		turnOffWifi = preferences.getBoolean("TurnOffWifi", false);
		wifiProtection = preferences.getBoolean("WifiProtection", false);
		smartSync = preferences.getBoolean("SmartSync", false);
		smartSound = preferences.getBoolean("SmartSound", false);
		muteSystemSound = preferences.getBoolean("MuteSystemSound", false);
		muteNotificationSound = preferences.getBoolean("MuteNotificationSound", false);
		powerCharging = preferences.getBoolean("PowerCharging", false);
		extraOptimization = preferences.getBoolean("ExtraOptimization", false);
		silentMode = preferences.getBoolean("SilentMode", false);
		normalMode = preferences.getBoolean("NormalMode", false);
		pcTurnOffWifi = preferences.getBoolean("PCTurnOffWifi", false);
		turnOffBluetooth = preferences.getBoolean("TurnOffBluetooth", false);
		turnOnBluetooth = preferences.getBoolean("TurnOnBluetooth", false);
		turnOffScreenAutoRotate = preferences.getBoolean("TurnOffScreenAutoRotate", false);
		pcTurnOffBluetooth = preferences.getBoolean("PCTurnOffBluetooth", false);
		pcTurnOffScreenAutoRotate = preferences.getBoolean("PCTurnOffScreenAutoRotate", false);
		pcMuteSystemSound = preferences.getBoolean("PCMuteSystemSound", false);
		pcMuteNotificationSound = preferences.getBoolean("PCMuteNotificationSound", false);
		pcMuteAlarm = preferences.getBoolean("PCMuteAlarm", false);
		pcMuteMusic = preferences.getBoolean("PCMuteMusic", false);
		// Both wake-lock flags are reset to false on every creation.
		preferencesEditor.putBoolean("ScreenBrightWakeLock", false);
		preferencesEditor.putBoolean("ScreenDimWakeLock", false);
		preferencesEditor.apply();
		// The receivers are registered whether or not the startup actions below run.
		screenOffReceiver.register();
		powerStateReceiver2.register();
		smartBatteryReceiver.register();
		powerStateReceiver.register();
		if (!shouldDisableStartupInitialize)
		{
			// If master auto-sync is on, scheduleSync is called on the disabling processor;
			// otherwise schedule is called on the enabling processor.
			if (smartSync)
			{
				if (ContentResolver.getMasterSyncAutomatically())
					smartSyncDisable.scheduleSync(appContext);
				else
					smartSyncEnable.schedule(appContext);
			}
			// From Android M the rule branches run only when both permissions are granted. Before
			// M, the else-if branches further down run the same rules with no permission check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (!permissionChecker.hasMissingPermissions(permission))
				{
					// Charger rules take priority. When the switch is on and AC or USB power was
					// seen, the screen and battery rules are not applied on this start.
					if (powerCharging && isPowerConnected())
					{
						// Location is changed only when the switch is set and either GPS or
						// network location is enabled.
						if (pcTurnOffGps
							&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
						{
							if (Shell.SU.available())
							{
								// On M and later each provider is removed separately with the
								// minus prefix of location_providers_allowed; otherwise the whole
								// list is set empty.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								{
									final String[] gpsStatus = 
									{
										"settings put secure location_providers_allowed -wifi",
										"settings put secure location_providers_allowed -network",
										"settings put secure location_providers_allowed -gps"
									};
									Shell.SU.run(gpsStatus);
								}
								else
									Shell.SU.run("settings put secure location_providers_allowed ''");
							}
						}
						// Mobile data is turned off with "svc data disable" only when the setting
						// reports it enabled and root is available.
						if (pcTurnOffMobileData && Shell.SU.available()
							&& isMobileDataEnabled())
							Shell.SU.run("svc data disable");
						if (pcTurnOffNfc
							&& nfcAdapter != null  && Shell.SU.available())
						{
							// The NFC service transaction code depends on the release: KitKat and
							// later use one code, older releases another.
							Shell.SU.run(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
											? "service call nfc 5" : "service call nfc 4");
						}
						if (pcTurnOffWifi && wifiManager.isWifiEnabled())
							wifiManager.setWifiEnabled(false);
						if (pcTurnOffBluetooth
							&& bluetoothAdapter != null && bluetoothAdapter.isEnabled())
							bluetoothAdapter.disable();
						// This branch mutes with adjustStreamVolume and ADJUST_MUTE, which exists
						// from M; the pre-M branch below uses setStreamMute instead. Each stream
						// is handled separately, and a SecurityException is logged without
						// stopping the remaining steps.
						if (pcMuteSystemSound)
						{
							try
							{
								audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
																AudioManager.ADJUST_MUTE,
																0);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (pcMuteNotificationSound)
						{
							try
							{
								audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
																AudioManager.ADJUST_MUTE,
																0);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (pcMuteAlarm)
						{
							try
							{
								audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
																AudioManager.ADJUST_MUTE,
																0);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (pcMuteMusic)
						{
							try
							{
								audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
																AudioManager.ADJUST_MUTE,
																0);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (pcTurnOffScreenAutoRotate)
							setAutoRotate(appContext, false);
					}
					else
					{
						// The screen-on actions need the keyguard not to be restricting input. The
						// screen-off actions sit in the else-if, so they run only when the
						// keyguard is restricting input and the screen is off. For example, with
						// the screen on and input restricted, neither branch runs.
						if (!keyguardManager.inKeyguardRestrictedInputMode())
						{
							if (screenOn)
							{
								// Wi-Fi is switched on only when airplane mode is off and Wi-Fi is
								// currently disabled.
								if (smartWifi && turnOnWifi && !isAirplaneModeOn(appContext) && !wifiManager.isWifiEnabled())
									wifiManager.setWifiEnabled(true);
								// Bluetooth and NFC are turned on only when the extra-optimization
								// switch is set.
								if (extraOptimization)
								{					
									if (turnOnBluetooth
										&& bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
										bluetoothAdapter.enable();
									if (turnOnNfc && nfcAdapter != null && Shell.SU.available())
									{
										Shell.SU.run(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
														? "service call nfc 6" : "service call nfc 5");
									}
								}
							}
						}
						else if (!screenOn)
						{
							// With wifiProtection set, Wi-Fi is disabled only when it is on and
							// not connected to a Wi-Fi network; without it, being on is enough.
							if (smartWifi && turnOffWifi
								&& (wifiProtection ? !wifiConnected && wifiManager.isWifiEnabled()
								: wifiManager.isWifiEnabled()))
								wifiManager.setWifiEnabled(false);
							// Screen-off muting uses setStreamMute on every release, unlike the
							// charger branch above.
							if (smartSound)
							{
								if (muteSystemSound)
								{
									try
									{
										audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
									} 
									catch (SecurityException e)
									{
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
								if (muteNotificationSound)
								{
									try
									{
										audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
									} 
									catch (SecurityException e)
									{
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
							}
							if (extraOptimization)
							{
								if (turnOffScreenAutoRotate)
									setAutoRotate(appContext, false);
								if (turnOffBluetooth
									&& bluetoothAdapter != null && bluetoothAdapter.isEnabled())
									bluetoothAdapter.disable();
								if (turnOffNfc && nfcAdapter != null && Shell.SU.available())
								{
									// The condition is written with "< KITKAT", but it picks the
									// same code for each release as the charger branch: KitKat and
									// later get one code, older releases the other.
									Shell.SU.run(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
													? "service call nfc 4" : "service call nfc 5");
								}
							}
						}
						// The battery rules run whatever the screen and keyguard outcome was, but
						// only when the charger branch was not taken.
						if (extraOptimization)
						{
							// At 10 percent or below, the ringer goes silent and airplane mode is
							// switched on; at 11 or above, the ringer returns to normal and
							// airplane mode is switched off.
							if (batteryPercent <= 10)
							{
								if (silentMode && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
								{
									try
									{
										audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									}
									catch (SecurityException e)
									{
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
								if (turnOnAirplaneMode && !isAirplaneModeOn(appContext)
									&& Shell.SU.available())
								{
									// The global setting is written first and the AIRPLANE_MODE
									// broadcast is sent after it, so receivers read the new value;
									// both commands run in one root session.
									final String[] commands =
									{
										"settings put global " + Settings.Global.AIRPLANE_MODE_ON + " 1",
										"am broadcast -a android.intent.action.AIRPLANE_MODE"
									};
									Shell.SU.run(commands);
								}
							} 
							else if (batteryPercent >= 11)
							{
								if (normalMode && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
								{
									try
									{
										audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
									} 
									catch (SecurityException e)
									{
										Log.e("error", "Device not allow us to change volume settings");
									}
								}
								if (turnOffAirplaneMode && isAirplaneModeOn(appContext) && Shell.SU.available())
								{
									final String[] commands =
									{
										"settings put global " + Settings.Global.AIRPLANE_MODE_ON + " 0",
										"am broadcast -a android.intent.action.AIRPLANE_MODE"
									};
									Shell.SU.run(commands);
								}
							}
						}
					}
				}
			}
			else if (powerCharging && isPowerConnected())
			{
				// Pre-M charger rules, the same as the M branch except that muting uses
				// setStreamMute.
				if (pcTurnOffGps
					&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
				{
					if (Shell.SU.available())
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							final String[] gpsStatus = 
							{
								"settings put secure location_providers_allowed -wifi",
								"settings put secure location_providers_allowed -network",
								"settings put secure location_providers_allowed -gps"
							};
							Shell.SU.run(gpsStatus);
						}
						else
							Shell.SU.run("settings put secure location_providers_allowed ''");
					}
				}
				if (pcTurnOffMobileData && Shell.SU.available()
					&& isMobileDataEnabled())
					Shell.SU.run("svc data disable");
				if (pcTurnOffNfc
					&& nfcAdapter != null  && Shell.SU.available())
				{
					Shell.SU.run(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
									? "service call nfc 5" : "service call nfc 4");
				}
				if (pcTurnOffWifi && wifiManager.isWifiEnabled())
					wifiManager.setWifiEnabled(false);
				if (pcTurnOffBluetooth
					&& bluetoothAdapter != null && bluetoothAdapter.isEnabled())
					bluetoothAdapter.disable();
				if (pcMuteSystemSound)
				{
					try
					{
						audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
					} 
					catch (SecurityException e)
					{
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				if (pcMuteNotificationSound)
				{
					try
					{
						audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
					} 
					catch (SecurityException e)
					{
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				if (pcMuteAlarm)
				{
					try
					{
						audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
					} 
					catch (SecurityException e)
					{
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				if (pcMuteMusic)
				{
					try
					{
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
					} 
					catch (SecurityException e)
					{
						Log.e("error", "Device not allow us to change volume settings");
					}
				}
				if (pcTurnOffScreenAutoRotate)
					setAutoRotate(appContext, false);
			}
			else
			{
				// Pre-M screen rules, with the same keyguard and screen pairing as the M branch.
				if (!keyguardManager.inKeyguardRestrictedInputMode())
				{
					if (screenOn)
					{
						if (smartWifi && turnOnWifi && !isAirplaneModeOn(appContext) && !wifiManager.isWifiEnabled())
							wifiManager.setWifiEnabled(true);
						if (extraOptimization)
						{					
							if (turnOnBluetooth
								&& bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
								bluetoothAdapter.enable();
							if (turnOnNfc && nfcAdapter != null && Shell.SU.available())
							{
								Shell.SU.run(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
												? "service call nfc 6" : "service call nfc 5");
							}
						}
					}
				}
				else if (!screenOn)
				{
					if (smartWifi && turnOffWifi
						&& (wifiProtection ? !wifiConnected && wifiManager.isWifiEnabled()
						: wifiManager.isWifiEnabled()))
						wifiManager.setWifiEnabled(false);
					if (smartSound)
					{
						if (muteSystemSound)
						{
							try
							{
								audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (muteNotificationSound)
						{
							try
							{
								audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
					}
					if (extraOptimization)
					{
						if (turnOffScreenAutoRotate)
							setAutoRotate(appContext, false);
						if (turnOffBluetooth
							&& bluetoothAdapter != null && bluetoothAdapter.isEnabled())
							bluetoothAdapter.disable();
						if (turnOffNfc && nfcAdapter != null && Shell.SU.available())
						{
							Shell.SU.run(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
											? "service call nfc 4" : "service call nfc 5");
						}
					}
				}
				// Pre-M battery rules with the same 10 and 11 percent thresholds.
				if (extraOptimization)
				{
					if (batteryPercent <= 10)
					{
						if (silentMode && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
						{
							try
							{
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							}
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (turnOnAirplaneMode && !isAirplaneModeOn(appContext) && Shell.SU.available())
						{
							final String[] commands =
							{
								"settings put global " + Settings.Global.AIRPLANE_MODE_ON + " 1",
								"am broadcast -a android.intent.action.AIRPLANE_MODE"
							};
							Shell.SU.run(commands);
						}
					} 
					else if (batteryPercent >= 11)
					{
						if (normalMode && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
						{
							try
							{
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							} 
							catch (SecurityException e)
							{
								Log.e("error", "Device not allow us to change volume settings");
							}
						}
						if (turnOffAirplaneMode && isAirplaneModeOn(appContext) && Shell.SU.available())
						{
							final String[] commands =
							{
								"settings put global " + Settings.Global.AIRPLANE_MODE_ON + " 0",
								"am broadcast -a android.intent.action.AIRPLANE_MODE"
							};
							Shell.SU.run(commands);
						}
					}
				}
			}
			// The governor step needs root. With lightningCharge on and power connected, the
			// power-save profile is used whatever mode is chosen. Otherwise the first set mode in
			// the order performance, balance, power save is applied, and none when all three are
			// off.
			if (Shell.SU.available())
			{
				if (lightningCharge && isPowerConnected())
					applyPowerSaveProfile();
				else
				{
					if (performanceMode)
						applyPerformanceProfile();
					else if (balanceMode)
						applyBalanceProfile();
					else if (powerSaveMode)
						applyPowerSaveProfile(); 
				}
			}
		} 
		else
		{
			// The suppression flag is cleared so that the next creation runs the startup actions
			// again.
			preferencesEditor.putBoolean("ShouldDisableStartupInitialize", false);
			preferencesEditor.apply();
		}
	}
	
	/**
	 * Clears isRunning and removes the foreground notification unless SilentService is now true.
	 * It cancels both sync schedules when the separate "SmartSyncSwitcher" store has its switch
	 * on, then unregisters the four receivers registered in onCreate.
	 */
	@Override
	public void onDestroy()
	{
		isRunning = false;
		silentService = preferences.getBoolean("SilentService", false);
		if (!silentService)
			stopForeground(true);
		if (appContext.getSharedPreferences("SmartSyncSwitcher", Context.MODE_PRIVATE)
			.getBoolean("SmartSyncSwitcher", false))
		{
			smartSyncDisable.cancelSync(appContext);
			smartSyncEnable.cancel(appContext);
		}
		screenOffReceiver.unregister();
		powerStateReceiver2.unregister();
		smartBatteryReceiver.unregister();
		powerStateReceiver.unregister();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed; because all
		// work is in onCreate, recreation reapplies the rules with a fresh snapshot of state.
		return START_STICKY;
	}
}
