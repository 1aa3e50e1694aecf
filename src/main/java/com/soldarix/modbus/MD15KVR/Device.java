/*
 * Keeps the last known state of one instrument: a settings object for each of four test modes, the
 * selected mode, flags, battery and memory readings, date and format choices, a status flag array
 * and the test voltage. Each value is stored by a plain setter and read back by its getter, with
 * no range checks. getLimitResistance uses the stored operation mode to pick which settings object
 * supplies the limit resistance, so the matching setParam call must come before it. The test
 * voltage is the one value held in an IntegerObservable, so observers can be attached to it
 * through addVoltageObserver.
 */
package com.soldarix.modbus.MD15KVR;

import com.soldarix.modbus.IntegerObservable;

import java.sql.Time;
import java.util.Date;
import java.util.Observer;

public class Device {

	// --- FIELDS ---------------------------------------------------------------------------------

	private ParamManual paramManual;
	private ParamRamp paramRamp;
	private ParamSVT paramSVT;
	private ParamTimer paramTimer;

	private Date equipmentDate;
	private Time equipmentTime;

	private boolean CAP_ENABLED = false;
	private boolean DD_ENABLED = false;
	private boolean AUTO_CONN;

	private int BATTERY_LEVEL = 0;
	/**
	 * -1 matches no case in getLimitResistance, so until setOperationMode is called the limit
	 * resistance reads as 0.
	 */
	private int MODE = -1;
	private int DATE_FORMAT = 0;
	/**
	 * The default 4 is the value FormatData.time treats as a 24-hour HH:mm clock; any other value
	 * gets hh:mm.
	 */
	private int TIME_FORMAT = 4;
	private int LANGUAGE = -1;
	private int FREE_MEMORY = -1;
	private int CURRENT_VOLTAGE = -1;

	/**
	 * Tagged with OBSERVABLE_VOLTAGE; that constant is a compile-time static, so it is already set
	 * when this instance field is initialised.
	 */
	private IntegerObservable voltage = new IntegerObservable(OBSERVABLE_VOLTAGE);

	/**
	 * Indexed by the ST_* constants, which run from 0x00 to 0x0F, so ST_USB needs an array of at
	 * least 16 entries. The array is held by reference as passed to setStatus, so later changes to
	 * the caller's array show up in getStatus.
	 */
	private boolean[] status;

	// OBSERVABLE IDS
	public static final int OBSERVABLE_VOLTAGE = 1;

	// endereços correspondentes a decomposição em booleanos de um byte para o vetor STATUS
	public static final short ST_RUNNING = (short) 0x00;
	public static final short ST_PRINTER = (short) 0x01;
	public static final short ST_FILTER = (short) 0x02;
	public static final short ST_SVT_PI = (short) 0x05;
	public static final short ST_CAPACITANCE = (short) 0x04;
	public static final short ST_DAI = (short) 0x06;
	public static final short ST_BUZZER = (short) 0x07;
	public static final short ST_DD = (short) 0x08;
	public static final short ST_WAIT = (short) 0x09;
	public static final short ST_OVERRANGE = (short) 0x0A;
	public static final short ST_ADJUST_MODE = (short) 0x0B;
	public static final short ST_CONFIG_CHANGED = (short) 0x0C;
	public static final short ST_AUTO_PILOT = (short) 0x0D;
	public static final short ST_BLUETOOTH = (short) 0x0E;
	public static final short ST_USB = (short) 0x0F;

	// --- STATUS ---------------------------------------------------------------------------------

	public void setStatus(boolean[] status) {
		this.status = status;
	}

	/**
	 * Throws NullPointerException if setStatus was never called, and
	 * ArrayIndexOutOfBoundsException for an address outside the array.
	 */
	public boolean getStatus(int address) throws NullPointerException {
		return status[address];
	}

	public void setCapacitanceEnabled(boolean enabled) {
		this.CAP_ENABLED = enabled;
	}

	public boolean getCapacitanceEnabled() {
		return CAP_ENABLED;
	}

	public boolean getDielectricDischargeEnabled() {
		return DD_ENABLED;
	}

	public void setDielectricDischargeEnabled(boolean dischargeEnabled) {
		DD_ENABLED = dischargeEnabled;
	}

	public void setFreeMemory(int free) {
		FREE_MEMORY = free;
	}

	public int getFreeMemory() {
		return FREE_MEMORY;
	}

	public void setBatteryLevel(int level) {
		BATTERY_LEVEL = level;
	}

	public int getBatteryLevel() {
		return BATTERY_LEVEL;
	}

	public void setAutoConnection(boolean enabled) {
		AUTO_CONN = enabled;
	}

	public boolean getAutoConnection() {
		return AUTO_CONN;
	}

	// --- DEVICE -------------------------------------------------------------------------------

	public void setDate(Date date) {
		this.equipmentDate = date;
	}

	public Date getDate() {
		return this.equipmentDate;
	}

	public void setDateFormat(int format) {
		this.DATE_FORMAT = format;
	}

	public int getDateFormat() {
		return this.DATE_FORMAT;
	}

	public void setTimeFormat(int time) {
		this.TIME_FORMAT = time;
	}

	public int getTimeFormat() {
		return this.TIME_FORMAT;
	}

	public void setLanguage(int language) {
		LANGUAGE = language;
	}

	public int getLanguage() {
		return LANGUAGE;
	}

	public void setOperationMode(int mode) {
		MODE = mode;
	}

	public int getOperationMode() {
		return MODE;
	}

	// --- PARAMETERS --------------------------------------------------------------------------------

	public ParamManual getParamManual() {
		return paramManual;
	}

	public void setParamManual(ParamManual paramManual) {
		this.paramManual = paramManual;
	}

	public ParamTimer getParamTimer() {
		return paramTimer;
	}

	public void setParamTimer(ParamTimer paramTimer) {
		this.paramTimer = paramTimer;
	}

	public ParamSVT getParamSVT() {
		return paramSVT;
	}

	public void setParamSVT(ParamSVT paramSVT) {
		this.paramSVT = paramSVT;
	}

	public ParamRamp getParamRamp() {
		return paramRamp;
	}

	public void setParamRamp(ParamRamp paramRamp) {
		this.paramRamp = paramRamp;
	}

	/**
	 * Returns 0 for any mode other than 0 to 3. For a listed mode, the matching param object must
	 * have been set, or the call throws NullPointerException. For example, after
	 * setOperationMode(2) the value comes from getParamSVT().
	 */
	public double getLimitResistance() {
		double resistance = 0;
		// 0 = manual, 1 = timer, 2 = SVT, 3 = ramp
		switch (MODE) {
			case 0:
				resistance = getParamManual().getLIMIT_RESISTANCE();
				break;
			case 1:
				resistance = getParamTimer().getLIMIT_RESISTANCE();
				break;
			case 2:
				resistance = getParamSVT().getLIMIT_RESISTANCE();
				break;
			case 3:
				resistance = getParamRamp().getLIMIT_RESISTANCE();
				break;
		}
		return resistance;
	}

	// --- TEST VOLTAGE ----------------------------------------------------------------------------

	public int getTestVoltage() {
		return voltage.get();
	}

	public void setTestVoltage(int voltage) {
		this.voltage.set(voltage);
	}

	public void addVoltageObserver(Observer voltageObserver) {
		this.voltage.addObserver(voltageObserver);
	}
}
