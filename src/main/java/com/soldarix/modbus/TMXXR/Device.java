/*
 * Drives one measuring instrument by queuing request Messages built by Protocol onto comm, then
 * handling each reply in messageReceived, which stores the parsed values and announces a Changed
 * event to observers. First contact runs as a chain: syncDevice reads the memory map when
 * deviceInfo lacks information, and that reply queues the model, serial, hardware, firmware and
 * mode reads. The firmware reply calls syncDevice again to read free memory and mode. A download
 * reads the memory pointer, then repeats full memory reads until Protocol reports nothing left.
 * Status replies update the flags, the real-time measure and the running state, and they keep the
 * status poll going while a test runs.
 */
package com.soldarix.modbus.TMXXR;

import com.soldarix.CommInterface;
import com.soldarix.DeviceInfo;
import com.soldarix.modbus.DeviceCore;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.NumberParser;

import java.util.Date;
import java.util.Observer;

public class Device extends DeviceCore {
	
    /**
     * Values of RT_OP_MODE. In MODE_COMPENSATION, statusMeasure keeps resistance, capacitance and
     * inductance; in MODE_NORMAL it sets them to -1.
     */
    public static final int MODE_NORMAL 			= 0;
    public static final int MODE_COMPENSATION	= 1;
    
    /**
     * Bit indexes into the STATUS array parsed from the status register.
     */
    public static final short ST_RUNNING =  0;
    public static final short ST_CHECK_POLE_H = 1;
    public static final short ST_PRINTER      = 2;
    public static final short ST_PRINTER_READY= 3;
    public static final short ST_IS_IMPEDANCE = 13;
    public static final short ST_BLUETOOTH    = 14;
    public static final short ST_USB          = 15;
    
	/**
	 * Events sent to observers. The last one sent is kept in CURRENT_STATE, and status handling
	 * checks it so that it does not resend TEST_RUNNING or STANDY_BY.
	 */
	public enum Changed {
		DISCONNECTED,
		CONNECTING,
		CONNECTED,
		NOT_RESPONDING,

		BATTERY_LEVEL,

		STOP,
		
		DATE,
		TIME,
		MEMORY_MAP,
		HARDWARE,
		FIRMWARE,
		VERSION,
		DEVICE_INFO,
		DEVICE_BASIC,

		FREE_MEMORY,

		STANDY_BY,
		BUSY,
		TEST_RUNNING,
		TEST_CANCELLED,
		TEST_FINISHED,
		PRINTER_READY,
		CHECK_POLE_H,
		MODE,
		IS_IMPEDANCE,
		TEST_NUMBER,
		RT_MEASURE,
		DL_EMPTY,
		DL_READY,
		DL_FINISHED,
		DL_STATUS
	}

	
	private final Protocol modbus = new Protocol();
	/**
	 * Counts memory blocks received in the current download and is reset when the pointer reply
	 * arrives.
	 */
	private int downloadedMemory = 0;
	/**
	 * Download size taken from the memory pointer reply; it is the divisor in getDownloadProgress.
	 */
	private int memoryPointer = 0;
	private Changed CURRENT_STATE;

	/**
	 * Stays null until the first status reply, which is why getStatus checks it.
	 */
	private boolean STATUS[]; 

	private boolean STATE_RUNNING;
	private boolean PRINTER_READY;
	private boolean CHECK_POLE_H;
	
	/**
	 * Null means the mode is not known yet, so the first status reply always announces
	 * IS_IMPEDANCE.
	 */
	private Boolean isImpedance = null;
	private int RT_OP_MODE = MODE_NORMAL;
	private Measure RT_MEASURE;
	private int RT_TEST_NUM = 0;
	/**
	 * Receives each new real-time measure from the status replies.
	 */
	private TestData testData = new TestData(deviceInfo);
	
	/**
	 * The measure being built from downloaded memory blocks; each header block starts a new one.
	 */
	private Measure dlMeasure;
	
