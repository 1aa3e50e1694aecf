/*
 * Models one measuring instrument on top of DeviceCore. It holds the configuration, the live test
 * state and a log downloaded from device memory. Requests are built by Protocol's read and write
 * helpers and queued on the CommInterface. Each reply comes back through messageReceived(address,
 * data), which updates fields and notifies observers with a Changed value. notification stores
 * that value in CURRENT_STATE, which many branches check so the same state is not announced twice.
 * Replies often queue follow-up requests, so a flow runs as a chain: memory map, then identity
 * reads; memory pointer, then block reads; status, then another status read while a test runs.
 */
package com.soldarix.modbus.MPK25X;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * 
 * @category Equipment Implementation
 */
public class Device extends DeviceCore
{

	public static final int		METAL_COPPER				= 0;

	public static final int		METAL_ALUMINUM				= 1;

	public static final int		METAL_GOLD					= 2;

	public static final int		METAL_IRON					= 3;

	public static final int		METAL_NICKEL				= 4;

	public static final int		METAL_PLATINUM				= 5;

	public static final int		METAL_SILVER				= 6;

	public static final int		METAL_ZINC					= 7;

	public static final int		METAL_CUSTOM				= 8;

	public static final int		MODE_MANUAL					= 0;

	public static final int		MODE_AUTO					= 1;

	public static final int		MODE_PRODUCTION				= 2;

	public static final int		AUTO_VALUE_STEP				= 5;

	/**
	 * Not final, because updateMinAutoCurrent rewrites it: 30 when firmware is 17 or above,
	 * otherwise 20. Being static, the value is shared by every Device instance, so the firmware
	 * reported last sets it for all of them.
	 */
	public static int			AUTO_VALUE_MIN				= 20;

	public static final int		AUTO_VALUE_MAX				= 100;

	public static final int		AUTO_TIME_STEP				= 1;

	public static final int		AUTO_TIME_MIN				= 30;

	public static final int		AUTO_TIME_MAX				= 5400;

	public static final int		AUTO_ALPHA_STEP				= 1;

	public static final int		AUTO_ALPHA_MAX				= 50000;

	public static final int		AUTO_ALPHA_MIN				= -50000;

	public static final int		TEMP_CELCIUS				= 0;

	public static final int		TEMP_FAHRENHEIT				= 1;

	public static final int		TEMP_REF_20C				= 0;

	public static final int		TEMP_REF_25C				= 1;

	public static final int		RANGE_1mA					= 0;

	public static final int		RANGE_10mA					= 1;

	public static final int		RANGE_100mA					= 2;

	public static final int		RANGE_1A					= 3;

	public static final int		RANGE_5A					= 4;

	public static final int		RANGE_10A					= 5;

	public static final int		ST_RUNNING					= 0;

	public static final int		ST_PRINTED					= 1;

	public static final int		ST_FILTER					= 2;

	public static final int		ST_TEMP_COMP				= 3;

	public static final int		ST_STARTING					= 4;

	public static final int		ST_WAIT						= 5;

	public static final int		ST_OVERRANGE				= 6;

	public static final int		ST_LOW_CURRENT				= 7;

	public static final int		ST_AUTO_PILOT				= 13;

	public static final int		ST_CONFIG_CHANGED			= 12;

	public static final int		ST_ADJUST_MODE				= 11;

	public static final int		ST_BLUETOOTH				= 14;

	public static final int		ST_USB						= 15;

	public static final int		FIRMWARE_VOLTAGE			= 3;

	public static final int		FIRMWARE_AUTO_MODE			= 14;

	public static final int		FIRMWARE_AUTO_AMPS_STABLE	= 17;

	public static final int		FIRMWARE_PRINT_QUEUE		= 15;

	public static final int		HARDWARE_AUTO_MODE_EXCEPTION = 3;


	/**
	 * Indexed as [CF_TEMP_UNITY][CF_TEMP_REF]: the row is Celsius (0) or Fahrenheit (1), and the
	 * column is the 20 ºC (0) or 25 ºC (1) reference. For example, unity 1 with ref 1 gives "77
	 * ºF".
	 */
	private final String[][]	TEMP_REF					= { { "20 ºC", "25 ºC" }, { "68 ºF", "77 ºF" } };
	private final String[]		TEMP_UNITY_RANGE			= { "ºC", "ºF" };

	private boolean				CF_AUTO_SAVE;

	private int					CF_TEMP_REF;

