package com.soldarix.modbus.MDXXKVx;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * Drives one MDXXKVx instrument by queuing messages on comm and handling each reply in
 * messageReceived, keyed by function code. Observers receive a Changed value for every state
 * change. Replies are handled one at a time, and a reply may queue further reads, so sequences
 * such as status polling and memory download advance one reply at a time.
 */
public class Device extends DeviceCore {

	public final static int MODE_MANUAL = 0;
	public final static int MODE_SVT1 = 1;
	public final static int MODE_SVT2 = 2;
	public final static int MODE_TIMER_30_SEC = 3;
	public final static int MODE_TIMER_1_MIN = 4;
	public final static int MODE_TIMER_3_MIN = 5;
	public final static int MODE_TIMER_10_MIN = 6;
	public final static int MODE_TIMER_30_MIN = 7;

	public final static int LIM_OFF = 0;
	public final static int LIM_10M = 1;
	public final static int LIM_100M = 2;
	public final static int LIM_1G = 3;
	public final static int LIM_10G = 4;

	// Private attributes
	private final Protocol modbus;
	private final ArrayList<TestData> allTestData;
	private TestData testData;
	private Measure RT_MEASURE;
	private Changed CURRENT_STATE;
	private boolean[] STATUS;

	public enum Changed {
		DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING, ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE,
		VERSION, DEVICE_INFO, DEVICE_BASIC, FREE_MEMORY, BATTERY_LEVEL, STANDY_BY, BUSY, TEST_STARTING,
		TEST_RUNNING, TEST_CANCELLED, TEST_FINISHED, WAITING_CAP, DISCHARGE_STATUS, CONFIG_CHANGED, SETUP, VOLTAGE,
		PRINTER, FILTER, TEST_NUMBER, TEST_DATE, RT_MEASURE, DAI_READY, PI_READY, SVT_READY, CAP_READY, DL_EMPTY,
		DL_READY, DL_FINISHED, DL_STATUS, AUTO_PILOT
	}

	public static final int STATUS_DISABLE = -1;
	public static final int STATUS_PASS = 0;
	public static final int STATUS_FAIL = 1;

	// Status indexes in boolean array
	public final int ST_RUNNING = 0;
	public final int ST_PRINTER = 1;
	public final int ST_FILTER = 2;
	public final int ST_HOLD = 3;
	public final int ST_CAPACITANCE_READY = 4;
	public final int ST_PI_SVT_READY = 5;
	public final int ST_DAI_READY = 6;
	public final int ST_BUZZER = 7;
	public final int ST_CONFIG_CHANGED = 12;
	public final int ST_AUTO_PILOT = 13;
	public final int ST_BLUETOOTH = 14;
	public final int ST_USB = 15;

	public int MAX_MEMORY = 4095;
	public int VOLTS_MIN = 500;
	public int VOLTS_MAX = 10000;
	public int VOLTS_STEP = 25;
	public int VOLTS_SAFE_VALUE = 45;
	public long OVERRANGE = 10000000000000L;
	private final int BUZZER_TIME = 500;

	// Flags
	private boolean STATE_RUNNING = false;
	private boolean STATE_STARTING = false;
	private boolean CONFIG_CHANGED = false;
	private boolean WAITING_CAP = false;
	private boolean STATE_AUTO_PILOT = false;

	private boolean RT_PRINTER = false;
	private boolean RT_FILTER = false;
	private boolean DAI_READY = false;
	private boolean PI_SVT_READY = false;
	private boolean CAP_READY = false;

	private int DISCHARGE_COUNTER;
	private int CAP_TRIES;

	private long CF_LIM;
	private int CF_VOLTS;
	private int RT_MODE;
	private int RT_LIM;
	private int RT_CAP;
	private double RT_PI;
	private double RT_DAI;
	private double RT_SVT;

	private int downloadedMemory = 0;
	private int memoryPointer = 0;

	private TestData dlTestData;
	private int STATUS_MEASURE = -1;

	private Date startDelayCounter;