	public Device(DeviceInfo deviceInfo, CommInterface comm) {
		super(deviceInfo);
		this.comm = comm;
		
		// A comm that is also an Observer receives every Changed event.
		if (this.comm instanceof Observer)
			this.addObserver((Observer) this.comm);
		
		switchId(deviceInfo.getId());
		
		// A negative map means it is unknown. setRevisionMap is a static call, so the map applies
		// to every Protocol instance.
		if (deviceInfo.getMemoryMap() > -1)
			Protocol.setRevisionMap(deviceInfo.getMemoryMap());
	}
	
	private void notification(Changed event) {
		// CURRENT_STATE is stored before observers are notified, so getCurrentState returns this
		// event while they handle it.
		CURRENT_STATE = event; 
		setChanged();
		notifyObservers(CURRENT_STATE);
	}
	
	public Changed getCurrentState() {
		return CURRENT_STATE;
	}


//------------------------- Basics
	public void setFirmware(int fw) {
		deviceInfo.setFirmware(fw);
	}

	public void setDate(Date date) {
		DATE = date;
		notification(Changed.DATE);
	}
	
//------------------------- Sync device
	public void syncDeviceBasic() {
		// Queues two reads and reports BUSY; the replies arrive later through messageReceived.
		if (comm != null) {
			comm.addMessage(modbus.read.memoryFree());
			comm.addMessage(modbus.read.date());
			notification(Changed.BUSY);
		}
	}

	public void syncDevice() {
		if (comm != null) {
			// When information is incomplete, only the memory map is read. Its reply (-9) queues
			// the remaining identity reads, and the firmware reply calls back into this method.
			if (deviceInfo.hasAllInfo()) {
				setFirmware(deviceInfo.getFirmware());
				comm.addMessage(modbus.read.memoryFree());
				comm.addMessage(modbus.read.mode());
				notification(Changed.BUSY);
			} else
				comm.addMessage(modbus.read.memoryMap()); 
		}
	}

	public Message getStatusMessage() 	{ return modbus.read.status(); }
	
	public boolean getStatus(int index) {
		// Returns false before any status has been read and for an index past the array.
		if (STATUS != null && STATUS.length > index)
			return STATUS[index]; 
		return false;
	}
	
//------------------------- Test data
	public void setTestData(TestData testData) {
		this.testData = testData;
	}
	
	public TestData getTestData() {
		return testData;
	}
	
	public Measure getDownloadedMeasure() {
		return dlMeasure;
	}
	
	public String getDownloadProgress() {
		// Progress is the share of blocks received against the pointer. For example, 30 blocks of
		// 120 gives 25 before the % sign is added.
		float pct = (float)(100 * downloadedMemory) / (float)memoryPointer;
		return NumberParser.format1D.format(pct) + "%"; 
	}

	public Measure getRtMeasure() 		{ return RT_MEASURE; }
	public int getRtTestNumber() 		{ return RT_TEST_NUM; }
	public String getRtTestNumberAsString() { return RT_TEST_NUM + ""; }

	public void setMode(int mode) 		{ RT_OP_MODE = mode; }
	public int getMode() 				{ return RT_OP_MODE; }
	public boolean isPrinterReady() 	{ return PRINTER_READY;	}
	public boolean isCheckPoleH() 		{ return CHECK_POLE_H;	}
	public boolean isImpedance() 		{ return isImpedance;	}
	public void isImpedance(boolean v) 	{ isImpedance = v; 		}
	
//------------------------- Write messages
	public void writeStart() {
		if (comm != null)
			comm.addMessage(modbus.write.start());
	}

	public void writeStop() {
		if (comm != null)
			comm.addMessage(modbus.write.stop());
	}

	public void writePrinter() {
		if (comm != null)
			comm.addMessage(modbus.write.print());
	}

	public void writeModeImpedance() {
		if (comm != null) {
			// The value 0 selects impedance and 1 selects resistance. The ID_MODE_WRITE reply sets
			// the mode and sends STANDY_BY, which replaces BUSY.
			comm.addMessage(modbus.write.mode(0));
			notification(Changed.BUSY);
		}
	}

	public void writeModeResistance() {
		if (comm != null) {
			comm.addMessage(modbus.write.mode(1));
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
			// A download starts with the pointer read; the -4 and -14 replies drive the rest.
			comm.addMessage(modbus.read.memoryPointer());
			notification(Changed.BUSY);
		}
	}

//------------------------- Received messages
	public void stateDisconnected()  { notification(Changed.DISCONNECTED); }
	public void stateNotResponding() { notification(Changed.NOT_RESPONDING); }