	private int					CF_TEMP_UNITY;

	private int					CF_TEST_MODE;

	private int					CF_AMP_RANGE;

	private int					CF_AUTO_AMPS;

	private int					CF_AUTO_TIMER;

	private int					CF_METAL_TYPE;

	private int					CF_METAL_ALPHA;

	private boolean				STATE_STARTING;

	private boolean				STATE_RUNNING;

	private boolean				STATE_AUTO_PILOT;

	private boolean				STATE_CONFIG_CHANGED;

	private int					RT_TEST_NUM;

	private Date				RT_DATE;


	/**
	 * getMaxTemp raises this to 150 once firmware is 14 or above, and the raised value stays.
	 */
	private int					TEMP_MAX					= 70;

	/**
	 * Passed to Protocol.setMaxMemorySize in the constructor.
	 */
	private final int			MAX_MEMORY					= 8192;

	/**
	 * Set from the memory-pointer reply (address -4). It is the denominator of
	 * getDownloadProgress.
	 */
	private int					memoryPointer;

	private ArrayList<TestData>	memTestDatas;

	/**
	 * Counts the raw blocks received during a download, including blocks that are ignored. It is
	 * reset when a new pointer reply arrives.
	 */
	private int					downloadedMemory;

	private final String[]		AMP_RANGE					= { "1 mA", "10 mA", "100 mA", "1 A", "5 A", "10 A" };

	private final String[]		AMP_OHM_RANGE				= { "1 mA - 2000 Ω", "10 mA - 20 Ω", "100 mA - 2000 mΩ", "1 A - 200 mΩ",
			"5 A - 1000 mΩ", "10 A - 200 mΩ" };

	/**
	 * null means no status reply has reported this flag yet, so the first status reply always sets
	 * it and notifies. The same holds for CF_FILTER_ENABLED.
	 */
	private Boolean				CF_TEMP_COMP_ENABLED		= null;

	private Boolean				CF_FILTER_ENABLED			= null;

	/**
	 * Created afresh whenever a status reply carries a new test number. The last-saved measurement
	 * parsed at address -20 is appended to it.
	 */
	private TestData			RT_TESTDATA					= null;

	private Measure				RT_MEASURE					= null;

	private Measure				MEM_MEASURE					= null;

	/**
	 * The PWM value parsed from the latest long status reply. PWM_USER below holds the pending
	 * user offset that is added to it.
	 */
	private int					PWM							= 0;

	private int					PWM_USER					= 0;

	public static enum Changed
	{
		ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION, RT_DATE, RT_TEST_NUM, RT_MEASURE, BATTERY_LEVEL, SETUP, READING_SETUP, RECORD_DATA, DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING, STANDY_BY, BUSY, TEST_STARTING, TEST_RUNNING, TEST_CANCELLED, TEST_FINISHED, CONFIG_CHANGED, CF_AUTO_PILOT, FREE_MEMORY, AUTO_SAVE, COOLER, TIMER, BSG, MODE, CF_TEMP_COMP, CF_FILTER, CF_PROD_LINE_STATUS, CF_PRINTER, CONF_AMP, CONF_TIMER, CONF_AUTO_CONN, SAVING_MEASUREMENT,
		SAVED_MEASUREMENT, DEVICE_INFO, DEVICE_BASIC, BLOCK_RESULT, BLOCK_CURRENT, BLOCK_LOOP, GPS, DL_EMPTY, DL_STATUS, DL_READY, DL_FINISHED
	};

	private final Protocol	modbus;

	/**
	 * Copied from PWM when a test finishes, and cleared to 0 by setMode and setAmpRange. In
	 * production mode it is written back to the device once per new test number, guarded by
	 * PROD_LINE_SENDED.
	 */
	private int				PWM_PROD_LINE				= 0;

	private int				MAX_PRINT_QUEUE				= 30;

	private final int		PWM_SMALL_STEP				= 1;

	private final int		PWM_MEDIUM_STEP				= 25;

	private final int		PWM_LARGE_STEP				= 50;

	private boolean			PROD_LINE_SENDED;

	/**
	 * The last Changed value sent to observers. messageReceived compares against it to suppress
	 * repeated notifications.
	 */
	private Changed			CURRENT_STATE;

