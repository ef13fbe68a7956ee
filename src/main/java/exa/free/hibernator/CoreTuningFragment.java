/*
 * Lets a rooted user choose one of three CPU core modes (performance, balance or power save) by
 * writing a governor name, and for userspace a fixed speed, into cpu0's cpufreq files through a
 * root shell. On resume it rereads the NonSystemDefault flag, registers a battery receiver and
 * starts RootCheckTask, which either starts InitTask or swaps in the dashboard. InitTask probes
 * which governors the kernel lists, flips to the controls and reapplies the saved mode; only after
 * that does `initialized` let the three switches act. Each switch runs a task that writes a
 * governor and stores its mode in shared preferences, and turning a switch off runs RevertTask
 * back to a balance governor.
 */
package exa.free.hibernator;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.chainfire.libsuperuser.Application;
import eu.chainfire.libsuperuser.Shell;

import app.free.brightness.DashboardFragment;

import app.free.brightness.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * State is split between static flags, which outlive any one instance, and instance fields, which
 * are filled in onCreateView and onResume and then read by the tasks and the battery receiver.
 */
public class CoreTuningFragment extends Fragment {
	
	/**
	 * Set only by RootCheckTask and cleared in onPause, so each resume repeats the root check
	 * before InitTask can run.
	 */
	private static boolean rootGranted;
	/**
	 * These three flags are set to true by InitTask when the matching finder returns null, and no
	 * code here sets them back to false. Because they are static, they stay set for the life of
	 * the process across new instances of this fragment.
	 */
	private static boolean performanceUnavailable;
	private static boolean balanceUnavailable;
	private static boolean powerSaveUnavailable;
	/**
	 * True once any of the three finders returns a governor name; InitTask uses it to decide
	 * whether to flip to the control page at all.
	 */
	private boolean governorFound = false;
	/**
	 * Starts true and is set to false by getCurrentGovernor when scaling_setspeed does not parse.
	 * From then on, for this instance, a userspace governor no longer maps to performance or power
	 * save.
	 */
	private boolean setspeedAvailable = true;
	/**
	 * The raw EXTRA_PLUGGED value from the last battery broadcast. It is -1 when the extra is
	 * absent.
	 */
	int plugged;
	/**
	 * True only for AC or USB power, so any other plugged value, including -1, counts as not
	 * charging.
	 */
	boolean charging;
	Context context;
	FragmentTransaction transaction;
	Fragment contentFragment;
	ViewFlipper flipper;
	/**
	 * The three mode flags and lightningCharge are loaded from preferences in onCreateView and are
	 * not assigned anywhere else.
	 */
	boolean performanceMode;
	boolean balanceMode;
	boolean powerSaveMode;
	boolean lightningCharge;
	TextView statusText;
	Switch performanceSwitch, balanceSwitch, powerSaveSwitch;
	// Switch listeners only act once the initial state has been applied
	protected boolean initialized = false;
	/**
	 * Both point at the private GlobalPreferences file. The single editor is shared by the switch
	 * listeners on the main thread and by the tasks in the background, and every write goes
	 * through apply.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Holds the mode name returned by getCurrentGovernor ("performance", "balance", "powersave" or
	 * null), not a raw governor name. It is read once, during InitTask.
	 */
	String lastGovernor;
	/**
	 * Reread in onResume. The tuning tasks store true and RevertTask stores false, and a saved
	 * balance mode is reapplied only while this is true.
	 */
	boolean nonSystemDefault;
	
	/**
	 * Reads the first line of the available-governors list and prefers "performance", then
	 * "userspace", otherwise returns null. The chmod runs through root first so the app can open
	 * the file. Matching uses contains, so for the line "interactive userspace powersave
	 * performance" the result is "performance".
	 */
	protected String findPerformanceGovernor() {
		File cpuList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
		if (cpuList.exists() && cpuList.isFile()){
			Shell.SU.run("chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors" + "\"");
			try {
				BufferedReader curReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"));
				String cpuString = curReader.readLine();
				curReader.close();
					// Both names are found by substring, so the order of the checks sets the
					// preference when a kernel lists more than one of them.
					if (cpuString.contains("performance")) {
						return "performance";
					}else if (cpuString.contains("userspace")) {
						return "userspace";
					}
					} catch (IOException ex){
					Log.e("error", "Failed to read Available CPU Governor Info");
				}
			}
		return null;
	}
		
