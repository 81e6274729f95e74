/*
 * Tracks device hardware state. As a broadcast receiver it records battery charge state and
 * percentage from battery-change intents. It holds the default Bluetooth adapter and a chosen
 * paired device, and static helpers reach these through the singleton theHardwareStatus. A static
 * formatter turns connection flag bits into readable text. Small snapshot classes report audio,
 * Bluetooth, Wi-Fi and phone status.
 */
package com.seldalio.corsabluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

/**
 * This class encapsulates the Hardware Status of the PDA.<p>
 * For the moment this includes battery status and GPRS connection type.
 */
public class HardwareStatus extends BroadcastReceiver
{
	/**
	 * Singleton used by the static helpers; getBluetoothAdapter replaces it each time it is
	 * called.
	 */
	private static HardwareStatus	theHardwareStatus;

	/**
	 * Evaluated once at class load, so a debugger attached later is not reflected.
	 */
	public static final boolean
		isAndroidEmulator = Build.MODEL.equalsIgnoreCase("sdk"),
		isAndroidDebugger = Debug.isDebuggerConnected();

	/** Network and Connection Status flags. */
	public static final int
		// connection flags
		cGSMregistered		= 1 << 0,
		cGPRSregistered		= 1 << 1,
		cGPRSconnected		= 1 << 2,	// an SRB (signalling port) connect exists
		cCSDconnected		= 1 << 3,	// otherwise ethernet/WiFi
		cUsingUDP			= 1 << 4,	// otherwise TCP
		cHighSpeed			= 1 << 5,	// HSDPA/EDGE
		c3G					= 1 << 6,	// otherwise GPRS
		cWiFiConnected		= 1 << 7;

	/**
	 * Link type takes priority in the order CSD, Wi-Fi, GPRS, then Direct. For example
	 * cGPRSregistered|cGPRSconnected|cHighSpeed gives "" + "GPRS+EDGE" + "/TCP".
	 */
	public static String connectionString(int connFlags)
	{
		String connection;
		// connection type
		if((connFlags & cCSDconnected) != 0)
			connection = "CSD/";
		else if((connFlags & cWiFiConnected) != 0)
			connection = "WiFi/";
		else if((connFlags & cGPRSconnected) != 0)
			connection = "";
		else
			connection = "Direct/";

		// 3G is checked before GPRS registration, so a 3G flag wins even when GPRS is also
		// registered.
		if((connFlags & c3G) != 0)
			connection += ((connFlags & cHighSpeed) != 0) ? "3G+HSDPA" : "3G";
		else if((connFlags & cGPRSregistered) != 0)
			connection += ((connFlags & cHighSpeed) != 0) ? "GPRS+EDGE" : "GPRS";
		else if((connFlags & cGSMregistered) != 0)
			connection += "GSM";
		else
			connection += "None";

		// finally include the protocol
		connection += ((connFlags & cUsingUDP) != 0) ? "/UDP" : "/TCP";
		return connection;
	}

	public static BluetoothAdapter getBluetoothAdapter(Context context)
	{
		// Checks the current instance first, then replaces it with a new HardwareStatus built from
		// the given context.
		Check.throwIfNull(HardwareStatus.class, "theHardwareStatus", theHardwareStatus);
		theHardwareStatus = new HardwareStatus(context);
		return theHardwareStatus._getBluetoothAdapter();
	}
	public static void setPairedBluetoothDevice(BluetoothDevice selected)
	{
		Check.throwIfNull(HardwareStatus.class, "theHardwareStatus", theHardwareStatus);
		// Stored only in memory on the current singleton.
		theHardwareStatus._setPairedBluetoothDevice(selected);
	}

	private static final String	NO_IMEI = "No IMEI";
	private static final int	SERIAL_NUM_LENGTH = 25,
								SIM_CARD_NUMBER_LENGTH = 19,
								WIFI_NAME_MAX_LENGTH = 20;
	/**
	 * Turns null into an empty string.
	 */
	private static String notNull(String s){ return (s != null) ? s : ""; }

