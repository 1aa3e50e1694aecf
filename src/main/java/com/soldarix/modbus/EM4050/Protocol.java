/*
 * Builds and decodes Modbus messages for one instrument model on top of the shared Modbus base.
 * The inner Read and Write objects turn fixed register addresses, register counts and message ids
 * into Message requests through the base builders. Parse consumes the reply text from the front as
 * fixed-width hex fields: 4 characters per register, and byte-sized pieces for memory blocks.
 * Parsed values go into Device and Measure objects. Write.setup and Parse.setup encode and decode
 * the same register layout.
 */
package com.soldarix.modbus.EM4050;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

public class Protocol extends Modbus
{
	// auxiliary classes
	public Read  read = new Read();
	public Write write = new Write();
	public Parse parse = new Parse();

	// messages ids
	public static final int ID_STATUS_READ = 1;
	/**
	 * Each builder passes one of these ids along with its request; status() and statusFull() both
	 * use ID_STATUS_READ, so the id alone does not show which count was asked for.
	 */
	public static final int ID_SETUP_READ = 2;
	public static final int ID_SETUP_WRITE = 3;
	public static final int ID_TEST_NUMBER_READ = 4;
	public static final int ID_START_WRITE = 5;
	public static final int ID_STOP_WRITE = 6;
	public static final int ID_PRINT_WRITE = 7;
	public static final int ID_BATTERY_READ = 8;
	public static final int ID_DISTANCE_READ = 9;
	public static final int ID_DISTANCE_WRITE = 10;
	public static final int ID_MEM_POINTER_TO_SAVE_READ = 11;
	public static final int ID_CONFIG_CHANGE_WRITE = 12;
	
	// response sizes
	protected static final int SIZE_STATUS = 2;
	/**
	 * Register counts: 2 covers ADDR_RT_STATUS and ADDR_RT_BATTERY, and 9 runs from 0x0350 to
	 * 0x0358.
	 */
	protected static final int SIZE_STATUS_FULL = 9;
	
	// memory block ids
	public static final int MEM_BLOCK_HEADER = 0xCA;
	public static final int MEM_BLOCK_RESULT = 0xCB;

	/**
	 * Register that start(), stop(), print() and clearConfigChanged() write with a single-register
	 * write, each carrying one of the bit constants below as the value.
	 */
	public static int ADDR_REMOTE_CONTROL = 0x400;
	/**
	 * Each constant comes from a 16-character bit string with exactly one '1', so each command
	 * sets one distinct bit of the remote-control register.
	 */
	private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
	private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
	private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
	private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000100000", 0, 16);
	private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0010000000000000", 0, 16);
	
	/**
	 * The configuration registers are consecutive, so a 2-register access at 0x2000 covers
	 * cf_general and then cf_language.
	 */
	public static int ADDR_CF_GENERAL = 0x2000;
	public static int ADDR_CF_LANGUAGE = 0x2001;
	public static int ADDR_CF_RODS_DISTANCE = 0x2002;
	public static int ADDR_CF_BUZZER = 0x2003;
	
	/**
	 * Parse.battery takes the second register of a reply, which matches a status read of
	 * SIZE_STATUS registers, because battery sits right after status.
	 */
	public static int ADDR_RT_STATUS = 0x0350;
	public static int ADDR_RT_BATTERY = 0x0351;
	public static int ADDR_RT_TEST_NUMBER = 0x0352;
	public static int ADDR_RT_TEST_DATE = 0x0353;
	public static int ADDR_RT_OHM = 0x0355;
	public static int ADDR_RT_EXT_VOLT = 0x035B;

	public class Read extends Modbus.Read
	{
		public Message status()
		{
			int addr = ADDR_RT_STATUS;
			int count = SIZE_STATUS;
			int id = ID_STATUS_READ;
			return buildRead(id, addr, count);
		}
		
		public Message statusFull()
		{
			int addr = ADDR_RT_STATUS;
			int count = SIZE_STATUS_FULL;
			int id = ID_STATUS_READ;
			return buildRead(id, addr, count);
		}
		