	/**
	 * Picks the first match in this order: elementalx, interactivex, interactive, ondemandx,
	 * ondemand. Because "interactivex" contains "interactive" and "ondemandx" contains "ondemand",
	 * the x variants must be tested first or they could never be returned. For the line "ondemandx
	 * conservative performance" the result is "ondemandx".
	 */
	protected String findBalanceGovernor() {
		File cpuList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
		if (cpuList.exists() && cpuList.isFile()){
			Shell.SU.run("chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors" + "\"");
			try {
				BufferedReader curReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"));
				String cpuString = curReader.readLine();
				curReader.close();
					if (cpuString.contains("elementalx")) {
						return "elementalx";
					}else if (cpuString.contains("interactivex")) {
						return "interactivex";
					}else if (cpuString.contains("interactive")) {
						return "interactive";
					}else if(cpuString.contains("ondemandx")) {
						return "ondemandx";
					}else if(cpuString.contains("ondemand")) {
						return "ondemand";
					}
					} catch (IOException ex){
					Log.e("error", "Failed to read Available CPU Governor Info");
				}
			}
			return null;
		}
	
	/**
	 * Prefers powersave, then conservative, then userspace. When userspace is the only match here
	 * and for performance, both modes use the same governor, and only the speed that the task pins
	 * tells them apart.
	 */
	protected String findPowerSaveGovernor() {
		File cpuList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
		if (cpuList.exists() && cpuList.isFile()){
			Shell.SU.run("chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors" + "\"");
			try {
				BufferedReader curReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"));
				String cpuString = curReader.readLine();
				curReader.close();
					if (cpuString.contains("powersave")) {
						return "powersave";
					}else if (cpuString.contains("conservative")) {
						return "conservative";
					}else if (cpuString.contains("userspace")) {
						return "userspace";
					}
					} catch (IOException ex){
					Log.e("error", "Failed to read Available CPU Governor Info");
				}
			}
		return null;
	}
	
