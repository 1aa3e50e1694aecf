/*
 * Holds the state of one high-voltage test set: status bit arrays, settings, operation mode, free
 * memory and the parameters of each test mode. Voltage and current limits start at defaults and
 * are rewritten by setFirmware and switchId, so whichever of the two runs last decides the current
 * limits. Free memory and operation mode sit in IntegerObservable objects so that registered
 * observers can follow them. Firmware checks compare the stored version with the threshold fields,
 * and fwHasOhms also passes for a brand string containing the text it tests.
 */
package com.soldarix.modbus.HP60KV;

import com.soldarix.modbus.IntegerObservable;

import java.sql.Time;
import java.util.Date;
import java.util.Observer;

public class Device {
	/**
	 * Indexes into statusOne, read through getStatusOne; indexes 6 to 8 have no constant here.
	 */
	public static final short ST_ONE_STARTING = 0;
	public static final short ST_ONE_RUNNING = 1;
	public static final short ST_ONE_GENERATION_LOCK = 2;
	public static final short ST_ONE_EMERGENCY_STOP = 3;
	public static final short ST_ONE_SPARK_DETECTED = 4;
	public static final short ST_ONE_OVERCURRENT = 5;
	public static final short ST_ONE_INTERNAL_PROTECTION = 9;
	public static final short ST_ONE_IP_CALCULATION = 10;
	public static final short ST_ONE_SVT_CALCULATION = 11;
	public static final short ST_ONE_CONFIG_CHANGED = 12;
	public static final short ST_ONE_AUTO_PILOT = 13;
	public static final short ST_ONE_BLUETOOTH = 14;
	public static final short ST_ONE_USB = 15;
	
	/**
	 * Indexes into statusTwo; getRampStage reads positions 0 to 2 directly instead of through
	 * these names.
	 */
	public static final short ST_TWO_MEASURE_WAIT = 3;
	public static final short ST_TWO_MEASURE_OVERRANGE = 4;
	public static final short ST_TWO_MEASURE_INVALID = 5;
	public static final short ST_TWO_INTERNAL_ERROR = 6;
	public static final short ST_TWO_ADJUST_MODE = 15;
		
	/**
	 * Selects which observable addObserver attaches to, and is also passed as the id of each
	 * IntegerObservable.
	 */
	public static final int ID_OBSERVABLE_MEMORY = 1;
	public static final int ID_OBSERVABLE_MODE = 2;
		
	public static final int MODE_MANUAL = 0;
	public static final int MODE_AUTO = 1;
	public static final int MODE_RAMP = 2;
	public static final int MODE_SVT = 3;
	
	/**
	 * Values returned by getRampStage.
	 */
	public static final int RAMP_STAND_BY = 0;
	public static final int RAMP_RISING = 1;
	public static final int RAMP_STABLE = 2;
	public static final int RAMP_DROPING = 3;
	public static final int RAMP_FINISHED = 4;
	
	public static final int RESULT_ABORTED = 1;
	public static final int RESULT_FAIL = 2;
	public static final int RESULT_PASSED = 3;
	
	/**
	 * FIRMWARE_DISCHARGE and FIRMWARE_OHMS are both 8 unless the model's controller sets its own.
	 * Ohms are shown for firmware 8 and 9 only, since FIRMWARE_HIDE_OHMS is 10.
	 */
	public static final int FIRMWARE_MIN_VERSION = 4;
	/**
	 * Instance fields, so a model can change them, but setFirmware compares against
	 * FIRMWARE_DISCHARGE at call time and a change takes effect only if made before that call.
	 */
	public int FIRMWARE_DISCHARGE = 8;
	public int FIRMWARE_OHMS = 8;
	public static final int FIRMWARE_SVT = 16;
	public static final int FIRMWARE_HIDE_OHMS = 10;
	
	/**
	 * Defaults until setFirmware or switchId overwrite them; DEVICE_MIN_VOLTAGE and
	 * DEVICE_STEP_VOLTAGE are changed by neither.
	 */
	private int DEVICE_MIN_VOLTAGE = 2000;
	private int DEVICE_STEP_VOLTAGE = 100;
	private int DEVICE_MAX_VOLTAGE = 60000;
	private int DEVICE_MIN_CURRENT = 1;
	private int DEVICE_MAX_CURRENT = 6;
	private int DEVICE_SETUP_MIN_VOLTAGE = 1000;
	private int DEVICE_STEP_CURRENT = 1;
		
	public int DEVICE_TIMER_MIN = 15;
	public int DEVICE_TIMER_MAX = 1200;
	public int DEVICE_STEP_TIMER = 1;
	
	public int DEVICE_RAMP_MIN = 100;
	public int DEVICE_RAMP_MAX = 9900;
	public int DEVICE_STEP_RAMP = 100;
	