	// Constructor
	public Device(DeviceInfo deviceInfo, CommInterface commInterface) {
		super(deviceInfo);
		modbus = new Protocol();
		allTestData = new ArrayList<TestData>();

		comm = commInterface;

		// If comm is an Observer then add it to notification
		if (comm instanceof Observer) {
			addObserver((Observer) comm);
		}

		switchId(deviceInfo.getId());

		// Let's switch to starting memory map given by deviceInfo
		if (deviceInfo.getMemoryMap() > -1) {
			// The revision map is set on Protocol itself, so it applies to every Device instance.
			// A negative value means the map is still unknown.
			Protocol.setRevisionMap(deviceInfo.getMemoryMap());
		}

		// Set max memory size
		Protocol.setMaxMemorySize(MAX_MEMORY);
	}

	// Methods
	private void notification(Changed data) {
		// These events will trigger notification of application
		CURRENT_STATE = data;
		setChanged();
		notifyObservers(CURRENT_STATE);
	}

	public Message getStatusMessage() {
		return modbus.read.status(false);
	}

	public TestData getTestData() {
		return testData;
	}

	public Measure getRtMeasurement() {
		return RT_MEASURE;
	}

	public TestData getDownloadedTestData() {
		return dlTestData;
	}

	public ArrayList<TestData> getAllDownloadedTestData() {
		return allTestData;
	}

	public void clearAllDownloadedTestData() {
		allTestData.clear();
	}

	public String getDownloadProgress() {
		// downloadedMemory counts parsed blocks and memoryPointer is the total reported by the
		// device, e.g. 50 of 200 gives 25.0%. Before any pointer is read both are 0, and the float
		// division gives NaN rather than throwing.
		float percentage = (float) (downloadedMemory * 100) / memoryPointer;
		return NumberParser.format1D.format(percentage) + "%";
	}

	public int getStatusMeasure() {
		return STATUS_MEASURE;
	}

	public void setDate(Date date) {
		DATE = date;
		notification(Changed.DATE);
	}

	public void syncDeviceBasic() {
		if (comm != null) {
			comm.addMessage(modbus.read.memoryFree());
			comm.addMessage(modbus.read.date());
			notification(Changed.BUSY);
		}
	}

	public void syncDevice() {
		if (comm != null) {
			if (deviceInfo.hasAllInfo()) {
				comm.addMessage(modbus.read.confBuzzer());
				comm.addMessage(modbus.read.confSetup());
				comm.addMessage(modbus.read.confTimeout());
				comm.addMessage(modbus.read.confVoltage());
				comm.addMessage(modbus.read.memoryFree());
				notification(Changed.BUSY);
			} else {
				// Without full device info, the configuration reads are deferred and the memory
				// map reply starts the identification chain.
				comm.addMessage(modbus.read.memoryMap());
			}
		}
	}

	public boolean isPrinterEnabled() {
		return RT_PRINTER;
	}

	public boolean isFilterEnabled() {
		return RT_FILTER;
	}

	public boolean isAutoPilot() {
		return STATE_AUTO_PILOT;
	}

	public void setMode(int num) {
		RT_MODE = num;
	}

	public int getMode() {
		return RT_MODE;
	}

	public void setLim(int num) {
		RT_LIM = num;
	}

	public int getLim() {
		return RT_LIM;
	}

	public int getCap() {
		return RT_CAP;
	}

	public String getCapAsString() {
		try {
			// RT_CAP is in nF. From 1000 upward it is shown in µF, e.g. 2500 nF shows as 2.5 µF.
			if (RT_CAP >= 1000)
				return NumberParser.format2D.format(RT_CAP / 1000.0) + " \u00B5F";
			else
				return NumberParser.format0D.format(RT_CAP) + " nF";
		} catch (Exception e) {
			return "- - -";
		}
	}

	public double getDai() {
		return RT_DAI;
	}

	public String getDaiAsString() {
		return NumberParser.getIndexAsString(RT_DAI);
	}

	public double getPi() {
		return RT_PI;
	}

	public String getPiAsString() {
		return NumberParser.getIndexAsString(RT_PI);
	}

	public double getSvt() {
		return RT_SVT;
	}

	public String getSvtAsString() {
		return NumberParser.getIndexAsString(RT_SVT);
	}