		public Message setup()
		{
			int addr = ADDR_CF_GENERAL;
			int count = 2;
			int id = ID_SETUP_READ;
			return buildRead(id, addr, count);
		}
		
		public Message distance()
		{
			int addr = ADDR_CF_RODS_DISTANCE;
			int count = 1;
			int id = ID_DISTANCE_READ;
			return buildRead(id, addr, count);
		}
		
		public Message testNumber()
		{
			int addr = ADDR_RT_TEST_NUMBER;
			int count = 1;
			int id = ID_TEST_NUMBER_READ;
			return buildRead(id, addr, count);
		}
		
		public Message memoryPointerToSave()
		{
			int addr = Modbus.ADDR_MEMORY_POINTER;
			int count = 1;
			int id = ID_MEM_POINTER_TO_SAVE_READ;
			return buildRead(id, addr, count);
		}
	}
	
	public class Write extends Modbus.Write
	{
		public Message start()
		{
			int id = ID_START_WRITE;
			int addr = ADDR_REMOTE_CONTROL;
			int bit = BIT_START;
			return buildWriteSingle(id, addr, bit);
		}
		
		public Message stop()
		{
			int id = ID_STOP_WRITE;
			int addr = ADDR_REMOTE_CONTROL;
			int bit = BIT_STOP;
			return buildWriteSingle(id, addr, bit);
		}
		
		public Message print()
		{
			int id = ID_PRINT_WRITE;
			int addr = ADDR_REMOTE_CONTROL;
			int bit = BIT_PRINT;
			return buildWriteSingle(id, addr, bit);
		}
		
		public Message setup(Device dev)
		{
			int id = ID_SETUP_WRITE;
			int addr = ADDR_CF_GENERAL;
			int size = 2;
			// Two registers give 16 flags, all false by default, so bits that are not assigned
			// below are sent as 0.
			boolean[] dataBit = new boolean[size * 8];
			// bit 0 : mode
			if(dev.getMode() == 1)
				dataBit[0] = true;
			else
				dataBit[0] = false;
			// bit 2, Bit 3 : Date Format
			if(dev.getDateFormat() == 1)
			{
				// The date format is stored in bits 2 and 3: 1 gives (1,0), 0 gives (0,1) and 2
				// gives (0,0). Any other value leaves both false, the same as 2.
				dataBit[2] = true;
				dataBit[3] = false;
			}
			else if(dev.getDateFormat() == 0)
			{
				dataBit[2] = false;
				dataBit[3] = true;
			}
			else if(dev.getDateFormat() == 2)
			{
				dataBit[2] = false;
				dataBit[3] = false;
			}
			// bit 4 : Time Format
			if(dev.getTimeFormat() == 3)
				dataBit[4] = true;
			else if(dev.getTimeFormat() == 4)
				dataBit[4] = false;
			// build hex string
			String data = "";
			// Each field is size*2 = 4 hex characters, so data is 8 characters: general first,
			// then language, matching the register order from 0x2000.
			data += MUtils.intToHex(MUtils.bitArrayToInt(dataBit, 0, size * 8), size * 2); // cf_general
			data += MUtils.intToHex(dev.getLanguage(), size * 2); // cf_language
			return buildWriteMultiples(id, addr, size, data);
		}
		
		public Message distance(int rodsDistance)
		{
			int id = ID_DISTANCE_WRITE;
			int addr = ADDR_CF_RODS_DISTANCE;
			int data = rodsDistance;
			return buildWriteSingle(id, addr, data);
		}
		
		public Message clearConfigChanged()
		{
			int id = ID_CONFIG_CHANGE_WRITE;
			int addr = ADDR_REMOTE_CONTROL;
			int bit = BIT_CONFIG_CHANGE;
			return buildWriteSingle(id, addr, bit);
		}
	}
	
