/*
 * Keeps a device's configuration and live test state, turns user actions into Modbus requests
 * queued on the CommInterface, and folds the replies back into its fields. Every read or write
 * method only enqueues a message built by Protocol. The result arrives later through
 * messageReceived(code, msg), which parses it, updates the shared fields and reports each
 * transition to observers as a Changed value. Several replies queue further requests: the memory
 * map triggers the identity reads, the memory pointer starts a block download that repeats until
 * Protocol reports nothing left, and status replies re-queue a status read while a test runs.
 */
package com.soldarix.modbus.MPKXX5R;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.MUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class DeviceOld extends com.soldarix.modbus.Device {

	public static final int MODE_AUTO = 0;
	public static final int MODE_MANUAL = 1;

	/**
	 * Only switchId sets this, for ids 215 and 105; for any other id it stays 0, so setConfAmp
	 * rejects every value because MIN_AMP is 20.
	 */
	public int MAX_AMP;
	public static final int MAX_MEMORY = 4095;
	public int MIN_AMP = 20;
	public int STEP_AMP = 1;
	public int MIN_TIMER = 15;
	public int MAX_TIMER = 120;
	public int STEP_TIMER = 1;

	public enum Changed {
		ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION, RT_DATE, RT_TEST_NUM, RT_MEASUREMENT, SETUP, READING_SETUP, RECORD_DATA, DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING, STANDY_BY, BUSY, TEST_STARTING, TEST_RUNNING, TEST_CANCELLED, TEST_FINISHED, CONFIG_CHANGED, AUTO_PILOT_ON, AUTO_PILOT_OFF, FREE_MEMORY, AUTO_SAVE, COOLER, TIMER, BSG, MODE, CONF_AMP, CONF_TIMER, CONF_AUTO_CONN, SAVING_MEASUREMENT, SAVED_MEASUREMENT, DOWNLOADING_START, DOWNLOADING_PROGRESS, DOWNLOADING_FINISHED, DOWNLOADING_EMPTY, DEVICE_INFO, BLOCK_RESULT, BLOCK_CURRENT, BLOCK_LOOP, GPS
	};

	/**
	 * Holds the last value given to notify, or NOT_RESPONDING set silently by notResponding; the
	 * status handler compares against it to decide whether to re-announce a state.
	 */
	private Changed CURRENT_STATE;
	private final Protocol modbus = new Protocol();
	private final CommInterface comm;

	private boolean STATE_RUNNING;
	private boolean STATE_STARTING;
	private boolean STATE_AUTO_PILOT;
	private boolean STATE_CONFIG_CHANGED;

	private int RT_TEST_NUM;
	private Date RT_DATE;
	private Measurement RT_MEASUREMENT;

	private boolean CONF_AUTO_SAVE_ENABLED;
	private boolean CONF_COOLER_ENABLED;
	private boolean CONF_TIMER_ENABLED;
	private boolean CONF_BSG_ENABLED;
	public int MODE = 1;
	private int CONF_AMP;
	private int CONF_TIMER;
	private boolean CONF_AUTO_CONN;

	private String CONF_REC_NAME = "";

	private final DecimalFormat oneDigit = new DecimalFormat("0.0");
	/**
	 * PWM is the last value parsed from a status reply; PWM_USER sums the step adjustments until
	 * the next status reply during a running test. Example: PWM 300 and two medium increases give
	 * PWM_USER 50, so 350 is written and PWM_USER goes back to 0.
	 */
	private int PWM = 0;
	private int PWM_USER = 0;
	private final int PWM_SMALL_STEP = 1;
	private final int PWM_MEDIUM_STEP = 25;
	private final int PWM_LARGE_STEP = 50;

	/**
	 * memoryPointer is the record count reported before a download, and downloadedMemory counts
	 * the blocks parsed so far; together they give the download percentage.
	 */
	private int memoryPointer;
	private int downloadedMemory;
	private ArrayList<RecordData> memRecords;
	private String recName;
	private Measurement MEM_MEASUREMENT = new Measurement();
	/**
	 * Flag array that memoryBlockResult fills for the saved measurement read by reply -20; it is
	 * separate from the per-download recConfig.
	 */
	private final boolean[] MEM_CONFIG = new boolean[16];


	public int getID() {
		return deviceModel.getId();
	}

	/**
	 * CURRENT_STATE is assigned before observers are notified, so an observer that calls
	 * getCurrentState sees the new value.
	 */
	private void notify(Changed status) {
		CURRENT_STATE = status;
		setChanged();
		notifyObservers(CURRENT_STATE);
	}

	public Changed getCurrentState() {
		return CURRENT_STATE;
	}

	private DeviceInfo deviceModel;

	public DeviceOld(CommInterface comm) {
		super();
		this.comm = comm;
		VERSION_PREFFIX = 2;
	}

	/**
	 * Sets the memory-map revision and maximum memory size through static Protocol setters, which
	 * are class-wide rather than tied to this instance, and then applies the id's current limit.
	 */
	public DeviceOld(DeviceInfo deviceInfo, int rev, int firmware, int hardware, CommInterface comm) {
		this(comm);
		deviceModel = deviceInfo;
		MEMORY_MAP = rev;
		HARDWARE = hardware;
		FIRMWARE = firmware;
		Protocol.setRevisionMap(MEMORY_MAP);
		Protocol.setMaxMemorySize(MAX_MEMORY);
		switchId(deviceInfo.getId());
	}

	/**
	 * Id 215 gives a 200 current limit and id 105 gives 100; any other id leaves MAX_AMP
	 * unchanged.
	 */
	@Override
	protected final void switchId(int id) {
		switch (id) {
			case 215:
				MAX_AMP = 200;
				break;
			case 105:
				MAX_AMP = 100;
				break;
			default:
				break;
		}
	}

	public String getModel() {
		return deviceModel.getModel();
	}

	public String getSerial() {
		return deviceModel.getSerial();
	}

	/**
	 * An unchanged value sends no notification. Once firmware and hardware are both non-negative,
	 * the event is VERSION; otherwise it is the single-field event. setHardware follows the same
	 * rule.
	 */
	public void setFirmware(int version) {
		if (FIRMWARE != version) {
			FIRMWARE = version;
			if (FIRMWARE >= 0 && HARDWARE >= 0)
				notify(Changed.VERSION);
			else
				notify(Changed.FIRMWARE);
		}
	}

	public void setHardware(int version) {
		if (HARDWARE != version) {
			HARDWARE = version;
			if (FIRMWARE >= 0 && HARDWARE >= 0)
				notify(Changed.VERSION);
			else
				notify(Changed.HARDWARE);
		}
	}

	public void setDate(Date date) {
		DATE = date;
		notify(Changed.DATE);
	}

	/**
	 * True when no model is known yet, or when the model name does not start with "MRM".
	 */
	public boolean hasLangPtBr() {
		return deviceModel == null || !deviceModel.getModel().startsWith("MRM");
	}

	/**
	 * Changes state without notifying observers; the next status reply that shows a running test
	 * restores TEST_RUNNING.
	 */
	public void notResponding() {
		CURRENT_STATE = Changed.NOT_RESPONDING;
	}

	public boolean isAutoPilot() {
		return STATE_AUTO_PILOT;
	}

	public void setAutoSave(boolean enabled) {
		if (CONF_AUTO_SAVE_ENABLED != enabled) {
			CONF_AUTO_SAVE_ENABLED = enabled;
			notify(Changed.AUTO_SAVE);
		}
	}

	public boolean getAutoSave() {
		return CONF_AUTO_SAVE_ENABLED;
	}

	public void setCoolerAuto(boolean enabled) {
		if (CONF_COOLER_ENABLED != enabled) {
			CONF_COOLER_ENABLED = enabled;
			notify(Changed.COOLER);
		}
	}

	public boolean getCoolerAuto() {
		return CONF_COOLER_ENABLED;
	}

	public void setTimer(boolean enabled) {
		CONF_TIMER_ENABLED = enabled;
	}

	public boolean getTimer() {
		return CONF_TIMER_ENABLED;
	}

	public void setBSG(boolean enabled) {
		CONF_BSG_ENABLED = enabled;
	}

	public boolean getBSG() {
		return CONF_BSG_ENABLED;
	}

	public void setMode(int mode) {
		MODE = mode;
	}

	public int getMode() {
		return MODE;
	}

	/**
	 * Stores the value only, with no clamping: anything outside MIN_AMP..MAX_AMP is refused with
	 * false. writeConfAmp sends the stored value to the device.
	 */
	public boolean setConfAmp(int value) {
		if (value >= MIN_AMP && value <= MAX_AMP) {
			CONF_AMP = value;
			return true;
		} else
			return false;
	}

	public int getConfAmp() {
		return CONF_AMP;
	}

	/**
	 * Clamps instead of refusing and always returns true, for example 10 becomes 15 and 200
	 * becomes 120.
	 */
	public boolean setConfTimer(int value) {
		if (value < MIN_TIMER)
			value = MIN_TIMER;
		if (value > MAX_TIMER)
			value = MAX_TIMER;
		CONF_TIMER = value;
		return true;
	}

	public int getConfTimer() {
		return CONF_TIMER;
	}

	public void setAutoConnection(boolean enabled) {
		if (CONF_AUTO_CONN != enabled) {
			CONF_AUTO_CONN = enabled;
			notify(Changed.CONF_AUTO_CONN);
		}
	}

	public boolean getAutoConnection() {
		return CONF_AUTO_CONN;
	}

	public void offLine() {
		CONF_REC_NAME = "";
	}

	protected void setRecordName(String recName) {
		// Notifies when the name differs, and also when both names are empty, so repeated empty
		// names still produce a RECORD_DATA event.
		if (!CONF_REC_NAME.equals(recName) || CONF_REC_NAME.equals("") && recName.equals("")) {
			CONF_REC_NAME = recName;
			notify(Changed.RECORD_DATA);
		}
	}

	public String getRecordName() {
		return CONF_REC_NAME;
	}

	public int getRTTestNumber() {
		return RT_TEST_NUM;
	}

	public Date getRTDate() {
		return RT_DATE;
	}

	public String getRTDateAsString() {
		// The pattern is applied on every call because dateFormat is shared, and another caller
		// may have set a different pattern.
		dateFormat.applyPattern(DATE_FORMATS[DATE_FORMAT] + " " + TIME_FORMATS[getTimeFormatIndex()]);
		return dateFormat.format(RT_DATE);
	}

	public Measurement getRtMeasurement() {
		return RT_MEASUREMENT;
	}

	public void writeSetup() {
		// Starts from the date and time format flags, then overwrites bits 0, 4, 5, 6 and 15. Bit
		// 15 set means manual mode; the download parser reads bits 15, 5 and 6 back with the same
		// meaning.
		boolean[] config = MUtils.getDateTimeFormat(DATE_FORMAT, TIME_FORMAT);
		config[0] = CONF_AUTO_SAVE_ENABLED;
		config[4] = CONF_COOLER_ENABLED;
		config[5] = CONF_TIMER_ENABLED;
		config[6] = CONF_BSG_ENABLED;
		config[15] = MODE == MODE_MANUAL;
		comm.addMessage(modbus.write.setup(config, LANGUAGE));
		notify(Changed.BUSY);
	}

	public void writeConfAmp() {
		comm.addMessage(modbus.write.autoAmp(CONF_AMP));
		notify(Changed.BUSY);
	}

	public void writeConfTimer() {
		comm.addMessage(modbus.write.timer(CONF_TIMER));
		notify(Changed.BUSY);
	}

	public void writeRecordName(String name) {
		comm.addMessage(modbus.write.recordName(name));
		notify(Changed.BUSY);
	}

	public void writeSave() {
		// A save is queued only once a positive test number has come from a status reply.
		if (RT_TEST_NUM > 0) {
			comm.addMessage(modbus.write.save());
			notify(Changed.SAVING_MEASUREMENT);
		}
	}

	public void writeEraseMemory() {
		comm.addMessage(modbus.write.memoryErase());
	}

	public void start() {
		comm.addMessage(modbus.write.start());
	}

	public void stop() {
		comm.addMessage(modbus.write.stop());
	}

	public void print() {
		// Printing is queued only for device id 105.
		if (deviceModel.getId() == 105)
			comm.addMessage(modbus.write.print());
	}

	public void increaseSmallPWM() {
			PWM_USER += PWM_SMALL_STEP;
	}

	public void decreaseSmallPWM() {
			PWM_USER -= PWM_SMALL_STEP;
	}

	public void increaseMediumPWM() {

		PWM_USER += PWM_MEDIUM_STEP;
	}

	public void decreaseMediumPWM() {
		PWM_USER -= PWM_MEDIUM_STEP;
	}

	public void increaseLargePWM() {
		PWM_USER += PWM_LARGE_STEP;
	}

	public void decreaseLargePWM() {
		PWM_USER -= PWM_LARGE_STEP;
	}

	public void readFreeMemory() {
		comm.addMessage(modbus.read.memoryFree());
	}

	@Override
	public String getFreeMemory() {
		return FREE_MEMORY + " %";
	}

	public String getDownloadProgress() {
		// Example: 30 blocks downloaded of a pointer of 120 gives "25.0 %".
		return oneDigit.format((float) (downloadedMemory * 100) / memoryPointer) + " %";
	}

	public ArrayList<RecordData> getDownloadedData() {
		return memRecords;
	}

	public Measurement getSavedMeasurement() {
		return MEM_MEASUREMENT;
	}

	public void readyDate() {
		comm.addMessage(modbus.read.date());
	}

	/**
	 * Begins a memory download: the pointer reply, code -4, sizes it and queues the first block
	 * read.
	 */
	public void readFullMemory() {
		comm.addMessage(modbus.read.memoryPointer());
	}

	public void syncDate(Date now) {
		// With no time given, the no-argument date write is used instead.
		if (now != null)
			comm.addMessage(modbus.write.date(now));
		else
			comm.addMessage(modbus.write.date());
	}

	public void syncDevices() {
		comm.addMessage(modbus.read.setup());
		notify(Changed.READING_SETUP);
	}

	public void syncDeviceInfo() {
		comm.addMessage(modbus.read.memoryMap());
		notify(Changed.BUSY);
	}

	/**
	 * Synchronized so that replies are applied one at a time to the shared fields. Negative codes
	 * carry read replies for memory and identity, and positive codes carry status, setup and
	 * acknowledgement replies.
	 */
	synchronized public void messageReceived(int code, String msg) {
		String[] temp;
		switch (code) {
		case -1:
			DATE = modbus.parse.date(msg);
			notify(Changed.DATE);
			break;
		case -3:
			deviceModel.setModel(modbus.parse.model(msg).getModel());
			break;
		case -4:
			// The record list and counter are reset before the pointer is parsed; a pointer of 0
			// or less ends with DOWNLOADING_EMPTY and queues no reads.
			memRecords = new ArrayList<>();
			downloadedMemory = 0;
			memoryPointer = modbus.parse.memoryPointer(msg);
			if (memoryPointer > 0) {
				comm.addMessage(modbus.read.memoryFull());
				notify(Changed.DOWNLOADING_START);
			} else {
				notify(Changed.DOWNLOADING_EMPTY);
			}
			break;
		case -9:
			// After updating the revision, queues the identity reads. The equipment ID is queued
			// first, so reply -10 replaces deviceModel before the model (-3) and serial (-13)
			// replies write into it.
			MEMORY_MAP = modbus.parse.memoryMap(msg);
			Protocol.setRevisionMap(MEMORY_MAP);
			comm.addMessage(modbus.read.equipmentID());
			comm.addMessage(modbus.read.model());
			comm.addMessage(modbus.read.serial());
			comm.addMessage(modbus.read.hardware());
			comm.addMessage(modbus.read.firmware());
			break;
		case -10:
			deviceModel = new DeviceInfo(modbus.parse.equipmentID(msg));
			switchId(deviceModel.getId());
			break;
		case -12:
			FREE_MEMORY = modbus.parse.memoryFree(msg);
			notify(Changed.FREE_MEMORY);
			break;
		case -13:
			deviceModel.setSerial(modbus.parse.serial(msg));
			break;
		case -14:
			// Blocks 200–202 build a record name in pieces, and 202 creates the record stamped
			// with identity and version. Block 203 fills the newest record's header and is skipped
			// when no record exists. Block 204 starts a new measurement; 205 and 206 add current
			// and loop data to it. recName is a field, so a name split across two replies still
			// assembles.
			temp = modbus.parse.memorySplitBlocks(msg);
			// configuration flags of the downloaded records, separate from the saved-measurement ones
			boolean[] recConfig = new boolean[16];
			for (int i = 0; i < temp.length; i++) {
				switch (modbus.parse.memoryGetBlockType(temp[i])) {
				case 200:
					recName = modbus.parse.memoryBlockRecordName1(temp[i]);
					break;
				case 201:
					recName += modbus.parse.memoryBlockRecordName2(temp[i]);
					break;
				case 202:
					recName += modbus.parse.memoryBlockRecordName3(temp[i]);
					RecordData recData = new RecordData();
					recData.setRecordName(recName);
					recData.setDeviceId(deviceModel.getId());
					recData.setDeviceModel(deviceModel.getModel());
					recData.setDeviceSerial(deviceModel.getSerial());
					recData.setDeviceVersionPreffix(VERSION_PREFFIX);
					recData.setDeviceHardware(HARDWARE);
					recData.setDeviceFirmware(FIRMWARE);
					recData.setDateTimeFormat(DATE_FORMAT, TIME_FORMAT);
					memRecords.add(recData);
					break;
				case 203:
					if (memRecords.size() > 0)
						modbus.parse.memoryBlockHeader(memRecords.get(memRecords.size() - 1), temp[i]);
					break;
				case 204:
					memRecords.get(memRecords.size() - 1).saveMeasurement(new Measurement());
					modbus.parse.memoryBlockResult(recConfig, memRecords.get(memRecords.size() - 1).getLatstTestData().getLastMeasurement(), temp[i]);
					// A negative mode means the test data's settings are still unset. Only the
					// first result block sets mode, timer and BSG from recConfig bits 15, 5 and 6.
					if (memRecords.get(memRecords.size() - 1).getLatstTestData().getMode() < 0) {
						memRecords.get(memRecords.size() - 1).getLatstTestData().setMode(recConfig[15] ? 1 : 0);
						memRecords.get(memRecords.size() - 1).getLatstTestData().setTimerEnabled(recConfig[5]);
						memRecords.get(memRecords.size() - 1).getLatstTestData().setBsgEnabled(recConfig[6]);
						memRecords.get(memRecords.size() - 1).getLatstTestData().setDateTimeFormat(DATE_FORMAT, TIME_FORMAT);
					}

					break;
				case 205:
					int timer = modbus.parse.memoryBlockCurrent(memRecords.get(memRecords.size() - 1).getLatstTestData().getLastMeasurement(), temp[i]);
					memRecords.get(memRecords.size() - 1).getLatstTestData().setTimer(timer);
					break;
				case 206:
					modbus.parse.memoryBlockLoop(memRecords.get(memRecords.size() - 1).getLatstTestData().getLastMeasurement(), temp[i]);
					break;
				}
			}
			// Progress counts blocks, not records. Reading continues while Protocol reports memory
			// still to read.
			downloadedMemory += temp.length;
			notify(Changed.DOWNLOADING_PROGRESS);
			if (modbus.read.stillHasMemoryToRead())
				comm.addMessage(modbus.read.memoryFull());
			else
				notify(Changed.DOWNLOADING_FINISHED);
			break;

		case -16:
			FIRMWARE = modbus.parse.firmware(msg);
			notify(Changed.DEVICE_INFO);
			break;
		case -18:
			HARDWARE = modbus.parse.hardware(msg);
			break;
		case -19:
			FREE_MEMORY = modbus.parse.memoryFree(msg);
			notify(Changed.FREE_MEMORY);
			break;
		case -20:
			// Each 204 block replaces MEM_MEASUREMENT, and later 205/206 blocks add to it.
			// Observers are notified before each block is parsed, then the state returns to
			// TEST_RUNNING or STANDY_BY.
			temp = modbus.parse.memorySplitBlocks(msg);
			for (int i = 0; i < temp.length; i++) {
				switch (modbus.parse.memoryGetBlockType(temp[i])) {
				case 204:
					MEM_MEASUREMENT = new Measurement();
					notify(Changed.BLOCK_RESULT);
					modbus.parse.memoryBlockResult(MEM_CONFIG, MEM_MEASUREMENT, temp[i]);
					break;
				case 205:
					notify(Changed.BLOCK_CURRENT);
					modbus.parse.memoryBlockCurrent(MEM_MEASUREMENT, temp[i]);
					break;
				case 206:
					notify(Changed.BLOCK_LOOP);
					modbus.parse.memoryBlockLoop(MEM_MEASUREMENT, temp[i]);
					break;
				}
			}
			notify(Changed.SAVED_MEASUREMENT);
			if (STATE_RUNNING)
				notify(Changed.TEST_RUNNING);
			else
				notify(Changed.STANDY_BY);
			break;
		case 1:
			// Status bits used: 0 running, 1 starting, 12 configuration changed, 13 auto pilot.
			// Only edges trigger events; a repeated value does nothing.
			boolean[] stat = modbus.parse.status(msg);

			if (STATE_RUNNING != stat[0]) {
				STATE_RUNNING = stat[0];
				if (STATE_RUNNING)
					notify(Changed.TEST_RUNNING);
				else {
					// When a test stops with auto-save on, a pointer read is queued, and its
					// reply, code 16, fetches the latest saved blocks.
					if (CONF_AUTO_SAVE_ENABLED)
						comm.addMessage(modbus.read.memoryPointerToSave());
					notify(Changed.TEST_FINISHED);
				}
			}
			if (STATE_STARTING != stat[1]) {
				STATE_STARTING = stat[1];
				if (STATE_STARTING)
					notify(Changed.TEST_STARTING);
				else if (!STATE_STARTING && !STATE_RUNNING) {
					notify(Changed.TEST_CANCELLED);
				}
			}
			if (STATE_RUNNING && CURRENT_STATE == Changed.NOT_RESPONDING)
				notify(Changed.TEST_RUNNING);

			// Standby is announced only when nothing is active and the state is not already
			// STANDY_BY, to avoid repeated events.
			if (!STATE_STARTING && !STATE_RUNNING && !STATE_AUTO_PILOT && CURRENT_STATE != Changed.STANDY_BY)
				notify(Changed.STANDY_BY);

			if (STATE_CONFIG_CHANGED != stat[12]) {
				STATE_CONFIG_CHANGED = stat[12];
				// The setup is re-read and the device flag cleared in that order, so the next
				// status no longer reports a change.
				if (STATE_CONFIG_CHANGED) {
					notify(Changed.CONFIG_CHANGED);
					comm.addMessage(modbus.read.setup());
					comm.addMessage(modbus.write.clearConfigChanged());
				}
			}
			if (STATE_AUTO_PILOT != stat[13]) {
				STATE_AUTO_PILOT = stat[13];
				if (STATE_AUTO_PILOT)
					notify(Changed.AUTO_PILOT_ON);
				else {
					if (STATE_RUNNING)
						notify(Changed.TEST_RUNNING);
					else
						notify(Changed.STANDY_BY);
				}
			}
			// Shorter replies carry only the flags; the test number, date, measurement and PWM are
			// parsed only from replies of 60 characters or more.
			if (msg.length() >= 60) {
				int rtTestNum = modbus.parse.testNumber(msg);
				if (RT_TEST_NUM != rtTestNum) {
					RT_TEST_NUM = rtTestNum;
					RT_DATE = modbus.parse.testDate(msg);
					notify(Changed.RT_TEST_NUM);
					notify(Changed.RT_DATE);
				}
				Measurement rt = modbus.parse.testMeasurement(msg);
				if (RT_MEASUREMENT == null || !RT_MEASUREMENT.equals(rt)) {
					RT_MEASUREMENT = rt;
					notify(Changed.RT_MEASUREMENT);
				}
				PWM = modbus.parse.pwm(msg);
			}
			// While running, a pending PWM adjustment is sent relative to the latest PWM, and
			// another status read is queued, so polling continues until the test stops.
			if (STATE_RUNNING) {
				if (PWM_USER != 0) {
					comm.addMessage(modbus.write.pwm(PWM + PWM_USER));
					PWM_USER = 0;
				}
				comm.addMessage(modbus.read.status(true));
			}
			break;
		case 7:
			// Codes 7, 9 and 12 only queue a follow-up read; their results come back as replies
			// 16, 8 and 13.
			comm.addMessage(modbus.read.memoryPointerToSave());
			break;
		case 8:
			modbus.parse.setup(this, msg);
			notify(Changed.SETUP);
			break;
		case 9:
			comm.addMessage(modbus.read.setup());
			break;
		case 10:
			notify(Changed.CONF_AMP);
			break;
		case 11:
			notify(Changed.CONF_TIMER);
			break;
		case 12:
			comm.addMessage(modbus.read.recordName());
			break;
		case 13:
			CONF_REC_NAME = modbus.parse.recordName(msg);
			notify(Changed.RECORD_DATA);
			break;
		case 15:
			if (STATE_RUNNING)
				notify(Changed.TEST_RUNNING);
			else
				notify(Changed.STANDY_BY);
			break;
		case 16:
			// Reads 3 entries starting 2 below the pointer, for example from 8 when the pointer is
			// 10; the blocks return as reply -20.
			int pointer = modbus.parse.memoryPointer(msg);
			comm.addMessage(modbus.read.memoryLast(pointer - 2, 3));
			break;
		}
	}

}