	public void setConfVolts(int volts) {
		CF_VOLTS = volts;
	}

	public int getConfVolts() {
		return CF_VOLTS;
	}

	public String getConfVoltsAsString() {
		return CF_VOLTS + " V";
	}

	// Writers
	public void writeStart() {
		if (comm != null) {
			comm.addMessage(modbus.write.start());
			// Start time used by the 4500 ms start timeout in the status handler.
			startDelayCounter = new Date();
		}
	}

	public void writeStop() {
		if (comm != null) {
			comm.addMessage(modbus.write.stop());
		}
	}

	public void writePrinter() {
		if (comm != null) {
			// The status read right after the toggle picks up the new printer bit, which triggers
			// the PRINTER notification.
			comm.addMessage(modbus.write.printerOnOff());
			comm.addMessage(modbus.read.status(false));
			notification(Changed.BUSY);
		}
	}

	public void writeFilter() {
		if (comm != null) {
			comm.addMessage(modbus.write.filterOnOff());
			comm.addMessage(modbus.read.status(false));
			notification(Changed.BUSY);
		}
	}

	public void writeConfVolts() {
		if (comm != null) {
			comm.addMessage(modbus.write.confVoltage(CF_VOLTS));
			comm.addMessage(modbus.read.status(false));
			notification(Changed.BUSY);
		}
	}

	public void writeSetup() {
		if (comm != null) {
			comm.addMessage(modbus.write.confLim(RT_LIM));
			comm.addMessage(modbus.write.confMode(RT_MODE));
			notification(Changed.BUSY);
		}
	}

	public void writeDate() {
		if (comm != null) {
			comm.addMessage(modbus.write.date(DATE));
			notification(Changed.BUSY);
		}
	}

	public void writeEraseMemory() {
		if (comm != null) {
			comm.addMessage(modbus.write.memoryErase());
			notification(Changed.BUSY);
		}
	}

	public void writeDownload() {
		if (comm != null) {
			comm.addMessage(modbus.read.memoryPointer());
			notification(Changed.BUSY);
		}
	}

	public void stateDisconnected() {
		// Reset battery level when disconnected
		BATTERY_LEVEL = -1;
		notification(Changed.DISCONNECTED);
	}

	public void stateNotResponding() {
		notification(Changed.NOT_RESPONDING);
	}