	/**
	 * Observers are attached before any request is queued, so a comm that is also an Observer
	 * hears every notification. A memory map of -1 or below in devInfo leaves Protocol's revision
	 * map untouched. The Protocol calls here are made on the class, not on the modbus instance.
	 */
	public Device(DeviceInfo devInfo, CommInterface commIn)
	{
		super(devInfo);

		comm = commIn;
		modbus = new Protocol();

		if (comm instanceof Observer)
		{
			addObserver((Observer) comm);
		}

		switchId(devInfo.getId());
		updateMinAutoCurrent(devInfo.getFirmware());

		if (devInfo.getMemoryMap() > -1)
			Protocol.setRevisionMap(devInfo.getMemoryMap());

		Protocol.setMaxMemorySize(MAX_MEMORY);
	}

	/**
	 * setChanged is called before notifyObservers so that the change is actually delivered to the
	 * registered observers.
	 */
	private void notification(Changed arg)
	{
		CURRENT_STATE = arg;
		setChanged();
		notifyObservers(CURRENT_STATE);
	}

	public int getMaxPrintQueue()
	{
		return MAX_PRINT_QUEUE;
	}

	@Override
	protected void switchId(int id)
	{
	}

	public boolean fwHasAutoMode()
	{
		// True when firmware is above 14, or exactly 14 on any hardware other than 3. For example,
		// firmware 14 with hardware 3 gives false, while firmware 15 with hardware 3 gives true.
		return deviceInfo.getFirmware() > FIRMWARE_AUTO_MODE || (deviceInfo.getFirmware() == FIRMWARE_AUTO_MODE && deviceInfo.getHardware() != HARDWARE_AUTO_MODE_EXCEPTION);
	}

	public boolean fwHasTempComp()
	{
		return deviceInfo.getId() == 257;
	}

	public boolean fwHasPrintQueue()
	{
		return deviceInfo.getFirmware() >= FIRMWARE_PRINT_QUEUE;
	}

	public void setMode(int mode)
	{
		PWM_PROD_LINE = 0;
		CF_TEST_MODE = mode;

		// Notifies only when the last notification was something else, so repeated mode changes do
		// not flood observers.
		if (CF_TEST_MODE == MODE_PRODUCTION && CURRENT_STATE != Changed.CF_PROD_LINE_STATUS)
			notification(Changed.CF_PROD_LINE_STATUS);
	}

	public int getMode()
	{
		return CF_TEST_MODE;
	}

	public String getModeAsString(String... modes)
	{
		// The caller supplies the labels in mode order. A null array fails the instanceof test,
		// and too few labels also gives "Err".
		if (modes instanceof String[] && modes.length > CF_TEST_MODE)
			return modes[CF_TEST_MODE];
		else
			return "Err";
	}

	public void setAutoAmps(int amp)
	{
		CF_AUTO_AMPS = amp;
	}

	public int getAutoAmps()
	{
		return CF_AUTO_AMPS;
	}

	public String getAutoAmpsAsString()
	{
		return CF_AUTO_AMPS + " %";
	}

	public void setAutoTimer(int time)
	{
		CF_AUTO_TIMER = time;
	}

	public int getAutoTimer()
	{
		return CF_AUTO_TIMER;
	}

	public String getAutoTimerAsString()
	{
		return NumberParser.getTimeFormattedString(CF_AUTO_TIMER);
	}

	public void setMetalAlpha(int alpha)
	{
		CF_METAL_ALPHA = alpha;
	}

	public int getMetalAlpha()
	{
		return CF_METAL_ALPHA;
	}

	public String getMetalAlphaAsString()
	{
		return CF_METAL_ALPHA + " ppm";
	}

	public void setMetalType(int type)
	{
		CF_METAL_TYPE = type;
	}

	public int getMetalType()
	{
		return CF_METAL_TYPE;
	}

	public int getMetalListSize()
	{
		int ret = 0;

		// Only device id 257 lists metals. It gets 9 entries (METAL_COPPER through METAL_CUSTOM)
		// with auto mode, otherwise 2.
		if (deviceInfo.getId() == 257)
			ret = (fwHasAutoMode() ? 9 : 2);

		return ret;
	}

	public int getMaxTemp()
	{
		// Has a side effect: it raises TEMP_MAX, which later calls then keep returning.
		if (deviceInfo.getFirmware() >= 14)
		{
			TEMP_MAX = 150;
		}

		return TEMP_MAX;
	}

	public boolean isAutoPilot()
	{
		return STATE_AUTO_PILOT;
	}