	public int DEVICE_SVT_FINAL_MIN = 5000;
	public int DEVICE_SVT_FINAL_STEP = 500;
	public int DEVICE_SVT_TIME_STEP = 15;
	public int DEVICE_SVT_TIME_MIN = 15;
	public int DEVICE_SVT_TIME_MAX = 120;
	public int DEVICE_SVT_VOLT_STEP = 100;
	public int DEVICE_SVT_VOLT_MIN = 1000;
	public int DEVICE_SVT_VOLT_MAX = 12000;
		
	public final double	DEVICE_OHMS_MIN = 500000.0;
	public final double	DEVICE_OHMS_MAX = 32000000000.0;
	public final String	DEVICE_OHMS_MIN_AS_STRING = "500 kΩ";
	public final String	DEVICE_OHMS_MAX_AS_STRING = "32 GΩ";
	
	/**
	 * Both branches of setFirmware set 0.001 and "mA" again, so only direct assignment changes
	 * these.
	 */
	public double 	DEVICE_CURRENT_FACTOR = 0.001;
	private String	DEVICE_CURRENT_UNIT = "mA";
		
	/**
	 * Starting values returned by the getters until the matching setters run; getTestVoltage gives
	 * -1 before setTestVoltage.
	 */
	private int DATE_FORMAT = 0;
	private int TIME_FORMAT = 4;
	private int LANGUAGE = -1;
	private int FIRMWARE = 0;
	private int CURRENT_VOLTAGE = -1;
	
	/**
	 * Empty by default, so the brand part of fwHasOhms is false until setBrand; a null brand makes
	 * fwHasOhms throw.
	 */
	private String brand = "";
	
	/**
	 * Both start at -1. Observers are added through addObserver with the matching ID_OBSERVABLE_
	 * value.
	 */
	private IntegerObservable FREE_MEMORY = new IntegerObservable(ID_OBSERVABLE_MEMORY, -1);
	private IntegerObservable MODE = new IntegerObservable(ID_OBSERVABLE_MODE, -1);
		
	private boolean BUZZER;
	private boolean AUTO_CONN;
		
	/**
	 * Null until setStatusOne or setStatusTwo; the index getters and getRampStage throw
	 * NullPointerException before then.
	 */
	private boolean[] statusOne;
	private boolean[] statusTwo;
	
	private Date date;
	private Time time;
	
	private ParamManual paramManual;
	private ParamAuto paramAuto;
	private ParamRamp paramRamp;
	private ParamSVT paramSVT;
		
	/**
	 * Example: firmware 9 reaches FIRMWARE_DISCHARGE (8), giving current 50 to 6000 in steps of 10
	 * and a setup minimum of 2000 V. Firmware 7 gives 1 to 6 in steps of 1 and leaves the setup
	 * minimum as it was. Calling this after switchId resets the maximum current that switchId set.
	 */
	public void setFirmware(int firmware) {
		FIRMWARE = firmware;
		
		if (firmware >= FIRMWARE_DISCHARGE) {
			DEVICE_MIN_CURRENT = 50;
			DEVICE_MAX_CURRENT = 6000;
			DEVICE_STEP_CURRENT = 10;
			  
			DEVICE_CURRENT_FACTOR = 0.001;
			DEVICE_CURRENT_UNIT = "mA";
			DEVICE_SETUP_MIN_VOLTAGE = 2000;
		} else {
			DEVICE_MIN_CURRENT = 1;
			DEVICE_MAX_CURRENT = 6;
			DEVICE_STEP_CURRENT = 1;
			
			DEVICE_CURRENT_FACTOR = 0.001;
			DEVICE_CURRENT_UNIT = "mA";
		}
	}
	
	public void setBrand(String brandName) {
		brand = brandName; 
	}
	
	/**
	 * Example with no matching brand: fw 8 or 9 gives true, while fw 7 and fw 10 give false.
	 */
	public boolean fwHasOhms(int fw) {
		return ((fw >= FIRMWARE_OHMS) && (fw < FIRMWARE_HIDE_OHMS)) || brand.contains("PHENIX");
	}
	
	public boolean fwHasOhms() {
		return ((FIRMWARE >= FIRMWARE_OHMS) && (FIRMWARE < FIRMWARE_HIDE_OHMS)) || brand.contains("PHENIX");
	}
	
	public boolean fwHasSVT() {
		return FIRMWARE >= FIRMWARE_SVT;
	}
	
	public boolean fwDischarge() {
		return FIRMWARE >= FIRMWARE_DISCHARGE;
	}
	
	/**
	 * Only ids 30000 and 80 change anything, and any other id leaves every limit as it is. Being
	 * final, subclasses cannot change this mapping.
	 */
	public final void switchId(int id) {
		switch (id) {
		case 30000:
			DEVICE_MAX_VOLTAGE = 30000;
			DEVICE_MAX_CURRENT = 20000;
			DEVICE_MIN_CURRENT = 50;
			DEVICE_STEP_CURRENT = 10;
			DEVICE_SETUP_MIN_VOLTAGE = 2000;
			break;
		case 80:
			DEVICE_MAX_VOLTAGE = 80000;
			DEVICE_MAX_CURRENT = 10000;
			DEVICE_MIN_CURRENT = 50;
			DEVICE_STEP_CURRENT = 10;
			DEVICE_SETUP_MIN_VOLTAGE = 2000;
			break;
		}
	}
	