	public class Parse extends Modbus.Parse
	{
		public boolean[] status(String response)
		{
			// The cleaned reply is read as 4-character registers, and extractString removes each
			// one as it is taken, so successive calls step through the registers in order.
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			int pos = 4;
			String hex = extractString(sb, pos);
			return MUtils.hexToBitArray(hex);
		}
		
		public int battery(String response)
		{
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			int pos = 4;
			extractString(sb, pos); // skip first register
			String hex = extractString(sb, pos);
			return MUtils.hexToInt(hex);
		}
		
		public void setup(Device device, String response)
		{
			if(device == null)
				return;
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			int pos = 4;
			
			String hex = extractString(sb, pos);
			// This decodes the layout that Write.setup builds; the pattern (1,1), which setup
			// never writes, also maps to date format 2.
			boolean[] dataBit = MUtils.hexToBitArray(hex);
			// bit 0 : mode (bit 2 belongs to the date format)
			device.setMode(MUtils.bitArrayToInt(dataBit, 0, 1));
			// bit 2, Bit 3 : Date Format
			if((dataBit[2] == true) && (dataBit[3] == false))
				device.setDateFormat(1);
			else if((dataBit[2] == false) && (dataBit[3] == true))
				device.setDateFormat(0);
			else if((dataBit[2] == false) && (dataBit[3] == false))
				device.setDateFormat(2);
			else
				device.setDateFormat(2);
			// bit 4 : Time Format
			if(dataBit[4] == true)
				device.setTimeFormat(3);
			else
				device.setTimeFormat(4);
			// cf_language
			hex = extractString(sb, pos);
			device.setLanguage(MUtils.hexToInt(hex));
		}
		
		public int distance(String response)
		{
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			int pos = 4;
			// A reply of fewer than 8 characters holds only one register, so the skip is done only
			// when a second register is present.
			if(sb.length() >= 8)
				extractString(sb, pos); // skip first register
			String hex = extractString(sb, pos);
			// Every "FF" pair is removed before conversion; for example "FF05" becomes "05".
			hex = hex.replace("FF", "");
			return MUtils.hexToInt(hex);
		}
		
		public int testNumber(String response)
		{
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			int pos = 4;
			String hex = extractString(sb, pos);
			return MUtils.hexToInt(hex);
		}

		public Measure memoryBlockHeader(String response)
		{
			Measure meas = new Measure();
			StringBuilder sb = new StringBuilder(response);
			// The block is parsed as given, without cleanResponse. Layout: 2 characters of block
			// id, 4 of test number, 8 of date and 2 of test mode, 16 in all.
			int pos = 2; // jump memory block id
			extractString(sb, pos);
			pos = 4;
			meas.setTestNumber(MUtils.hexToInt(extractString(sb, pos)));
			meas.setDate(MUtils.hexToDate(extractString(sb, pos * 2)));
			meas.setTestMode(MUtils.hexToInt(extractString(sb, pos / 2)));
			return meas;
		}
		
		public void memoryBlockResult(Measure meas, String response)
		{
			if(meas == null)
				return;
			StringBuilder sb = new StringBuilder(response);
			int pos = 2; // jump memory block id
			extractString(sb, pos);
			// Layout: 2 characters of block id, 8 of ohms as a float, 2 of distance and 4 of
			// status bits.
			pos = 8;
			meas.setOhms(MUtils.hexToFloat(extractString(sb, pos)));
			meas.setDistance(MUtils.hexToInt(extractString(sb, pos / 4)));
			boolean[] statusBits = MUtils.hexToBitArray(extractString(sb, pos / 2));
			int result = 0;
			if(statusBits[3] == true)
				result = 1;
			// This check runs after the bit-3 check, so when both bits are set the result is 2;
			// when neither is set it stays 0.
			if(statusBits[4] == true)
				result = 2;
			meas.setStatus(result);
		}

		private String extractString(StringBuilder sb, int size)
		{
			// StringBuilder.substring throws StringIndexOutOfBoundsException when fewer than size
			// characters remain, so a reply that is too short fails here.
			String substr = sb.substring(0, size);
			sb.delete(0, size);
			return substr;
		}
	}
}