	public void setAutoSaveEnabled(boolean save)
	{
		// Same effect as setAutoSave. The check only skips a redundant assignment.
		if (CF_AUTO_SAVE != save)
		{
			CF_AUTO_SAVE = save;
		}
	}

	public boolean getTempCompEnabled()
	{
		// Temperature compensation is reported only for device id 257, even if the status flag is
		// set on another device.
		return CF_TEMP_COMP_ENABLED != null && CF_TEMP_COMP_ENABLED && deviceInfo.getId() == 257;
	}

	public boolean getFilterEnabled()
	{
		return CF_FILTER_ENABLED != null && CF_FILTER_ENABLED;
	}

	public void setTempRef(int ref)
	{
		CF_TEMP_REF = ref;
	}

	public int getTempRef()
	{
		return CF_TEMP_REF;
	}

	public String getTempRefAsString()
	{
		// Both CF_TEMP_UNITY and CF_TEMP_REF must be 0 or 1. Any other value throws an array index
		// exception.
		return TEMP_REF[CF_TEMP_UNITY][CF_TEMP_REF];
	}

	public String[] getTempRefArray()
	{
		return TEMP_REF[CF_TEMP_UNITY];
	}

	public String[] getTempRefArray(int unity)
	{
		return TEMP_REF[unity];
	}

	public void setTempUnity(int unity)
	{
		CF_TEMP_UNITY = unity;
	}

	public int getTempUnity()
	{
		return CF_TEMP_UNITY;
	}

	public String getTempUnityAsString()
	{
		return (CF_TEMP_UNITY == TEMP_CELCIUS ? "ºC" : "ºF");
	}

	public String[] getTempUnityArray()
	{
		return TEMP_UNITY_RANGE;
	}

	public void setAutoSave(boolean autoSave)
	{
		CF_AUTO_SAVE = autoSave;
	}

	public boolean getAutoSave()
	{
		return CF_AUTO_SAVE;
	}

	public void setRtTestNumber(short testNumber)
	{
		RT_TEST_NUM = testNumber;
	}

	public int getRtTestNumber()
	{
		return RT_TEST_NUM;
	}

	public String getRtTestNumberAsString()
	{
		return RT_TEST_NUM + "";
	}

	public String getDownloadProgress()
	{
		// For example, 40 blocks downloaded against a pointer of 160 gives 25.0%. Before a pointer
		// reply arrives, memoryPointer is 0, and the float division yields NaN or Infinity instead
		// of throwing.
		float percentual = (float) (100 * downloadedMemory) / memoryPointer;

		return NumberParser.format1D.format(percentual) + "%";
	}

	public ArrayList<TestData> getDownloadedData()
	{
		return memTestDatas;
	}

	public void setDate(Date date)
	{
		DATE = date;
	}

	public void setAmpRange(int ampRange)
	{
		// Clears the stored production PWM so the next test starts from the new range. The
		// production-line notification fires before the range field itself changes.
		PWM_PROD_LINE = 0;

		if (CF_TEST_MODE == MODE_PRODUCTION && CURRENT_STATE != Changed.CF_PROD_LINE_STATUS)
			notification(Changed.CF_PROD_LINE_STATUS);

		CF_AMP_RANGE = ampRange;
	}

	public int getAmpRange()
	{
		return CF_AMP_RANGE;
	}

	public Double getAmpsRangeAsDouble()
	{
		// Maps a range index to amperes, for example RANGE_5A gives 5.0. An unknown index gives
		// 0.0.
		switch (CF_AMP_RANGE)
		{
			case RANGE_1mA:
				return 0.001;
			case RANGE_10mA:
				return 0.01;
			case RANGE_100mA:
				return 0.1;
			case RANGE_1A:
				return 1.0;
			case RANGE_5A:
				return 5.0;
			case RANGE_10A:
				return 10.0;

			default:
				return 0.0;
		}
	}

	public String getAmpsRangeAsString()
	{
		// Only the upper bound is checked against the label table.
		if (CF_AMP_RANGE < AMP_RANGE.length)
		{
			return AMP_RANGE[CF_AMP_RANGE];
		}
		else
		{
			return "Err";
		}
	}

	public String[] getAmpsRangeArray()
	{
		return AMP_RANGE;
	}

	public String[] getAmpsOhmsRangeArray()
	{
		return AMP_OHM_RANGE;
	}

	public boolean isProdLineRecMode()
	{
		return PWM_PROD_LINE <= 0;
	}

	public Measure getRtMeasure()
	{
		return RT_MEASURE;
	}