	@Override
	protected final void switchId(int id)  { 
		
	}
	/**
	 * Recebendo leituras do equipamento
	 * @param fctn message id
	 * @param data response
	 */
	public void messageReceived(int fctn, String data)  {
		// Negative fctn values and the Protocol.ID_* constants identify which request this reply
		// answers.
		switch (fctn) {
		case -3: // model
			deviceInfo.setModel(modbus.parse.model(data).getModel());
			break;
			
		case -18: // hardware
			deviceInfo.setHardware(modbus.parse.hardware(data));
			break;
			
		case -16: // firmware
			deviceInfo.setFirmware(modbus.parse.firmware(data));
			notification(Changed.DEVICE_INFO);
			// Resumes syncing now that firmware is known.
			syncDevice();
			break;
			
		case -13: // serial
			deviceInfo.setSerial(modbus.parse.serial(data));
			break;

		case -12: // refresh free memory
			comm.addMessage(modbus.read.memoryFree());
			notification(Changed.BUSY);
			break;

		case -2: // date
			DATE = modbus.parse.date(data);
			notification(Changed.DATE);
			break;  

		// Handled like -2, but it announces DEVICE_BASIC instead of DATE.
		case -1: // date (basic sync)
			DATE = modbus.parse.date(data);
			notification(Changed.DEVICE_BASIC);
			break;  
			
		case -10: // equipment id
			deviceInfo.setId(modbus.parse.equipmentID(data));
			switchId(deviceInfo.getId());
			break;
			
		case -9: // memory map
			int memMap = modbus.parse.memoryMap(data);
			Protocol.setRevisionMap(memMap);
			deviceInfo.setMemoryMap(memMap);

			// The equipment ID is read only from memory map revision 4 onward.
			if (deviceInfo.getMemoryMap() >= 4)
				comm.addMessage(modbus.read.equipmentID());
			
			comm.addMessage(modbus.read.model());
			comm.addMessage(modbus.read.serial());
			comm.addMessage(modbus.read.hardware());
			comm.addMessage(modbus.read.firmware());
			comm.addMessage(modbus.read.mode());
			
			break;

		case -19: // free memory
			FREE_MEMORY = modbus.parse.memoryFree(data);
			notification(Changed.FREE_MEMORY);
			break;

		case -4: // memory pointer
			downloadedMemory = 0;
			memoryPointer = modbus.parse.memoryPointer(data);
			// A pointer of zero or less ends the download at once with DL_EMPTY. Otherwise the
			// stale measure is cleared so the first header does not send DL_READY.
			if (memoryPointer > 0) {
				dlMeasure = null;
				comm.addMessage(modbus.read.memoryFull());
			} else {
				notification(Changed.DL_EMPTY);
			}
			break;

		case -14: // memory content
			String[] blocks = modbus.parse.memorySplitBlocks(data);
			
			for (String block : blocks) {
				switch (modbus.parse.memoryGetBlockType(block)) {

				// A new header means the previous measure is complete. Observers must read
				// getDownloadedMeasure during this DL_READY, because it is replaced right after.
				case Protocol.MEM_BLOCK_HEADER:
					if (dlMeasure != null) 
						notification(Changed.DL_READY);
					dlMeasure = modbus.parse.memoryBlockHeader(block);
					break;  
	
				// Date and compensation blocks that arrive before any header are dropped.
				case Protocol.MEM_BLOCK_DATE:
					if (dlMeasure != null)
						dlMeasure.setDate(modbus.parse.memoryBlockDate(block));
					break;
	
				case Protocol.MEM_BLOCK_COMPENSATION:
					if (dlMeasure != null)
						modbus.parse.memoryBlockCompensation(dlMeasure, block);
					break;
				}
			}
			// Progress is counted in blocks, not bytes.
			downloadedMemory += blocks.length;
			notification(Changed.DL_STATUS);

			// Keeps requesting until Protocol reports no more memory. The final DL_READY announces
			// the last measure, because no later header follows it.
			if (modbus.read.stillHasMemoryToRead()) 
				comm.addMessage(modbus.read.memoryFull());
			else {
				notification(Changed.DL_READY);
				notification(Changed.DL_FINISHED);
			}
			break;
			
		case Protocol.ID_MODE_READ:
			RT_OP_MODE = modbus.parse.mode(data);
			notification(Changed.MODE);
			break;

		case Protocol.ID_MODE_WRITE:
			RT_OP_MODE = modbus.parse.mode(data);
			notification(Changed.MODE);
			notification(Changed.STANDY_BY);
			break;
			
		case Protocol.ID_STATUS_READ:
			

			// STATUS must be parsed before the flag checks below, which index into it. Battery
			// changes are announced only when the level differs.
			STATUS = modbus.parse.status(data);
			int lvl = modbus.parse.battery(data);
			if (BATTERY_LEVEL != lvl) {
				BATTERY_LEVEL = lvl;
				notification(Changed.BATTERY_LEVEL);
			}
			//Changed IMPEDANCE
			if (isImpedance == null || isImpedance != STATUS[ST_IS_IMPEDANCE]) {
				isImpedance = STATUS[ST_IS_IMPEDANCE];
				notification(Changed.IS_IMPEDANCE);
			}

			// PRINTER
			boolean pr = STATUS[ST_PRINTER_READY];
			if (PRINTER_READY != pr) {
				PRINTER_READY = pr;
				notification(Changed.PRINTER_READY);
			}

			// CHECK POLE H
			boolean ch = STATUS[ST_CHECK_POLE_H];
			if (CHECK_POLE_H != ch) {
				CHECK_POLE_H = ch;
				notification(Changed.CHECK_POLE_H);
			}
			
			// A real-time measure is parsed only while the pole-H check bit is clear. Otherwise
			// the measure is cleared, so the next one parsed counts as new.
			if (!CHECK_POLE_H) {
				Measure s = modbus.parse.statusMeasure(RT_OP_MODE, RT_TEST_NUM, data);
	
				// Each measure that is non-null and not equal to the last one is added to testData
				// and announced.
				if (s != null && !s.equals(RT_MEASURE)) { 
					RT_MEASURE = s;
					
					testData.addMeasure(s);
					notification(Changed.RT_MEASURE);
				}
			} else RT_MEASURE = null;
			
			boolean sr = STATUS[ST_RUNNING];
			// On the edge to running, the test number is read; on the edge to stopped, one more
			// full status read fetches the final values.
			if (STATE_RUNNING != sr) {
				STATE_RUNNING = sr;
				if (STATE_RUNNING) {
					notification(Changed.TEST_RUNNING);
					comm.addMessage(modbus.read.testNumber());
					
				} else {
					notification(Changed.TEST_FINISHED);
					comm.addMessage(modbus.read.statusFull());
				}
			}

			// While running, every status reply queues another full status read, which keeps the
			// poll going. TEST_RUNNING is resent only when the current state is none of the three
			// listed.
			if (STATE_RUNNING) {
				if (CURRENT_STATE != Changed.TEST_RUNNING &&
						CURRENT_STATE != Changed.RT_MEASURE   &&
						CURRENT_STATE != Changed.BUSY)
					notification(Changed.TEST_RUNNING);
				
				comm.addMessage(modbus.read.statusFull()); 

			} else {
				// When idle, STANDY_BY is sent unless it is already current or the state is BUSY,
				// so BUSY lasts until another event replaces it.
				if (!STATE_RUNNING &&
						CURRENT_STATE != Changed.STANDY_BY &&
						CURRENT_STATE != Changed.BUSY)
					notification(Changed.STANDY_BY);
				
			}
			
			break;
			
		case Protocol.ID_TEST_NUMBER_READ:
			RT_TEST_NUM = modbus.parse.testNumber(data);
			notification(Changed.TEST_NUMBER);
			break;

		case Protocol.ID_START_WRITE:
			notification(Changed.TEST_RUNNING);
			break;
		
		case Protocol.ID_STOP_WRITE:
			notification(Changed.STOP);
			break;
		}
	}
}
