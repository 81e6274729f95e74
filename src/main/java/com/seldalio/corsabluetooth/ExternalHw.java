/*
 * Holds external-hardware settings such as taximeter polarity, emergency button behaviour, printer
 * text and fare-meter options. It is read back from a flat serialized file. load returns the
 * stored object, or one with the field defaults if the read gives null, and keeps the Context
 * statically for save. Fields are volatile so that values set on one thread are seen by readers on
 * others. Only chipPinType has a setter.
 */
package com.seldalio.corsabluetooth;

import android.content.Context;

import java.io.Serializable;

/**
 * Save Config as a flat file
 */
public class ExternalHw implements Serializable {
	/**
	 * One file name shared by load and save.
	 */
	private static final String FILENAME = "ExternalHw.config";
	/**
	 * A fixed serial version lets stored files written by compatible class changes still
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final int versionNumber = 1;

	/**
	 * These initializers apply only to a newly built object. On Java deserialization, fields
	 * missing from the stored stream come back false, 0 or null.
	 */
	private volatile boolean
		convertFreeToRadioPD = false,
		convertHiredToRadioPOB = true,
		emergencyHwBtnPushToMake = true,
		hasCardSwipe = false,
		hasEmergencyHwBtn = false,
		hasPrinter = false,
		hasSimpleTaximeter = false,
		mustBeFreeToClearJob = true,
		revTaximeter = true;

	private volatile int
		emergencyHwBtnPersistency = 2,
		emergencyHwBtnTimeoutSec = 5,
		runningFreeTimeout = 0,
		taximeterBlueToothOffTimeout = 0;

	private volatile String
		printFooter = "",
		printHeader = "";

	private volatile String chipPinType = "";


	// Fare Meter Configurations
	private volatile boolean fareMeterEnabled = false;
	private volatile int fareMeterDisplayOffTimeSec = 5;
	private volatile boolean fareMeterWillFreeze = false;

	// Boolean Configurations, false denotes disabled.
	private volatile boolean canUsePhone = false;
	private volatile boolean fareMeterWaitingModeEnabled = false;
	private volatile boolean fareMeterQuickCompleteJobsEnabled = false;
	private volatile boolean fareMeterDisplayTariffLabelEnabled = false;
	private volatile boolean fareMeterSelectTariffEnabled = false;
	private volatile boolean fareMeterDisplayMeteredBreakdownEnabled = false;

	/**
	 * Static and set by each load, so the last loaded Context is used by every instance's save.
	 */
	private static Context	context;

	public static ExternalHw load(Context context)
	{
		// A null result from the archiver falls back to a fresh object with the field defaults.
		ExternalHw config = (ExternalHw) new ObjectArchiver(context, FILENAME).Read();
		if(config == null)
			config = new ExternalHw();

		ExternalHw.context = context;

		return config;
	}

	/**
	 * Private, so instances come only from load or from deserialization.
	 */
	private ExternalHw()
	{
	}

	/**
	 * Guards against null, which a stored file without this field produces, and replaces it with
	 * an empty string.
	 */
	public String getChipPinType(){
		if(chipPinType == null)
			chipPinType = "";
		return chipPinType;
	}

	public int getEmergencyHwBtnPersistency(){
		return emergencyHwBtnPersistency;
	}

	public int getEmergencyHwBtnTimeoutSec(){
		return emergencyHwBtnTimeoutSec;
	}

	public int getFareMeterDisplayOffTimeSec(){
		return fareMeterDisplayOffTimeSec;
	}

	public String getPrintFooter(){
		return printFooter;
	}

	public String getPrintHeader(){
		return printHeader;
	}
	
	public int getRunningFreeTimeout(){
		return runningFreeTimeout;
	}

    public int getTaximeterBlueToothOffTimeout(){
        return taximeterBlueToothOffTimeout;
    }

	public boolean isConvertFreeToRadioPD(){
		return convertFreeToRadioPD;
	}

	public boolean isConvertHiredToRadioPOB(){
		return convertHiredToRadioPOB;
	}


	public boolean isEmergencyHwBtnPushToMake(){
		return emergencyHwBtnPushToMake;
	}

	public boolean isFareMeterEnabled(){
		return fareMeterEnabled;
	}

	public boolean isfareMeterWillFreeze(){
		return fareMeterWillFreeze;
	}

    public boolean isHasCardSwipe(){
        return hasCardSwipe;
    }

	/**
	 * Any non-empty chip-and-PIN type counts as having the hardware.
	 */
	public boolean isHasChipPin(){
		if(getChipPinType().equals(""))
			return false;
		else
			return true;
	}

	public boolean isHasEmergencyHwBtn(){
		return hasEmergencyHwBtn;
	}

    public boolean isHasPrinter(){
        return hasPrinter;
    }

    public boolean isHasSimpleTaximeter(){
    return hasSimpleTaximeter;
}

	public boolean isMustBeFreeToClearJob(){
		return mustBeFreeToClearJob;
	}

	public boolean isRevTaximeter(){
		return revTaximeter;
	}

	public boolean canUsePhone(){ return canUsePhone; }

	public boolean isFareMeterWaitingModeEnabled() { return fareMeterWaitingModeEnabled; }

	public boolean isFareMeterQuickCompleteJobsEnabled() { return fareMeterQuickCompleteJobsEnabled; }

	public boolean isFareMeterDisplayTariffLabelEnabled() { return fareMeterDisplayTariffLabelEnabled; }

	public boolean isFareMeterSelectTariffEnabled() { return fareMeterSelectTariffEnabled; }

	public boolean isFareMeterDisplayMeteredBreakdownEnabled() { return fareMeterDisplayMeteredBreakdownEnabled; }

	public void setChipPinType(String chipPinType){
		this.chipPinType = chipPinType;
	}


	/**
	 * Writes through the static context, so load must have run first.
	 */
	private void save()
	{
		new ObjectArchiver(context, FILENAME).Write(this);
	}
}