	public Measure getSavedMeasure()
	{
		return MEM_MEASURE;
	}

	public TestData getSavedTestData()
	{
		return RT_TESTDATA;
	}

	public Message getStatusMessage()
	{
		// Builds the message without queueing it. The caller decides where to send it.
		return modbus.read.status(false);
	}

	public void writeDate()
	{
		// Skips silently when no comm is attached. syncDeviceBasic does the same.
		if (comm != null)
		{
			comm.addMessage(modbus.write.date(DATE));
			notification(Changed.BUSY);
		}
	}

	public void writeSetup()
	{
		comm.addMessage(modbus.write.setup(this));

		// Auto-mode settings are written only when the firmware supports auto mode. The device
		// answers a setup write at address 18, which reads the setup back.
		if (fwHasAutoMode())
			comm.addMessage(modbus.write.autoSetup(this));

		notification(Changed.BUSY);
	}

	public void writeTempEnableOnOff()
	{
		comm.addMessage(modbus.write.tempCompOnOff());
		notification(Changed.BUSY);
	}

	public void writeEraseMemory()
	{
		comm.addMessage(modbus.write.memoryErase());
	}

	public void writeStart()
	{
		// In production mode a stop is queued ahead of the start.
		if (CF_TEST_MODE == MODE_PRODUCTION)
			comm.addMessage(modbus.write.stop());

		comm.addMessage(modbus.write.start());
	}

	public void writeStop()
	{
		comm.addMessage(modbus.write.stop());
	}

	public void writePrinter()
	{
		comm.addMessage(modbus.write.printer());
		notification(Changed.BUSY);
	}

	/**
	 * The PWM adjusters only change the pending offset. It is sent as PWM + PWM_USER at the next
	 * status reply during a running test, and then zeroed.
	 */
	public void increaseSmallPWM()
	{
		PWM_USER += PWM_SMALL_STEP;
	}

	public void decreaseSmallPWM()
	{
		PWM_USER -= PWM_SMALL_STEP;
	}

	public void increaseMediumPWM()
	{
		PWM_USER += PWM_MEDIUM_STEP;
	}

	public void decreaseMediumPWM()
	{
		PWM_USER -= PWM_MEDIUM_STEP;
	}

	public void increaseLargePWM()
	{
		PWM_USER += PWM_LARGE_STEP;
	}

	public void decreaseLargePWM()
	{
		PWM_USER -= PWM_LARGE_STEP;
	}

	public void writeFilter()
	{
		comm.addMessage(modbus.write.filter());
		notification(Changed.BUSY);
	}

	public void writeSave()
	{
		// Only sent once a test number is known. The reply at address 14 then requests the save
		// pointer, address 27 reads the last blocks, and address -20 parses them.
		if (RT_TEST_NUM > 0)
		{
			comm.addMessage(modbus.write.save());
			notification(Changed.SAVING_MEASUREMENT);
		}
	}

	public void writeDownload()
	{
		// Starts a download. The reply at address -4 resets the buffers and begins the block
		// reads.
		comm.addMessage(modbus.read.memoryPointer());
		notification(Changed.BUSY);
	}

	public void syncDeviceBasic()
	{
		if (comm != null)
		{
			comm.addMessage(modbus.read.memoryFree());
			comm.addMessage(modbus.read.date());
			notification(Changed.BUSY);
		}
	}

	public void syncDevice()
	{
		comm.addMessage(modbus.read.setup());
		notification(Changed.READING_SETUP);
	}

	public void syncDeviceInfo()
	{
		comm.addMessage(modbus.read.memoryMap());
		notification(Changed.BUSY);
	}

	private void updateMinAutoCurrent(int firmware)
	{
		// The threshold is firmware 17: at or above it the minimum is 30, below it the minimum is
		// 20.
		AUTO_VALUE_MIN = firmware >= 17 ? 30 : 20;
	}