	public static class AudioStatus
	{
		public int	RingerMode = 0,
					VolumePercent = 0;
	}
	/**
	 * Any failure, such as a missing service or a zero maximum volume, leaves both values at 0.
	 * Integer division truncates, so volume 7 of 15 gives 46.
	 */
	protected AudioStatus _getAudioStatus()
	{
		AudioStatus audioStatus = new AudioStatus();
		try
		{
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioStatus.RingerMode = audioManager.getRingerMode();
			audioStatus.VolumePercent = currentVolume * 100 / maxVolume;
		}
		catch(Exception z)
		{
		}
		
		return audioStatus;
	}

	public static class BluetoothStatus
	{
		public boolean Enabled = false;
		public int PairedDevices = 0;
	}
	protected BluetoothStatus _getBluetoothStatus()
	{
		BluetoothStatus status = new BluetoothStatus();
		// With no adapter it reports disabled with zero devices; bonded devices are counted only
		// when enabled.
		if(btAdapter != null)
		{
			status.Enabled = btAdapter.isEnabled();
			status.PairedDevices = 0;
			if(status.Enabled)
			{
				if(btAdapter.getBondedDevices() != null)
					status.PairedDevices = btAdapter.getBondedDevices().size();
			}
		}
		
		return status;
	}

	public static class WifiStatus
	{
		public boolean Enabled = false;
		public int AvailableNetworks = 0;
		public String ConnectedNetwork = "";
		public int SignalStrength = 0;
		public int LinkSpeed = 0;
	}

	public static class PhoneStatus
	{
		public int connectionFlags = 0;
		public int gsmCell = 0;
		public int gsmLAC = 0;
		public String MCCandMNC = "";
		public String networkOperatorName = "";
		public String serviceProviderName = "";
		public String SIMcardNumber = "";
		public String telephoneNumber = "";
		public String APN = "";
		public String wifiNetworkName = "";
		public boolean isStable = false;

		/**
		 * Packs LAC into the upper 16 bits and cell into the lower bits; LAC 0x12 with cell 0x3456
		 * gives 0x123456.
		 */
		public int makeCellID()
		{
			return (gsmLAC << 16) | gsmCell;
		}
	}

	private int				batteryChargePercentage	= 0;
	private boolean			onCharge				= false;
	// last battery status reported
	private int lastBatteryChargeStatus = 0;

	/* PDA Serial Number */
	protected String deviceID = null;
	protected String pdaSerialNumber = null;
	private final BluetoothAdapter	btAdapter;
	private BluetoothDevice		pairedBluetoothDevice = null;

	private final Context		context;

	public HardwareStatus(Context context)
	{
		this.context = context;

		// The Android default adapter is null on devices without Bluetooth, which
		// _getBluetoothStatus allows for.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	@Override
	public synchronized void onReceive(Context context, Intent receivedIntent)
	{
		if (receivedIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
		{
			int status = receivedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// Status values other than these four leave onCharge unchanged.
			switch (status)
			{
				case BatteryManager.BATTERY_STATUS_CHARGING:
					if(lastBatteryChargeStatus != status)
					{
						lastBatteryChargeStatus = status; // On Charge
					}
					onCharge = true;
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					if(lastBatteryChargeStatus != status)
					{
						lastBatteryChargeStatus = status; // "Discharging";
					}
					onCharge = false;
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					if(lastBatteryChargeStatus != status)
					{
						lastBatteryChargeStatus = status; // "Full Charge";
					}
					onCharge = true;
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					if(lastBatteryChargeStatus != status)
					{
						lastBatteryChargeStatus = status; // "Not Charging";
					}
					onCharge = false;
					break;
			}

			// Grab the current level
			int batteryLevel = receivedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			// Scale it to percentage, scale is usually 100, but might as well
			int batteryScale = receivedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Rounds to the nearest percent; level 57 of scale 200 gives 28.5 + 0.5, which is cast
			// to 29.
			int percentLevel = (int) ((100.0 * batteryLevel / batteryScale) + 0.5);
            
			if(percentLevel != batteryChargePercentage)
				batteryChargePercentage = percentLevel;
		}
		else if (receivedIntent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED))
		{
		} else if (receivedIntent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
		} else if(receivedIntent.getAction().equals(BluetoothDevice.ACTION_FOUND)){
		}
	}
	
	private BluetoothAdapter			_getBluetoothAdapter(){
		return btAdapter;
	}
	private BluetoothDevice			_getPairedBluetoothDevice(){
		return pairedBluetoothDevice;
	}
	private void						_setPairedBluetoothDevice(BluetoothDevice selected){
		pairedBluetoothDevice = selected;
	}
}