	// Maps the active governor (and the userspace set speed) to "performance", "balance" or "powersave"
	protected String getCurrentGovernor() {
		// The governor name is read directly from the file, while the three frequency values are
		// read with cat through the root shell.
		File cpuList = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		if (cpuList.exists() && cpuList.isFile()){
			Shell.SU.run("chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"");
			try {
				BufferedReader curReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
				String curGovernor = curReader.readLine();
				curReader.close();
				// Each shell call returns a list of output lines, and the lines are joined with no
				// separator. A one-line sysfs value such as 1512000 therefore becomes the string
				// "1512000". A null list leaves its builder empty.
				List<String> curMFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
				List<String> curLFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
				List<String> curSetspeed = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed"});
				StringBuilder maxFreqBuilder = new StringBuilder();
				StringBuilder minFreqBuilder = new StringBuilder();
				StringBuilder setSpeedBuilder = new StringBuilder();
				if (curMFreq != null) {
					for (String tmpMFreq : curMFreq) {
						maxFreqBuilder.append(tmpMFreq);
					}
				}
				if (curLFreq != null) {
					for (String tmpLFreq : curLFreq) {
						minFreqBuilder.append(tmpLFreq);
					}
				}
				if (curSetspeed != null) {
					for (String tmpFreq : curSetspeed) {
						setSpeedBuilder.append(tmpFreq);
					}
				}
				
				// max and min must parse as integers; an empty or non-numeric read is handled
				// below like a failed read.
				int max = Integer.valueOf(maxFreqBuilder.toString());
				int min = Integer.valueOf(minFreqBuilder.toString());
				int setSpeed;
				try {
					// scaling_setspeed only holds a number while userspace is active; other
					// governors leave it unreadable, so a parse failure falls back to setSpeed = 0.
					setSpeed = Integer.valueOf(setSpeedBuilder.toString());
				}catch(NumberFormatException e) {
					setspeedAvailable = false;
					Log.e("error", "scaling_setspeed currently is not activated");
					setSpeed = 0;
				}
				
				// Worked example: with max 1512000 and min 300000, userspace with setSpeed 1512000
				// maps to performance and with setSpeed 300000 maps to powersave. Any speed in
				// between matches no branch, and null is returned.
				if (setspeedAvailable) {
					if (curGovernor.contains("performance") || (curGovernor.contains("userspace") && setSpeed == max)) {
						return "performance";
					}else if (curGovernor.contains("elementalx") || curGovernor.contains("interactivex")
							|| curGovernor.contains("interactive") || curGovernor.contains("ondemand")
							|| curGovernor.contains("ondemandx")) {
						return "balance";
					}else if (curGovernor.contains("powersave") || curGovernor.contains("conservative") ||
							(curGovernor.contains("userspace") && setSpeed == min)) {
						return "powersave";
					}
				}else {
					if (curGovernor.contains("performance")) {
						return "performance";
					}else if (curGovernor.contains("elementalx") || curGovernor.contains("interactivex")
							|| curGovernor.contains("interactive") || curGovernor.contains("ondemand")
							|| curGovernor.contains("ondemandx")) {
						return "balance";
					}else if (curGovernor.contains("powersave") || curGovernor.contains("conservative")) {
						return "powersave";
					}
				}
			}catch (IOException | NumberFormatException ex){
				Log.e("error", "Failed to read Current CPU Governor Info");
			}
		}
		
		// Null is returned when the file is missing, the read fails, or the governor matches no
		// known name; callers compare it as an unknown governor.
		return null;
	}
	
	/**
	 * Probes the kernel's governors off the main thread behind a modal dialog, then applies the
	 * result to the view on the main thread.
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {
		final ViewGroup parentView = null;
		private AlertDialog.Builder dialogBuilder = null;
		private AlertDialog dialog = null;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			// From Android O on, a custom progress layout is shown in an AlertDialog; older
			// versions use ProgressDialog. onPostExecute makes the same SDK check, so it dismisses
			// whichever of the two was created.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialogBuilder = new AlertDialog.Builder(getActivity());
				dialog = dialogBuilder.create();
				// Passing a null parent returns the inflated layout unattached; it is then handed
				// to the dialog with setView.
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
				dialog.setView(dialogView);
				dialog.setCancelable(false);
				dialog.show();
				TextView myMsg = (TextView) dialogView.findViewById(R.id.textView);
				myMsg.setText(R.string.working);
			}else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.working));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Shell.SU.available()) {
				// lastGovernor is captured only when some governor of a known kind exists. Each
				// finder call reruns the chmod and rereads the file, so this block reads the list
				// up to six times.
				if (findPerformanceGovernor() != null || findBalanceGovernor() != null || findPowerSaveGovernor() != null) {
					governorFound = true;
					lastGovernor = getCurrentGovernor();
				}
				// Each unavailability flag is set separately, so for example a kernel with only
				// ondemand leaves balance enabled and disables the other two.
				if (findPerformanceGovernor() == null) {
					performanceUnavailable = true;
				}
				if (findBalanceGovernor() == null) {
					balanceUnavailable = true;
				}
				if (findPowerSaveGovernor() == null) {
					powerSaveUnavailable = true;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When the fragment is not visible, the dialog is left open and initialized stays
			// false, so the switches keep ignoring changes until the next resume.
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				}else {
					progressDialog.dismiss();
				}
				// Without any known governor the flipper keeps its current child, and no switch is
				// configured.
				if (governorFound) {
					flipper.setDisplayedChild(1);
					// Lightning charge takes precedence when its preference is on, the device is
					// charging on AC or USB, and the mode read at startup is powersave. Every
					// branch below disables its switch; for the performance and balance switches
					// the text changes when their governor is available, and for power save it
					// changes when powerSaveUnavailable is false.
					if (lightningCharge && charging && "powersave".equals(lastGovernor)){
						statusText.setText(R.string.managed_by_lc);
						if (performanceUnavailable) {
							performanceSwitch.setEnabled(false);
						}else {
							performanceSwitch.setEnabled(false);
							performanceSwitch.setText(R.string.not_available);
						}
						if (balanceUnavailable) {
							balanceSwitch.setEnabled(false);
						}else {
							balanceSwitch.setEnabled(false);
							balanceSwitch.setText(R.string.not_available);
						}
						if (!powerSaveUnavailable) {
							powerSaveSwitch.setEnabled(false);
							powerSaveSwitch.setText(R.string.not_available);
						}else {
							powerSaveSwitch.setEnabled(false);
						}
						}else {
						// Each saved mode is checked in turn. If its governor exists and the live
						// mode differs, the matching task rewrites it; if they already match, the
						// switch is checked and the other two are disabled. Each
						// getCurrentGovernor call here runs root shell commands on the main
						// thread.
						statusText.setText(R.string.set_core_mode_to);
						if (performanceUnavailable) {
							performanceSwitch.setEnabled(false);
						}else {
							if (performanceMode) {
								if (!"performance".equals(getCurrentGovernor())) {
									new PerformanceTask().execute();
								}else {
									// initialized is still false at this point, so checking the
									// switch does not reach the listener's task and preference
									// code.
									performanceSwitch.setChecked(true);
									balanceSwitch.setEnabled(false);
									powerSaveSwitch.setEnabled(false);
								}
							}
						}
						if (balanceUnavailable) {
							balanceSwitch.setEnabled(false);
						}else {
							// A saved balance mode also needs nonSystemDefault. After a revert has
							// stored false, BalanceMode alone neither starts a task nor checks the
							// switch.
							if (balanceMode && nonSystemDefault) {
								if (!"balance".equals(getCurrentGovernor())) {
									new BalanceTask().execute();
								}else {
									balanceSwitch.setChecked(true);
									performanceSwitch.setEnabled(false);
									powerSaveSwitch.setEnabled(false);
								}
							}
						}
						if (powerSaveUnavailable) {
							powerSaveSwitch.setEnabled(false);
						}else {
							if (powerSaveMode) {
								if (!"powersave".equals(getCurrentGovernor())) {
									new PowerSaveTask().execute();
								}else {
									powerSaveSwitch.setChecked(true);
									performanceSwitch.setEnabled(false);
									balanceSwitch.setEnabled(false);
								}
							}
						}
					}
				}
			initialized = true;	
			}
		}
	
	}
	
	/**
	 * Switches cpu0 to the performance governor. Where only userspace is offered, it selects
	 * userspace and pins scaling_setspeed to the current maximum frequency.
	 */
	private class PerformanceTask extends AsyncTask<Void, Void, Void> {
		final ViewGroup parentView = null;
		private AlertDialog.Builder dialogBuilder = null;
		private AlertDialog dialog = null;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialogBuilder = new AlertDialog.Builder(getActivity());
				dialog = dialogBuilder.create();
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
				dialog.setView(dialogView);
				dialog.setCancelable(false);
				dialog.show();
				TextView myMsg = (TextView) dialogView.findViewById(R.id.textView);
				myMsg.setText(R.string.switching_to_performance);
			}else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.switching_to_performance));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (Shell.SU.available()) {
				if (findPerformanceGovernor().equals("performance")) {
					// The file is opened to mode 755 for the write and set back to 444 afterwards.
					// Every governor write in this class follows the same chmod, echo, chmod
					// sequence.
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
					}else if (findPerformanceGovernor().equals("userspace")){
					// userspace governor: pin the set speed to the maximum frequency
					List<String> curFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
					// If scaling_max_freq reads 1512000, the last command writes 1512000 into
					// scaling_setspeed. If the read is empty or not numeric, Integer.valueOf
					// throws while the command array is being built, so none of the four commands
					// run and the governor stays unchanged.
					StringBuilder builder = new StringBuilder();
					if (curFreq != null) {
						for (String tmpFreq : curFreq) {
							builder.append(tmpFreq);
						}	
					}
					try {
						Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
								"echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
								"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
								"echo \"\"" + Integer.valueOf(builder.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
					}catch(NumberFormatException e) {
						Log.e("error", "Failed to read CPU Frequency Info");
					}
					}
				// Stored after any attempt while root is available, whichever branch ran. This
				// true value is what later lets a saved balance mode be reapplied.
				editor.putBoolean("NonSystemDefault", true);
				editor.apply();
				}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// As in InitTask, the dialog is dismissed only while the fragment is visible.
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				}else {
					progressDialog.dismiss();
				}
			}
		}
		
	}
	
	/**
	 * Writes whichever balance governor findBalanceGovernor prefers. Each else-if calls the finder
	 * again, rerunning the chmod and the read; for example, when the finder returns "ondemand",
	 * the first three comparisons fail and the fourth writes ondemand.
	 */
	private class BalanceTask extends AsyncTask<Void, Void, Void> {
		final ViewGroup parentView = null;
		private AlertDialog.Builder dialogBuilder = null;
		private AlertDialog dialog = null;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialogBuilder = new AlertDialog.Builder(getActivity());
				dialog = dialogBuilder.create();
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
				dialog.setView(dialogView);
				dialog.setCancelable(false);
				dialog.show();
				TextView myMsg = (TextView) dialogView.findViewById(R.id.textView);
				myMsg.setText(R.string.switching_to_balance);
			}else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.switching_to_balance));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (Shell.SU.available()) {
				if (findBalanceGovernor().equals("elementalx")) {
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
						"echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if (findBalanceGovernor().equals("interactivex")){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if (findBalanceGovernor().equals("interactive")){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if (findBalanceGovernor().equals("ondemand")){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if (findBalanceGovernor().equals("ondemandx")){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}
				editor.putBoolean("NonSystemDefault", true);
				editor.apply();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				}else {
					progressDialog.dismiss();
				}
			}
		}
		
	}

	/**
	 * Mirrors PerformanceTask for the low end: powersave or conservative is written directly,
	 * while userspace is pinned to scaling_min_freq.
	 */
	private class PowerSaveTask extends AsyncTask<Void, Void, Void> {
		final ViewGroup parentView = null;
		private AlertDialog.Builder dialogBuilder = null;
		private AlertDialog dialog = null;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialogBuilder = new AlertDialog.Builder(getActivity());
				dialog = dialogBuilder.create();
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
				dialog.setView(dialogView);
				dialog.setCancelable(false);
				dialog.show();
				TextView myMsg = (TextView) dialogView.findViewById(R.id.textView);
				myMsg.setText(R.string.switching_to_power_save);
			}else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.switching_to_power_save));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (Shell.SU.available()) {
				if(findPowerSaveGovernor().equals("powersave")) {
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if(findPowerSaveGovernor().equals("conservative")) {
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if(findPowerSaveGovernor().equals("userspace")) {
					// userspace governor: pin the set speed to the minimum frequency
					List<String> curFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
					StringBuilder builder = new StringBuilder();
					if (curFreq != null) {
						for (String tmpFreq : curFreq) {
							builder.append(tmpFreq);
						}	
					}
					try {
						Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
								"echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
								"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
								"echo \"\"" + Integer.valueOf(builder.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
					}catch(NumberFormatException e) {
						Log.e("error", "Failed to read CPU Frequency Info");
					}
				}
				// As with the other tuning tasks, NonSystemDefault becomes true whenever root is
				// available.
				editor.putBoolean("NonSystemDefault", true);
				editor.apply();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				}else {
					progressDialog.dismiss();
				}
			}
		}
		
	}
	
	/**
	 * Every switch that is turned off runs this task, so leaving performance or power save ends on
	 * the preferred balance governor. The governor active before tuning is not read or restored;
	 * lastGovernor is not used here.
	 */
	private class RevertTask extends AsyncTask<Void, Void, Void> {
		final ViewGroup parentView = null;
		private AlertDialog.Builder dialogBuilder = null;
		private AlertDialog dialog = null;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialogBuilder = new AlertDialog.Builder(getActivity());
				dialog = dialogBuilder.create();
				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
				dialog.setView(dialogView);
				dialog.setCancelable(false);
				dialog.show();
				TextView myMsg = (TextView) dialogView.findViewById(R.id.textView);
				myMsg.setText(R.string.reverting);
			}else {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.reverting));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (Shell.SU.available()) {
				// Without a balance governor there is nothing to revert to, and no branch runs.
				if ("elementalx".equals(findBalanceGovernor())) {
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
						"echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
						"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if ("interactivex".equals(findBalanceGovernor())){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if ("interactive".equals(findBalanceGovernor())){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if ("ondemand".equals(findBalanceGovernor())){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}else if ("ondemandx".equals(findBalanceGovernor())){
					Shell.SU.run(new String[]{"chmod \"755\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\"",
							"echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
							"chmod \"444\" \"" + "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\""});
				}
				// Storing false means that on the next resume a saved BalanceMode is not reapplied
				// until another tuning task stores true again.
				editor.putBoolean("NonSystemDefault", false);
				editor.apply();
				}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isVisible()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog.dismiss();
				}else {
					progressDialog.dismiss();
				}
			}
		}
		
	}
	
	/**
	 * Runs the root availability check in the background, then chooses the next step on the main
	 * thread.
	 */
	private class RootCheckTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (Shell.SU.available()) {
				// Nothing here sets the flag back to false; only onPause clears it.
				rootGranted = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Nothing is left to do once the user has left this screen. Without root, a toast is
			// shown, this screen leaves the back stack (so going back never lands on it again) and
			// the dashboard is shown in its place, added to the back stack.
			if (!isAdded()) return;
			if (rootGranted) {
				new InitTask().execute();
			}else {
				// The toast uses the application context captured in onCreateView.
				Application.toast(context, getString(R.string.root_access_denied));
				getFragmentManager().popBackStack();
				transaction = getFragmentManager().beginTransaction();
				contentFragment = new DashboardFragment();
				transaction.replace(R.id.fragmentHolder,contentFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
		
	}
	
	// Re-applies the chosen core mode whenever the charging state changes
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to -1 when missing. For example, BATTERY_PLUGGED_USB makes
			// charging true, while any other value leaves it false.
			plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			charging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
			// getCurrentGovernor() returns null for an unknown governor, which matches no mode; this
			// also runs before InitTask has finished if a broadcast arrives early.
			if (lightningCharge && charging && "powersave".equals(getCurrentGovernor())){
				// Same lightning charge handling as in InitTask, but here it uses the live mode
				// instead of lastGovernor.
				statusText.setText(R.string.managed_by_lc);
				if (performanceUnavailable) {
					performanceSwitch.setEnabled(false);
				}else {
					performanceSwitch.setEnabled(false);
					performanceSwitch.setText(R.string.not_available);
				}
				if (balanceUnavailable) {
					balanceSwitch.setEnabled(false);
				}else {
					balanceSwitch.setEnabled(false);
					balanceSwitch.setText(R.string.not_available);
				}
				if (!powerSaveUnavailable) {
					powerSaveSwitch.setEnabled(false);
					powerSaveSwitch.setText(R.string.not_available);
				}else {
					powerSaveSwitch.setEnabled(false);
				}
				}else {
				// Battery broadcasts also arrive on level and status changes, so this reapplies a
				// saved mode whenever the live governor no longer matches it. If the listeners are
				// already active and the switch was unchecked, setChecked(true) fires the
				// listener, which starts the matching task and stores the mode again.
				statusText.setText(R.string.set_core_mode_to);
				if (performanceUnavailable) {
					performanceSwitch.setEnabled(false);
				}else {
					if (performanceMode) {
						if (!"performance".equals(getCurrentGovernor())) {
							new PerformanceTask().execute();
						}else {
							performanceSwitch.setChecked(true);
							balanceSwitch.setEnabled(false);
							powerSaveSwitch.setEnabled(false);
						}
					}
				}
				if (balanceUnavailable) {
					balanceSwitch.setEnabled(false);
				}else {
					// As in InitTask, a saved balance mode is reapplied only while
					// nonSystemDefault is true.
					if (balanceMode && nonSystemDefault) {
						if (!"balance".equals(getCurrentGovernor())) {
							new BalanceTask().execute();
						}else {
							balanceSwitch.setChecked(true);
							performanceSwitch.setEnabled(false);
							powerSaveSwitch.setEnabled(false);
						}
					}
				}
				if (powerSaveUnavailable) {
					powerSaveSwitch.setEnabled(false);
				}else {
					if (powerSaveMode) {
						if (!"powersave".equals(getCurrentGovernor())) {
							new PowerSaveTask().execute();
						}else {
							powerSaveSwitch.setChecked(true);
							performanceSwitch.setEnabled(false);
							balanceSwitch.setEnabled(false);
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Inflates the view, loads the saved modes and wires the three switches; no governor is
	 * touched until onResume starts the tasks.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.core_tuning);
		View rootView = inflater.inflate(R.layout.core_tuning, container, false);
		// The application context is used to register and unregister the receiver and to reach
		// preferences. Unregistering must use the same context that registered the receiver.
		context = getActivity().getApplicationContext();
		flipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
		prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// These fields are read only here. The listeners update the preferences but not these
		// fields, so the reapply logic in InitTask and the receiver keeps the values from the last
		// view creation.
		performanceMode = prefs.getBoolean("PerformanceMode", false);
		balanceMode = prefs.getBoolean("BalanceMode", false);
		powerSaveMode = prefs.getBoolean("PowerSaveMode", false);
		lightningCharge = prefs.getBoolean("LightningCharge", false);
		performanceSwitch = (Switch) rootView.findViewById(R.id.switch1);
		balanceSwitch = (Switch) rootView.findViewById(R.id.switch2);
		powerSaveSwitch = (Switch) rootView.findViewById(R.id.switch3);
		statusText = (TextView) rootView.findViewById(R.id.textView3);
		// When checked, this runs PerformanceTask, disables the other switches whose governors
		// exist and stores PerformanceMode true. When unchecked, it runs RevertTask, re-enables
		// them and stores false. Switches for missing governors are never re-enabled here.
		performanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						new PerformanceTask().execute();
						if (!balanceUnavailable) {
							balanceSwitch.setEnabled(false);
						}
						if (!powerSaveUnavailable) {
							powerSaveSwitch.setEnabled(false);
						}
						editor.putBoolean("PerformanceMode", true);
					}else {
						new RevertTask().execute();
						if (!balanceUnavailable) {
							balanceSwitch.setEnabled(true);
						}
						if (!powerSaveUnavailable) {
							powerSaveSwitch.setEnabled(true);
						}
						editor.putBoolean("PerformanceMode", false);	
					}
					// This apply and the tasks' own applies go through the same editor, so all of
					// them commit the pending edits.
					editor.apply();
				}
			}
		});
		
		// Same pattern as the performance switch, with BalanceTask and the BalanceMode key.
		balanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						new BalanceTask().execute();
						if (!performanceUnavailable) {
							performanceSwitch.setEnabled(false);
						}
						if (!powerSaveUnavailable) {
							powerSaveSwitch.setEnabled(false);
						}
						editor.putBoolean("BalanceMode", true);
					}else {
						new RevertTask().execute();
						if (!performanceUnavailable) {
							performanceSwitch.setEnabled(true);
						}
						if (!powerSaveUnavailable) {
							powerSaveSwitch.setEnabled(true);
						}
						editor.putBoolean("BalanceMode", false);	
					}
					editor.apply();
				}
			}
			
		});
		
		// Same pattern, with PowerSaveTask and the PowerSaveMode key.
		powerSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (initialized) {
					if (isChecked) {
						new PowerSaveTask().execute();
						if (!performanceUnavailable) {
							performanceSwitch.setEnabled(false);
						}
						if (!balanceUnavailable) {
							balanceSwitch.setEnabled(false);
						}
						editor.putBoolean("PowerSaveMode", true);
					}else {
						new RevertTask().execute();
						if (!performanceUnavailable) {
							performanceSwitch.setEnabled(true);
						}
						if (!balanceUnavailable) {
							balanceSwitch.setEnabled(true);
						}
						editor.putBoolean("PowerSaveMode", false);	
					}
					editor.apply();
				}
			}
		});
		return rootView;
	}
	
	/**
	 * Clearing both flags forces the root check and InitTask to run again on resume, and keeps the
	 * listeners inactive until then. Unregistering a receiver that was not registered throws
	 * IllegalArgumentException, so this must stay paired with the registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		rootGranted = false;
		initialized = false;
		context.unregisterReceiver(batteryReceiver);
	}
 
	@Override
	public void onResume() {
		super.onResume();
		// Read before the tasks start, so InitTask and the receiver see the value stored by the
		// last tuning task or revert.
		nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering.
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The root check leads on to InitTask, so a resume reprobes the governors and reapplies
		// the saved mode.
		new RootCheckTask().execute();
	}
	
}