	public void messageReceived(final int address, final String data)
	{
		// Dispatches on the reply address. Addresses not listed are ignored.
		switch (address)
		{
		// VERSION
			case -16:
				deviceInfo.setFirmware(modbus.parse.firmware(data));
				updateMinAutoCurrent(deviceInfo.getFirmware());
				notification(Changed.DEVICE_INFO);
				break;
			// ID
			case -10:
				deviceInfo.setId(modbus.parse.equipmentID(data));
				switchId(deviceInfo.getId());
				break;
			// SERIAL
			case -13:
				deviceInfo.setSerial(modbus.parse.serial(data));
				break;
			// HARDWARE
			case -18:
				deviceInfo.setHardware(modbus.parse.hardware(data));
				break;
			// MODEL
			case -3:
				deviceInfo.setModel(modbus.parse.model(data).getModel());
				break;
			// MEMORY MAP
			case -9:
				// The revision map is set first, then the identity reads are queued. The firmware
				// reply later refreshes AUTO_VALUE_MIN.
				Protocol.setRevisionMap(modbus.parse.memoryMap(data));
				comm.addMessage(modbus.read.equipmentID());
				comm.addMessage(modbus.read.model());
				comm.addMessage(modbus.read.serial());
				comm.addMessage(modbus.read.hardware());
				comm.addMessage(modbus.read.firmware());

				break;
			// FREE_MEMORY
			case -12:
				FREE_MEMORY = modbus.parse.memoryFree(data);
				notification(Changed.FREE_MEMORY);
				break;

			// Parsed and notified exactly like address -12.
			case -19:
				FREE_MEMORY = modbus.parse.memoryFree(data);
				notification(Changed.FREE_MEMORY);
				break;
			// DATE
			case -1:
				DATE = modbus.parse.date(data);
				notification(Changed.DEVICE_BASIC);
				break;
			// SETUP
			case 17:
				modbus.parse.setup(this, data);
				notification(Changed.SETUP);
				break;
			// SETUP WRITTEN: read it back
			case 18:
				comm.addMessage(modbus.read.setup());
				break;
			// MEMORY POINTER (download start)
			case -4:
				// The list and counter are reset before the pointer is parsed, so a pointer of 0
				// leaves an empty list and notifies DL_EMPTY without reading any blocks.
				memTestDatas = new ArrayList<TestData>();
				downloadedMemory = 0;

				memoryPointer = modbus.parse.memoryPointer(data);

				if (memoryPointer > 0)
				{
					comm.addMessage(modbus.read.memoryFull());
					notification(Changed.DL_STATUS);
				}
				else
				{
					notification(Changed.DL_EMPTY);
				}
				break;
			// MEMORY FULL (download blocks)
			case -14:
				// One reply can hold several blocks. A 203 header opens a new TestData, and
				// notifies DL_READY first when an earlier test exists. A 204 appends a new Measure
				// to the last test. A 205 or 206 fills the last measure. Blocks that arrive before
				// any header, and unknown block types, are skipped.
				String[] dataRawArr = modbus.parse.memorySplitBlocks(data);

				for (String dataRaw : dataRawArr)
				{
					switch (modbus.parse.memoryGetBlockType(dataRaw))
					{
						// header block
						case 203:
							if (memTestDatas.size() > 0)
								notification(Changed.DL_READY);

							memTestDatas.add(modbus.parse.memoryBlockHeader(dataRaw));
							break;
						// result block
						case 204:
							int sizeResult = memTestDatas.size();

							if (sizeResult > 0)
							{
								memTestDatas.get(sizeResult - 1).addMeasure(new Measure());
								modbus.parse.memoryBlockResult(dataRaw, memTestDatas.get(sizeResult - 1).getMeasureLast());
							}
							break;
						// current block
						case 205:
							int sizeCurrent = memTestDatas.size();

							if (sizeCurrent > 0 && memTestDatas.get(sizeCurrent - 1).getMeasureLast() != null)
								modbus.parse.memoryBlockCurrent(dataRaw, memTestDatas.get(sizeCurrent - 1), memTestDatas.get(sizeCurrent - 1).getMeasureLast());
							break;
						// loop (temperature) block
						case 206:
							int sizeLoop = memTestDatas.size();

							if (sizeLoop > 0 && memTestDatas.get(sizeLoop - 1).getMeasureLast() != null)
								modbus.parse.memoryBlockTemperature(dataRaw, memTestDatas.get(sizeLoop - 1).getMeasureLast());
							break;
					}
				}

				// Counts every block in the reply, whether it was parsed or skipped.
				downloadedMemory += dataRawArr.length;
				notification(Changed.DL_STATUS);

				// Block reads continue for as long as Protocol reports unread memory. The final
				// reply sends DL_READY for the last test, then DL_FINISHED.
				if (modbus.read.stillHasMemoryToRead())
				{
					comm.addMessage(modbus.read.memoryFull());
				}
				else
				{
					notification(Changed.DL_READY);
					notification(Changed.DL_FINISHED);
				}
				break;
			// MEMORY LAST (last saved measurement)
			case -20:
				// A 204 block replaces MEM_MEASURE. Each notification is sent before its block is
				// parsed, so observers see BLOCK_RESULT before the measure is filled.
				String[] dataLastRawArr = modbus.parse.memorySplitBlocks(data);
				for (String dataRaw2 : dataLastRawArr)
				{
					switch (modbus.parse.memoryGetBlockType(dataRaw2))
					{
						case 204:

							MEM_MEASURE = new Measure();
							notification(Changed.BLOCK_RESULT);
							modbus.parse.memoryBlockResult(dataRaw2, MEM_MEASURE);
							break;
						case 205:
							notification(Changed.BLOCK_CURRENT);
							modbus.parse.memoryBlockCurrent(dataRaw2, RT_TESTDATA, MEM_MEASURE);
							break;
						case 206:
							notification(Changed.BLOCK_LOOP);
							modbus.parse.memoryBlockTemperature(dataRaw2, MEM_MEASURE);
							break;
					}
				}

				// Requires RT_TESTDATA to exist, which means a long status reply with a new test
				// number must already have arrived. Otherwise this line throws.
				RT_TESTDATA.addMeasure(MEM_MEASURE);

				notification(Changed.SAVED_MEASUREMENT);

				// After the saved measurement is announced, the state is restored to running or
				// standby.
				if (STATE_RUNNING)
					notification(Changed.TEST_RUNNING);
				else
					notification(Changed.STANDY_BY);

				break;

			// STATUS
			case 1:
				int i_BatteryLevel = modbus.parse.batteryLevel(data);

				// Notifies only when the level changes.
				if (BATTERY_LEVEL != i_BatteryLevel)
				{
					BATTERY_LEVEL = i_BatteryLevel;
					notification(Changed.BATTERY_LEVEL);
				}

				boolean[] status = modbus.parse.status(data);

				// On the falling edge of running, the save pointer is requested (if auto-save is
				// on) and TEST_FINISHED is sent. PWM_PROD_LINE takes the PWM parsed from the
				// previous long reply, because PWM is only updated at the end of this case.
				if (STATE_RUNNING != status[ST_RUNNING])
				{
					STATE_RUNNING = status[ST_RUNNING];

					if (STATE_RUNNING)
					{
						notification(Changed.TEST_RUNNING);
					}
					else
					{
						if (CF_AUTO_SAVE)
							comm.addMessage(modbus.read.memoryPointerToSave());

						notification(Changed.TEST_FINISHED);

						PWM_PROD_LINE = PWM;

						if (CF_TEST_MODE == MODE_PRODUCTION && PWM_PROD_LINE > 0)
							notification(Changed.CF_PROD_LINE_STATUS);
					}
				}

				// STATE_RUNNING has already been updated above, so a reply that moves from
				// starting to running is not reported as TEST_CANCELLED.
				if (STATE_STARTING != status[ST_STARTING])
				{
					STATE_STARTING = status[ST_STARTING];

					if (STATE_STARTING)
						notification(Changed.TEST_STARTING);
					else if (STATE_STARTING == false && STATE_RUNNING == false)
						notification(Changed.TEST_CANCELLED);
				}

				if (STATE_RUNNING)
				{
					// TEST_RUNNING is re-announced unless the last notification was already
					// running, a live measure, or a save in progress.
					if (CURRENT_STATE != Changed.TEST_RUNNING && CURRENT_STATE != Changed.RT_MEASURE
							&& CURRENT_STATE != Changed.SAVING_MEASUREMENT)
						notification(Changed.TEST_RUNNING);

					// The pending offset is relative to the last parsed PWM. For example, PWM 120
					// plus one medium and one small step writes 146.
					if (PWM_USER != 0)
					{
						comm.addMessage(modbus.write.pwm(PWM + PWM_USER));
						PWM_USER = 0;
					}

					// Status polling continues only while the device reports a running test.
					comm.addMessage(modbus.read.status(true));
				}
				else
				{
					// Standby is announced only when the device is fully idle and the last
					// notification is neither STANDY_BY nor BUSY, so BUSY stays in place until
					// some other state replaces it.
					if (!(STATE_STARTING) && !(STATE_RUNNING) && !(STATE_AUTO_PILOT)
							&& CURRENT_STATE != Changed.STANDY_BY
							&& CURRENT_STATE != Changed.BUSY)
						notification(Changed.STANDY_BY);
				}

				if (CF_TEMP_COMP_ENABLED == null || CF_TEMP_COMP_ENABLED != status[ST_TEMP_COMP])
				{
					CF_TEMP_COMP_ENABLED = status[ST_TEMP_COMP];
					notification(Changed.CF_TEMP_COMP);
				}

				if (CF_FILTER_ENABLED == null || CF_FILTER_ENABLED != status[ST_FILTER])
				{
					CF_FILTER_ENABLED = status[ST_FILTER];
					notification(Changed.CF_FILTER);
				}

				if (STATE_CONFIG_CHANGED != status[ST_CONFIG_CHANGED])
				{
					STATE_CONFIG_CHANGED = status[ST_CONFIG_CHANGED];

					if (STATE_CONFIG_CHANGED)
					{
						// On the rising edge, the new setup is queued for reading before the
						// device's changed flag is cleared.
						notification(Changed.CONFIG_CHANGED);

						comm.addMessage(modbus.read.setup());
						comm.addMessage(modbus.write.clearConfigChanged());
					}
				}

				if (STATE_AUTO_PILOT != status[ST_AUTO_PILOT])
				{
					STATE_AUTO_PILOT = status[ST_AUTO_PILOT];

					if (STATE_AUTO_PILOT)
					{
						notification(Changed.CF_AUTO_PILOT);
					}
					else if (STATE_RUNNING)
					{
						notification(Changed.TEST_RUNNING);
					}
					else
					{
						notification(Changed.STANDY_BY);
					}
				}

				// Replies shorter than 60 characters skip the test number, measure and PWM
				// parsing, so PWM keeps its previous value.
				if (data.length() >= 60)
				{
					int RT_TEST_NUM_AUX = modbus.parse.testNumber(data);

					// A new test number starts a new TestData, which snapshots the current mode,
					// metal and temperature settings. It also re-arms the one-time production PWM
					// write.
					if (RT_TEST_NUM != RT_TEST_NUM_AUX)
					{
						RT_TEST_NUM = RT_TEST_NUM_AUX;
						notification(Changed.RT_TEST_NUM);

						RT_DATE = modbus.parse.testDate(data);

						if (RT_DATE != null)
							notification(Changed.RT_DATE);

						PROD_LINE_SENDED = false;
						RT_TESTDATA = new TestData(deviceInfo.getModel(), deviceInfo.getSerial());

						RT_TESTDATA.setTestNumber(RT_TEST_NUM);
						RT_TESTDATA.setDate(RT_DATE);
						RT_TESTDATA.setTestMode(CF_TEST_MODE);
						RT_TESTDATA.setMetalType(CF_METAL_TYPE);
						RT_TESTDATA.setTempRef(CF_TEMP_REF);
						RT_TESTDATA.setTempUnity(CF_TEMP_UNITY);
					}

					Measure measure = modbus.parse.testMeasure(data, CF_AMP_RANGE);

					// Notifies only when the parsed measure differs, by equals, from the previous
					// one.
					if (RT_MEASURE == null || !RT_MEASURE.equals(measure))
					{
						RT_MEASURE = measure;
						notification(Changed.RT_MEASURE);
					}

					if (CF_TEST_MODE == MODE_PRODUCTION && PWM_PROD_LINE > 0 && !PROD_LINE_SENDED)
					{
						comm.addMessage(modbus.write.pwm(PWM_PROD_LINE));
						PROD_LINE_SENDED = true;
					}

					// Stored after it has been used above, so this value takes effect on the next
					// reply.
					PWM = modbus.parse.pwm(data);
				}

				break;

			// PRINT
			case 12:
				notification(Changed.CF_PRINTER);
				break;
			// MEMORY POINTER TO SAVE: read the last saved blocks
			case 27:
				int pointerAux = modbus.parse.memoryPointer(data);

				// Requests the last saved blocks from the pointer minus 2, with a count of 3. For
				// example, a pointer of 100 gives memoryLast(98, 3). The reply arrives at address
				// -20.
				comm.addMessage(modbus.read.memoryLast(pointerAux - 2, 3));
				break;
			// SAVE: request the memory pointer
			case 14:
				// A save acknowledgement queues the same save-pointer request that auto-save sends
				// when a test ends.
				comm.addMessage(modbus.read.memoryPointerToSave());
				break;

		}
	}
}
