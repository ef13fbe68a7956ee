package exa.free.processor;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import exa.free.worker.CoreEnableBalanceMode;
import exa.free.worker.CoreEnablePerformanceMode;
import exa.free.worker.CoreEnablePowersaveMode;
import exa.free.worker.LightningChargeActivate;
import exa.free.worker.LightningChargeDeactivate;
import exa.free.worker.TurnOffAirplaneMode;
import exa.free.worker.TurnOffGPS;
import exa.free.worker.TurnOffMobileData;
import exa.free.worker.TurnOffNFC;
import exa.free.worker.TurnOnAirplaneMode;
import exa.free.worker.TurnOnGPS;
import exa.free.worker.TurnOnMobileData;
import exa.free.worker.TurnOnNFC;

/**
 * A receiver that listens for screen, battery and power plug state changes
 * and starts the matching worker services according to the global
 * preferences.
 */
public class PowerStateReceiver2
		extends BroadcastReceiver {
	/**
	 * The filter is built once here and reused by register. The context passed in is the one used
	 * to register and unregister.
	 */
	public PowerStateReceiver2(final Context context) {
		this.context = context;
		intentFilter = new IntentFilter();
		this.intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter
				.addAction(Intent.ACTION_POWER_DISCONNECTED);
	}

	public void register() {
		context.registerReceiver(this, intentFilter);
	}

	public void unregister() {
		// This must use the same context as register. Android throws IllegalArgumentException for
		// a receiver that is not registered.
		context.unregisterReceiver(this);
	}

	/**
	 * Only AC and USB count as connected. Wireless charging, and -1 when no battery broadcast was
	 * available, are both treated as unplugged.
	 */
	protected boolean isPowerConnected() {
		// * Plugged into AC or USB?
		return pluggedState == BatteryManager.BATTERY_PLUGGED_AC
				|| pluggedState == BatteryManager.BATTERY_PLUGGED_USB;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// The workers are rebuilt on every broadcast, so each running check reads from a fresh
		// instance.
		lightningChargeActivate = new LightningChargeActivate();
		lightningChargeDeactivate = new LightningChargeDeactivate();
		corePerformanceMode = new CoreEnablePerformanceMode();
		coreBalanceMode = new CoreEnableBalanceMode();
		corePowersaveMode = new CoreEnablePowersaveMode();
		turnOnMobileDataMode = new TurnOnMobileData();
		turnOffMobileDataMode = new TurnOffMobileData();
		turnOnGpsMode = new TurnOnGPS();
		turnOffGpsMode = new TurnOffGPS();
		turnOnNfcMode = new TurnOnNFC();
		turnOffNfcMode = new TurnOffNFC();

		turnOffAirplaneModeWorker = new TurnOffAirplaneMode();
		turnOnAirplaneModeWorker = new TurnOnAirplaneMode();

		// * Read the sticky battery broadcast
		batteryStatus = context
				.registerReceiver(
						null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Are we charging / charged?
		pluggedState = batteryStatus == null ? -1 : batteryStatus.getIntExtra(
				BatteryManager.EXTRA_PLUGGED, -1);

		// The level in percent, which the airplane mode rules compare.
		batteryLevel = batteryStatus == null ? -1 : batteryStatus.getIntExtra(
				BatteryManager.EXTRA_LEVEL, -1) * 100F / batteryStatus.getIntExtra(
				BatteryManager.EXTRA_SCALE, 100);

		// * Get these handlers locally only once
		activityManager =
				(ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);

		audioManager =
				(AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);

		powerManager = (PowerManager) context
								.getSystemService(Context.POWER_SERVICE);

		nfcManager =
				(NfcManager) context
						.getSystemService(Context.NFC_SERVICE);

		// On devices without NFC hardware the default adapter can be null.
		nfcAdapter = nfcManager.getDefaultAdapter();

		keyguardManager =
				(KeyguardManager) context
						.getSystemService(Context.KEYGUARD_SERVICE);

		// * open the global parameter store
		preferences =
				context
						.getSharedPreferences(
								"GlobalPreferences",
								Context.MODE_PRIVATE);

		// All keys are read from GlobalPreferences with a default of false. A missing key
		// therefore disables its rule, and the key names must match the writer exactly.
		nonSystemDefault = preferences.getBoolean(
				"NonSystemDefault",
				false);

		// / Global master prefs

		performanceMode = preferences.getBoolean("PerformanceMode", false);

		balanceMode = preferences.getBoolean("BalanceMode", false);

		powerSaveMode = preferences.getBoolean("PowerSaveMode", false);

		// / Specific prefs

		lightningCharge = preferences
				.getBoolean("LightningCharge", false);

		pcTurnOffGps = preferences.getBoolean("PCTurnOffGPS",
				false);

		pcTurnOffMobileData = preferences.getBoolean(
				"PCTurnOffMobileData",
				false
				);

		pcTurnOffNfc = preferences.getBoolean("PCTurnOffNFC", false);

		turnOnAirplaneMode = preferences.getBoolean(
				"TurnOnAirplaneMode",
				false);

		turnOffAirplaneMode = preferences.getBoolean(
				"TurnOffAirplaneMode",
				false);

		turnOffNfc = preferences.getBoolean("TurnOffNFC", false);

		turnOnNfc = preferences.getBoolean("TurnOnNFC", false);

		powerCharging = preferences.getBoolean("PowerCharging", false);

		extraOptimization = preferences.getBoolean(
				"ExtraOptimization",
				false);

		smartGps = preferences.getBoolean("SmartGPS", false);

		turnOnGps = preferences.getBoolean("TurnOnGPS", false);

		turnOffGps = preferences.getBoolean("TurnOffGPS", false);

		smartWifi = preferences.getBoolean("SmartWifi", false);

		turnOnWifi = preferences.getBoolean("TurnOnWifi", false);

		smartCellular = preferences.getBoolean("SmartCellular", false);

		turnOnMobileData = preferences.getBoolean("TurnOnMobileData",
				false);

		turnOffMobileData = preferences.getBoolean("TurnOffMobileData",
				false);

		// isInteractive exists from API 20. Older releases fall back to isScreenOn, which it
		// replaces.
		screenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager
				.isInteractive() : powerManager.isScreenOn();

		// * Screen On
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)
				&& screenOn) {

			// GPS comes on only when both the smart GPS master switch and the turn-on rule are
			// set, and the worker is not already busy.
			if (// * Smart GPS
			smartGps &&
					turnOnGps
					// * Not working now
					&& !turnOnGpsMode.running
			) {

				Intent startTurnOnGPS =
						new Intent(context, TurnOnGPS.class);

				startTurnOnGPS
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOnGPS);

			} // * if (smartGps)

			// * Smart mobile data
			if (// * Smart cellular
				smartCellular
				&& turnOnMobileData
						&& !turnOnMobileDataMode.running
			) {
				// The same guard applies as for GPS: the smart cellular master switch, the turn-on
				// rule and an idle worker.
				Intent startTurnOnMobileData =
						new Intent(context, TurnOnMobileData.class);
				startTurnOnMobileData
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOnMobileData);

			} // * smartCellular

			// * Turn on NFC
			if (// * Extra optimization flag
				extraOptimization
						&& turnOnNfc
						&& !turnOnNfcMode.running
			) {
				// NFC rules hang off the extra optimization switch, not a dedicated smart NFC
				// switch.
				Intent startTurnOnNFC =
						new Intent(context, TurnOnNFC.class);
				startTurnOnNFC.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOnNFC);

			} // * extraOptimization of nfc turn on

		} // * User present

		// * Screen off, not during a call
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
				&& audioManager
						.getMode() != AudioManager.MODE_IN_CALL
						&& !screenOn
				) {

			// * Smart GPS
			if (smartGps &&
					turnOffGps
					// * Not working now
					&& !turnOffGpsMode.running
			) {
				// This is only reached when the screen went off outside a call, so GPS is not
				// dropped while a call keeps the display dark.
				Intent startTurnOffGPS =
						new Intent(context, TurnOffGPS.class);
				startTurnOffGPS
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOffGPS);

			} // * if (smartGps)

			// * Turn off mobile data
			if (// * Smart cellular
				smartCellular
				&& turnOffMobileData
				&& !turnOffMobileDataMode.running
			) {
				// Turn-off uses its own preference, so turning data off on screen-off can be
				// enabled without turning it on at unlock.
				Intent startTurnOffMobileData =
						new Intent(context, TurnOffMobileData.class);

				startTurnOffMobileData
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOffMobileData);

			} // * smartCellular

			// * Turn off NFC
			if (// * Extra optimization flag
				extraOptimization
						&& turnOffNfc
						&& !turnOffNfcMode.running
			) {
				// NFC is turned off on screen-off under the same extra optimization switch that
				// turns it on at unlock.
				Intent startTurnOffNFC =
						new Intent(context, TurnOffNFC.class);
				startTurnOffNFC.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOffNFC);
			}

		} // * Screen Off

		// Check battery level and turn on/turn off airplane mode
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)
				&& extraOptimization) {
			// The level is compared exactly, so each airplane mode rule fires at one level only:
			// off at 11, on at 10. Any other level passes through with no action.
			if (
			// * Turn off airplane mode
			turnOffAirplaneMode
					&& batteryLevel == 11.0F
							// * Worker not already running
							&& !turnOffAirplaneModeWorker.running
			) {
				Intent startTurnOffAirplaneMode = new Intent(
						context,
						TurnOffAirplaneMode.class);

				startTurnOffAirplaneMode
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOffAirplaneMode);

			} // * turnOffAirplaneMode

			// This runs after the turn-off check in the same broadcast. Both cannot fire together
			// because their levels differ.
			if (
			// * Turn on airplane mode
			turnOnAirplaneMode
					&& batteryLevel == 10.0F
							// * Worker not already running
							&& !turnOnAirplaneModeWorker.running
			) {
				Intent startTurnOnAirplaneMode = new Intent(
						context,
						TurnOnAirplaneMode.class);

				startTurnOnAirplaneMode
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOnAirplaneMode);

			} // * turnOnAirplaneMode

		}

		// Both the action and the plug state must agree. A connection whose sticky battery
		// broadcast reports wireless or -1 starts nothing here.
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)
				// * Are we charging / charged?
				&& isPowerConnected()) {

			// Lightning charge is activated on plug-in and deactivated on unplug under the same
			// LightningCharge preference.
			if (
			// * Lightning Charge
			lightningCharge
			// * Worker not already running
			&& !lightningChargeActivate.running
			) {

				Intent startLightningChargeActivate = new Intent(
						context,
						LightningChargeActivate.class);

				startLightningChargeActivate
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startLightningChargeActivate);

			}

			// * This trigger model when we insert the cable
			if (powerCharging) {
				// The plug-in rules only apply while PowerCharging is enabled. Each rule has its
				// own preference and is checked independently.
				if (
				// * Turn off GPS
				pcTurnOffGps
						// * Worker not already running
						&& !turnOffGpsMode.running
				) {
					Intent startTurnOffGps = new Intent(
							context,
							TurnOffGPS.class);

					startTurnOffGps
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startService(startTurnOffGps);

				} // * turnOffGps

				// When this rule fires, the unplug branch may turn mobile data back on.
				if (
				// * Turn off mobile data
				pcTurnOffMobileData
						// * Worker not already running
						&& !turnOffMobileDataMode.running
				) {
					Intent startTurnOffMobileData = new Intent(
							context,
							TurnOffMobileData.class);

					startTurnOffMobileData
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startService(startTurnOffMobileData);

				} // * turnOffMobileData

				if (
				// * Turn off NFC
				pcTurnOffNfc
						// * Worker not already running
						&& !turnOffNfcMode.running
				) {
					Intent startTurnOffNfc = new Intent(
							context,
							TurnOffNFC.class);
					startTurnOffNfc
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startService(startTurnOffNfc);

				} // * turnOffNfc

			} // * power_charging

		}

		// This mirrors the connect branch: the plug state must read as not AC or USB, so a
		// disconnect followed quickly by a reconnect can skip these workers.
		if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)

				// * Are we charging / charged?
				&& !isPowerConnected()) {

			if (
			// * Lightning Charge
			lightningCharge
					// * Worker not already running
					&& !lightningChargeDeactivate.running
			) {
				Intent startLightningChargeDeactivate = new Intent(
						context,
						LightningChargeDeactivate.class);

				startLightningChargeDeactivate
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startLightningChargeDeactivate);

			} // * lightningCharge

			// Mobile data comes back only if the plug-in rule turned it off and the smart Wifi
			// turn-on rule is not set. Because && binds tighter than ||, the last part reads
			// (screen on and unlocked) or smart cellular off. When smart cellular is on and the
			// screen is locked, the user-present branch turns data back on later instead.
			if (
			// * Mobile data was turned off on plug-in
			powerCharging &&
					pcTurnOffMobileData
			&&
			!(
			smartWifi && (turnOnWifi)
			) &&
			// * Unlocked by the user, or smart cellular not in charge
			(
			screenOn && !keyguardManager.inKeyguardRestrictedInputMode()
					|| !smartCellular
					) && !turnOnMobileDataMode.running
			) {

				Intent startTurnOnMobileData =
						new Intent(context, TurnOnMobileData.class);

				startTurnOnMobileData
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startService(startTurnOnMobileData);
			}

		}

	} // * onReceive ...

	// / The power save mode
	boolean powerSaveMode;

	// / Lightning charge
	boolean lightningCharge;

	// / turn off GPS on plug-in
	boolean pcTurnOffGps;

	// / turn off MobileData on plug-in
	boolean pcTurnOffMobileData;

	// / turn off Nfc on plug-in
	boolean pcTurnOffNfc;

	// / Turn on airplane mode
	boolean turnOnAirplaneMode;

	// / Turn off airplane mode
	boolean turnOffAirplaneMode;

	// / Turn off NFC
	boolean turnOffNfc;

	// / Turn on NFC
	boolean turnOnNfc;

	/**
	 * This is the master switch for the plug-in turn-off rules and for restoring mobile data on
	 * unplug.
	 */
	boolean powerCharging;

	// / Extra optimization
	boolean extraOptimization;

	// / GPS smart requirement
	boolean smartGps;

	// / Turn on
	boolean turnOnGps;

	// / Turn off
	boolean turnOffGps;

	// / Smart Wifi requirement
	boolean smartWifi;

	// / Turn on smart Wifi requirement
	boolean turnOnWifi;

	// / Smart mobile data requirement
	boolean smartCellular;

	// / Turn on smart mobile mode
	boolean turnOnMobileData;

	// / Turn off smart mobile mode
	boolean turnOffMobileData;

	// / The screen on
	boolean screenOn;

	// / The battery level
	float batteryLevel;

	/**
	 * This is the last sticky ACTION_BATTERY_CHANGED, read through registerReceiver with a null
	 * receiver, which registers nothing.
	 */
	Intent batteryStatus;

	/**
	 * This holds -1 when the sticky battery broadcast is absent or has no plug extra.
	 */
	int pluggedState;

	LightningChargeActivate lightningChargeActivate;

	LightningChargeDeactivate lightningChargeDeactivate;

	CoreEnablePerformanceMode corePerformanceMode;

	CoreEnableBalanceMode coreBalanceMode;

	CoreEnablePowersaveMode corePowersaveMode;

	TurnOnMobileData turnOnMobileDataMode;

	TurnOffMobileData turnOffMobileDataMode;

	TurnOnGPS turnOnGpsMode;

	TurnOffGPS turnOffGpsMode;

	TurnOnNFC turnOnNfcMode;

	TurnOffNFC turnOffNfcMode;

	TurnOnAirplaneMode turnOnAirplaneModeWorker;

	TurnOffAirplaneMode turnOffAirplaneModeWorker;

	ActivityManager activityManager;

	AudioManager audioManager;

	PowerManager powerManager;

	NfcManager nfcManager;
	NfcAdapter nfcAdapter;

	KeyguardManager keyguardManager;

	SharedPreferences preferences;

	boolean nonSystemDefault;

	boolean performanceMode;

	boolean balanceMode;

	Context context;

	IntentFilter intentFilter;
}