	public void messageReceived(int functionCode, String response) {

		// Create a block stack for parse memory
		String[] memoryBlocks;
		int memoryBlockType;

		switch (functionCode) {

		case 6: // status

			// Update battery level
			int level = modbus.parse.batteryLevel(response);
			if (BATTERY_LEVEL != level) {
				BATTERY_LEVEL = level;
				notification(Changed.BATTERY_LEVEL);
			}

			// Get status bits in an array
			boolean[] newStatus = modbus.parse.status(response);
			STATUS = newStatus;

			// Do we have a new state for RUNNING ?
			if (STATE_RUNNING != newStatus[ST_RUNNING]) {
				// Then update state of running
				STATE_RUNNING = newStatus[ST_RUNNING];

				if (STATE_RUNNING) {
					// Then test has started
					notification(Changed.TEST_RUNNING);

					// Create a new data set
					testData = new TestData(deviceInfo);

					// Read test number
					comm.addMessage(modbus.read.testNumber());

					// Read test date
					comm.addMessage(modbus.read.testDate());

					// Reset flags
					WAITING_CAP = false;
					DISCHARGE_COUNTER = 0;
					CAP_TRIES = 0;
					// -1 marks each result as not yet measured for this test. RT_SVT is not reset
					// here.
					RT_CAP = -1;
					RT_DAI = -1.0;
					RT_PI = -1.0;
				} else {
					// Test has finished and waiting discharge
					notification(Changed.WAITING_CAP);

					// Then we are waiting CAP
					WAITING_CAP = true;

					// Read status to refresh measurements
					comm.addMessage(modbus.read.status(true));
				}

				// Any change of the running bit ends the starting phase, so the timeout check
				// below no longer applies.
				STATE_STARTING = false;
			}

			// If test has started check if is taking too long to start
			if (STATE_STARTING && !STATE_RUNNING) {
				// The test counts as cancelled when the running bit has not appeared within 4500
				// ms of the time stamped by writeStart.
				if ((new Date().getTime() - startDelayCounter.getTime()) >= 4500) {
					STATE_STARTING = false;
					notification(Changed.TEST_CANCELLED);
				}
			}

			// Is test running ?
			if (STATE_RUNNING) {
				// RT_MEASURE counts as running too, so TEST_RUNNING is not re-sent on every poll,
				// only after some other notification replaced it.
				if (CURRENT_STATE == Changed.TEST_RUNNING || CURRENT_STATE == Changed.RT_MEASURE) {
					// If is running then alarm running state (continue
					// running)
				} else {
					// If is not running but state changed then alarm running
					notification(Changed.TEST_RUNNING);
				}

				// As test is running then update status again.
				comm.addMessage(modbus.read.status(true));
			} else {
				// If not running but waiting discharge but update status
				if (WAITING_CAP) {
					comm.addMessage(modbus.read.status(true));
				}

				// Otherwise go to stand by
				else {
					if (!STATE_STARTING && !STATE_RUNNING && !WAITING_CAP) {
						// STANDY_BY is sent once. A pending BUSY is left in place until some other
						// event replaces it.
						if (CURRENT_STATE != Changed.STANDY_BY && CURRENT_STATE != Changed.BUSY) {
							WAITING_CAP = false;
							notification(Changed.STANDY_BY);
						}
					}
				}
			}

			// Do we have a new state for PRINTER ?
			if (RT_PRINTER != newStatus[ST_PRINTER]) {
				// Then update state of printing
				RT_PRINTER = newStatus[ST_PRINTER];
				notification(Changed.PRINTER);
			}

			// Do we have a new state for FILTER ?
			if (RT_FILTER != newStatus[ST_FILTER]) {
				// Then update state of filter
				RT_FILTER = newStatus[ST_FILTER];
				notification(Changed.FILTER);
			}

			// If DAI ready then read once again
			if (DAI_READY != newStatus[ST_DAI_READY]) {
				DAI_READY = newStatus[ST_DAI_READY];
				// Reads only on a change of the ready bit. While waiting for capacitance, either
				// direction of change triggers a read.
				if ((DAI_READY && STATE_RUNNING) || WAITING_CAP) {
					comm.addMessage(modbus.read.dai());
				}
			}

			// If PI SVT ready then read once again
			if (PI_SVT_READY != newStatus[ST_PI_SVT_READY]) {
				PI_SVT_READY = newStatus[ST_PI_SVT_READY];
				if ((PI_SVT_READY && STATE_RUNNING) || WAITING_CAP) {
					// PI and SVT share one ready bit, so the current mode decides which result is
					// read.
					if ((getMode() == Device.MODE_SVT1) || (getMode() == Device.MODE_SVT2)) {
						comm.addMessage(modbus.read.svt());
					} else {
						comm.addMessage(modbus.read.pi());
					}
				}
			}

			// If CAP ready then read once again
			if (CAP_READY != newStatus[ST_CAPACITANCE_READY]) {
				CAP_READY = newStatus[ST_CAPACITANCE_READY];
				// Capacitance is read only when the bit turns on while discharge is being awaited.
				// WAITING_CAP is cleared first, so a later change of the bit does not request it
				// again.
				if (CAP_READY && WAITING_CAP) {
					WAITING_CAP = false;
					comm.addMessage(modbus.read.capacitance());
				}
			}

			// Do we have a new state for AUTO PILOT ?
			if (STATE_AUTO_PILOT != newStatus[ST_AUTO_PILOT]) {
				// Then update state of auto pilot
				STATE_AUTO_PILOT = newStatus[ST_AUTO_PILOT];
				notification(Changed.AUTO_PILOT);
			}

			// Do we have a new state for CONFIG_CHANGED ?
			if (newStatus[ST_CONFIG_CHANGED]) {
				notification(Changed.CONFIG_CHANGED);
				comm.addMessage(modbus.write.clearConfigChanged());
				syncDevice();
			}

			// Get current measure in test and refresh values
			Measure measure = modbus.parse.statusMeasure(response);

			// Get requested measure
			if (measure != null) {

				// If measured value is different then last
				if (!measure.equals(RT_MEASURE)) {

					// Set measure
					RT_MEASURE = measure;

					// Measures are stored and graded only while running. During discharge they are
					// reported with elapsed time set to 0.
					if ((!WAITING_CAP) && (STATE_RUNNING)) {

						testData.addMeasure(measure);

						// Pass or fail compares ohms with the limit, e.g. LIM_100M gives
						// 100000000, so a 50 MΩ reading fails. A limit of 0 (no setup read yet) or
						// -1 (LIM_OFF) disables grading.
						if (CF_LIM > 0) {
							if (measure.getOhms() < CF_LIM)
								STATUS_MEASURE = STATUS_FAIL;
							else
								STATUS_MEASURE = STATUS_PASS;
						} else {
							STATUS_MEASURE = STATUS_DISABLE;
						}

						notification(Changed.RT_MEASURE);
					} else {
						measure.setElapsed(0);

						if (measure.getVolts() < VOLTS_SAFE_VALUE) {
							DISCHARGE_COUNTER++;
						}

						// DISCHARGE_COUNTER is reset only when a test starts, so the 15 readings
						// below VOLTS_SAFE_VALUE need not be consecutive.
						if (DISCHARGE_COUNTER >= 15) {
							notification(Changed.TEST_FINISHED);
							WAITING_CAP = false;
						} else {
							notification(Changed.DISCHARGE_STATUS);
						}
					}
				}
			}

			break;

		case 3: // start written

			STATE_STARTING = true;
			notification(Changed.TEST_STARTING);

			break;

		case 21: // buzzer config

			int buzzerTime = modbus.parse.confBuzzer(response);
			// Keeps the device buzzer at BUZZER_TIME by writing it whenever the stored value
			// differs.
			if (buzzerTime != BUZZER_TIME) {
				comm.addMessage(modbus.write.confBuzzer(BUZZER_TIME));
			}

			break;

		case -19: // free memory

			FREE_MEMORY = modbus.parse.memoryFree(response);
			notification(Changed.FREE_MEMORY);

			break;

		case -14: // memory blocks

			memoryBlocks = modbus.parse.memorySplitBlocks(response);
			int size = memoryBlocks.length;
			for (int i = 0; i < size; i++) {
				String block = memoryBlocks[i];
				memoryBlockType = modbus.parse.memoryGetBlockType(block);

				// Block is a result
				if (memoryBlockType < 202) {
					Measure data = modbus.parse.memoryBlockResult(block);
					dlTestData.addMeasure(data);
				}

				// Block is a date
				else if (memoryBlockType == 203) {
					dlTestData.setDate(modbus.parse.memoryBlockDate(block));
				}

				// Block is an header
				else if (memoryBlockType == 202) {
					// Reached next test so add data analyze

					if (dlTestData != null) {
						// A header closes the previous test, so each test is added only when the
						// next header or the end of memory is reached.
						allTestData.add(dlTestData);
						notification(Changed.DL_READY);
					}

					dlTestData = new TestData(deviceInfo);
					dlTestData.setTestNumber(modbus.parse.memoryBlockHeader(block));
				}
			}

			// Let's update memory counter
			downloadedMemory += memoryBlocks.length;
			notification(Changed.DL_STATUS);

			// If still has more memory to read then schedule a download
			if (modbus.read.stillHasMemoryToRead()) {
				comm.addMessage(modbus.read.memoryFull());
			}

			// If memory download is finished
			else {
				// Then add data analyzed and notify observers
				allTestData.add(dlTestData);
				notification(Changed.DL_READY);
				notification(Changed.DL_FINISHED);
			}

			break;

		case -4: // memory pointer

			downloadedMemory = 0;
			memoryPointer = modbus.parse.memoryPointer(response);

			// The previous download is discarded only when the device reports data. An empty
			// memory keeps the old list and signals DL_EMPTY.
			if (memoryPointer > 0) {
				// Clear all test data reads
				allTestData.clear();
				dlTestData = null;

				// And schedule a new download
				comm.addMessage(modbus.read.memoryFull());
			} else {
				// Memory is empty
				notification(Changed.DL_EMPTY);
			}

			break;

		case 19: // setup

			RT_MODE = modbus.parse.confMode(response);
			RT_LIM = modbus.parse.confLim(response);
			
			// A limit code outside LIM_OFF..LIM_10G leaves CF_LIM at its previous value.
			switch (RT_LIM) {
				case LIM_OFF:
					CF_LIM = -1;
					break;
				case LIM_10M:
					CF_LIM = 10000000;
					break;
				case LIM_100M:
					CF_LIM = 100000000;
					break;
				case LIM_1G:
					CF_LIM = 1000000000;
					break;
				case LIM_10G:
					CF_LIM = 10000000000L;
					break;
			}

			notification(Changed.SETUP);

			break;

		case 14: // capacitance

			RT_CAP = modbus.parse.capacitance(response);

			// A non-positive capacitance is re-read. At most seven replies are handled before
			// finishing, and then RT_CAP may still be 0 or negative.
			if (RT_CAP > 0 || CAP_TRIES > 5) {
				WAITING_CAP = false;
				notification(Changed.CAP_READY);
				notification(Changed.TEST_FINISHED);
			} else {
				CAP_TRIES++;
				comm.addMessage(modbus.read.capacitance());
			}

			break;

		case 17: // DAI

			RT_DAI = modbus.parse.dai(response);
			notification(Changed.DAI_READY);

			break;

		case 15: // PI

			RT_PI = modbus.parse.pi(response);
			notification(Changed.PI_READY);

			break;

		case 16: // SVT

			RT_SVT = modbus.parse.svt(response);
			notification(Changed.SVT_READY);

			break;

		case -1: // date

			DATE = modbus.parse.date(response);
			notification(Changed.DEVICE_BASIC);

			break;

		case 11: // test date

			if (testData != null) {
				Date testDate = modbus.parse.date(response);

				if (testDate != null) {
					testData.setDate(testDate);
					notification(Changed.TEST_DATE);
				}
			}

			break;

		case 9: // test number

			int testNumber = modbus.parse.testNumber(response);

			// Zero or negative test numbers are ignored, and the same number is not announced
			// twice.
			if (testNumber > 0 && testNumber != testData.getTestNumber()) {
				testData.setTestNumber(testNumber);
				notification(Changed.TEST_NUMBER);
			}

			break;

		case 26: // voltage config

			CF_VOLTS = modbus.parse.confVoltage(response);
			notification(Changed.VOLTAGE);

			break;

		case -2: // read date again

			comm.addMessage(modbus.read.date());

			break;

		case 27: // voltage changed

			notification(Changed.VOLTAGE);

			break;

		case -3: // model

			deviceInfo.setModel(modbus.parse.model(response).getModel());
			break;

		case -16: // firmware

			deviceInfo.setFirmware(modbus.parse.firmware(response));
			notification(Changed.DEVICE_INFO);
			syncDevice();
			break;

		case -18: // hardware

			deviceInfo.setHardware(modbus.parse.hardware(response));
			break;

		case -9: // memory map

			int revMap = modbus.parse.memoryMap(response);
			Protocol.setRevisionMap(revMap);
			deviceInfo.setMemoryMap(revMap);

			// After the map is known, device identity is read. The firmware reply then calls
			// syncDevice, which reads the configuration once hasAllInfo holds.
			comm.addMessage(modbus.read.model());
			comm.addMessage(modbus.read.serial());
			comm.addMessage(modbus.read.hardware());
			comm.addMessage(modbus.read.firmware());

			break;

		case 20: // refresh setup

			comm.addMessage(modbus.read.confSetup());
			notification(Changed.BUSY);

			break;

		case -12: // refresh free memory

			comm.addMessage(modbus.read.memoryFree());
			notification(Changed.BUSY);

			break;

		case -13: // serial

			deviceInfo.setSerial(modbus.parse.serial(response));
			break;
		}
	}
}