	public String getAmpsUnity() {
		return DEVICE_CURRENT_UNIT;
	}
	
	public int getSetupVoltsMin() {
		return DEVICE_SETUP_MIN_VOLTAGE;
	}
	
	public int getVoltsMin() {
		return DEVICE_MIN_VOLTAGE;
	}
	
	public int getVoltsMax() {
		return DEVICE_MAX_VOLTAGE;
	}
	
	public int getVoltsStep() {
		return DEVICE_STEP_VOLTAGE;
	}
	
	public int getAmpsMin() {
		return DEVICE_MIN_CURRENT;
	}
	
	public int getAmpsMax() {
		return DEVICE_MAX_CURRENT;
	}
	
	public int getAmpsStep() {
		return DEVICE_STEP_CURRENT;
	}
	
	/**
	 * An id other than the two ID_OBSERVABLE_ values is ignored.
	 */
	public void addObserver(Observer obs, int id) {
		switch (id) {
		case ID_OBSERVABLE_MEMORY:
			FREE_MEMORY.addObserver(obs);
			break;
		case ID_OBSERVABLE_MODE:
			MODE.addObserver(obs);
			break;
		}
	}
	
	public void setStatusOne(boolean[] status) {
		statusOne = status;
	}
	
	public void setStatusTwo(boolean[] status) {
		statusTwo = status;
	}

	public boolean getStatusOne(int index) throws NullPointerException {
		return statusOne[index];
	}
	
	public boolean getStatusTwo(int index) throws NullPointerException {
		return statusTwo[index];
	}
	
	/**
	 * Returns the stored array itself, so changes to it also change this object's state.
	 */
	public boolean[] getStatusTwo() {
		return statusTwo;
	}
	
	/**
	 * Bits 0 and 1 together mean dropping; otherwise the first set bit of 0, 1 or 2 picks rising,
	 * stable or finished, and none set means stand-by. Example: [true, false, true] gives
	 * RAMP_RISING. The method needs statusTwo to hold at least three elements.
	 */
	public int getRampStage() {
		int rampStage;
		
		if (statusTwo[0] && statusTwo[1]) {
			rampStage = RAMP_DROPING;
		} else {
			if (statusTwo[0]) {
				rampStage = RAMP_RISING;
			} else if (statusTwo[1]) {
				rampStage = RAMP_STABLE;
			} else if (statusTwo[2]) {
				rampStage = RAMP_FINISHED;
			} else {
				rampStage = RAMP_STAND_BY;
			}
		}
		
		return rampStage;
	}
	
	public void setFreeMemory(int freeMemory) {
		FREE_MEMORY.update(freeMemory);
	}
	
	public int getFreeMemory() {
		return FREE_MEMORY.get();
	}
	
	public void setBuzzerStatus(boolean buzzerStatus) {
		BUZZER = buzzerStatus;
	}
	
	public boolean getBuzzerStatus() {
		return BUZZER;
	}
	
	public void setAutoConnection(boolean autoConnection) {
		AUTO_CONN = autoConnection;
	}
	
	public boolean getAutoConnection() {
		return AUTO_CONN;
	}

	public void setDateFormat(int format) {
		DATE_FORMAT = format;
	}
	
	public int getDateFormat() {
		return DATE_FORMAT;
	}

	public void setTimeFormat(int format) {
		TIME_FORMAT = format;
	}

	public int getTimeFormat() {
		return TIME_FORMAT;
	}
	
	public void setLanguage(int language) {
		LANGUAGE = language;
	}
	
	public int getLanguage() {
		return LANGUAGE;
	}

	public void setOperationMode(int mode) {
		MODE.set(mode);
	}

	public int getOperationMode() {
		return MODE.get();
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Date getDate() {
		return date;
	}
		
	public int getTestVoltage() {
		return CURRENT_VOLTAGE;
	}

	public void setTestVoltage(int voltage) {
		this.CURRENT_VOLTAGE = voltage;
	}
	
	public ParamManual getParamManual() {
		return paramManual;
	}
	
	public void setParamManual(ParamManual param) {
		paramManual = param;
	}
	
	public ParamAuto getParamAuto() {
		return paramAuto;
	}
	
	public void setParamAuto(ParamAuto param) {
		paramAuto = param;
	}
	
	public ParamRamp getParamRamp() {
		return paramRamp;
	}
	
	public void setParamRamp(ParamRamp param) {
		paramRamp = param;
	}
	
	public ParamSVT getParamSVT() {
		return paramSVT;
	}
	
	public void setParamSVT(ParamSVT param) {
		paramSVT = param;
	}
}
