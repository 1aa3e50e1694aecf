/*
 * Builds Modbus read and write requests for an EM40XX instrument and turns its hex replies into
 * numbers, status bits and Measure records. Callers get Message objects from the read and write
 * members, each tagged with one ID_ constant and aimed at a configuration register in the 0x2000
 * block or a real-time register in the 0x0340 block. They then hand the matching reply string to
 * parse. Each Parse method consumes its input from the front with extractString, so the order of
 * its reads must follow the register or memory-block layout. For stored records, memoryBlockHeader
 * creates a Measure and the resistivity or resistance methods add values to that same object.
 */
package com.soldarix.modbus.EM40XX;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Protocol extends Modbus {
	
	/**
	 * Configuration registers, one word each at consecutive addresses; ADDR_REMOTE_CONTROL
	 * receives the BIT_ command words written by Write.
	 */
	public static int ADDR_CF_GENERAL			= 0x2000;
	public static int ADDR_CF_TEST_NUMBER		= 0x2001;
	public static int ADDR_REMOTE_CONTROL		= 0x2002;
	public static int ADDR_CF_FREQUENCY			= 0x2003;
	public static int ADDR_CF_RODS_DISTANCE		= 0x2004;
	public static int ADDR_CF_BUZZER			= 0x2005;
	public static int ADDR_CF_TIMEOUT			= 0x2006;
	
	/**
	 * RESULT and each OHM value take two words, so the next address skips one, as in 0x0340 to
	 * 0x0342. Parse.status and Parse.battery rely on this layout when they skip 12 or 16 hex
	 * characters.
	 */
	public static int ADDR_RT_RESULT			= 0x0340;
	public static int ADDR_RT_FREQUENCY			= 0x0342;
	public static int ADDR_RT_STATUS			= 0x0343;
	public static int ADDR_RT_BATTERY			= 0x0344;
	public static int ADDR_RT_RESERVED			= 0x0345;
	public static int ADDR_RT_OHM_AT_270Hz		= 0x0346;
	public static int ADDR_RT_OHM_AT_570Hz		= 0x0348;
	public static int ADDR_RT_OHM_AT_870Hz		= 0x034A;
	public static int ADDR_RT_OHM_AT_1170Hz		= 0x034C;
	public static int ADDR_RT_OHM_AT_1470Hz		= 0x034E;
	
	/**
	 * Tags for stored memory blocks; each memoryBlock parse method discards the first two hex
	 * characters of its block before it reads any fields.
	 */
	public static final int MEM_BLOCK_HEADER	= 0xCA;
	public static final int MEM_BLOCK_4_POLE	= 0xCC;
	public static final int MEM_BLOCK_3_POLE	= 0xCD;
	
	/**
	 * Request identifiers passed as the first argument of each build call, one per Read or Write
	 * method; each value appears once, and MEM_POINTER_TO_SAVE (0x0D) is listed after
	 * CONFIG_CHANGE (0x0E).
	 */
	public static final int ID_STATUS_READ							= 0x01;
	public static final int ID_MODE_READ							= 0x02;
	public static final int ID_MODE_WRITE							= 0x03;
	public static final int ID_TEST_NUMBER_READ						= 0x04;
	public static final int ID_START_WRITE 							= 0x05;
	public static final int ID_STOP_WRITE 							= 0x06;
	public static final int ID_PRINT_WRITE 							= 0x07;
	public static final int ID_BATTERY_READ 						= 0x08;
	public static final int ID_FREQUENCY_READ 						= 0x09;
	public static final int ID_FREQUENCY_WRITE 						= 0x0A;
	public static final int ID_DISTANCE_READ 						= 0x0B;
	public static final int ID_DISTANCE_WRITE 						= 0x0C;
	public static final int ID_CONFIG_CHANGE_WRITE 					= 0x0E;
	public static final int ID_MEM_POINTER_TO_SAVE_READ 			= 0x0D;
	
	/**
	 * Command words for ADDR_REMOTE_CONTROL, converted from 16-character bit strings: start, stop
	 * and print each set a different single position, and the config-change string sets none.
	 */
	private static final int BIT_START 				= MUtils.bitArrayToInt("0000000000000001", 0, 16);
	private static final int BIT_STOP 				= MUtils.bitArrayToInt("0000000000000010", 0, 16);
	private static final int BIT_PRINT 				= MUtils.bitArrayToInt("0000000000000100", 0, 16);
	private static final int BIT_CONFIG_CHANGE 		= MUtils.bitArrayToInt("0000000000000000", 0, 16);
	
	/**
	 * Instances of the inner classes, bound to this Protocol so their builders see the enclosing
	 * constants.
	 */
	public Read read = new Read();
	public Write write = new Write();
	public Parse parse = new Parse();
		
	public class Read extends Modbus.Read {
		
		/**
		 * Two words from 0x0343, status and then battery; Parse.battery reads this reply by
		 * skipping the first four hex characters.
		 */
		public Message status() {
			return buildRead(ID_STATUS_READ, ADDR_RT_STATUS, 2);
		}
		
		/**
		 * Sixteen words from 0x0340, covering RESULT through the second word of OHM_AT_1470Hz. At
		 * four hex characters per word that is 64 characters, the length status and battery
		 * parsing treat as this full block.
		 */
		public Message statusFull() {
			return buildRead(ID_STATUS_READ, ADDR_RT_RESULT, 16);
		}
		
		public Message mode() {
			return buildRead(ID_MODE_READ, ADDR_CF_GENERAL, 1);
		}
		
		public Message frequency() {
			return buildRead(ID_FREQUENCY_READ, ADDR_CF_FREQUENCY, 1);
		}
		
		public Message distance() {
			return buildRead(ID_DISTANCE_READ, ADDR_CF_RODS_DISTANCE, 1);
		}
		
		public Message testNumber() {
			return buildRead(ID_TEST_NUMBER_READ, ADDR_CF_TEST_NUMBER, 0x01);
		}
		
		public Message memoryPointerToSave() {
			return buildRead(ID_MEM_POINTER_TO_SAVE_READ, ADDR_MEMORY_POINTER, 1);
		}
	}
	
	public class Write extends Modbus.Write {
		/**
		 * Each command writes one word to ADDR_REMOTE_CONTROL through buildWriteSingle.
		 */
		public Message start() {
			return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
		}
		
		public Message stop() {
			return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
		}
		
		public Message print() {
			return buildWriteSingle(ID_PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT);
		}
		
		/**
		 * modeId, frequencyId and point are written as given, with no range check here.
		 */
		public Message mode(int modeId) {
			return buildWriteSingle(ID_MODE_WRITE, ADDR_CF_GENERAL, modeId);
		}
		
		public Message frequency(int frequencyId) {
			return buildWriteSingle(ID_FREQUENCY_WRITE, ADDR_CF_FREQUENCY, frequencyId);
		}
		
		public Message distance(int point) {
			return buildWriteSingle(ID_DISTANCE_WRITE, ADDR_CF_RODS_DISTANCE, point);
		}
		
		/**
		 * Writes the BIT_CONFIG_CHANGE word, which has no bit set, to the status register
		 * ADDR_RT_STATUS.
		 */
		public Message clearConfigChanged() {
			return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_RT_STATUS, BIT_CONFIG_CHANGE);
		}
	}
	
	public class Parse extends Modbus.Parse {
		/**
		 * A cleaned reply of 64 or more characters is taken as the statusFull block, so 12
		 * characters (RESULT plus FREQUENCY, three words) are dropped to reach STATUS. A shorter
		 * reply is read from its first word. That four-character word is then converted by
		 * hexToBitArray.
		 */
		public boolean[] status(String response) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));

			if (sb.length() >= 64)
				extractString(sb, 12);
			
			String statusW = extractString(sb, 4);
			
			return MUtils.hexToBitArray(statusW);
		}
		
		/**
		 * Battery is word 5 of the full block (skip 16 characters) or word 2 of the two-word
		 * status reply (skip 4). A reply shorter than 8 characters is read from its start.
		 * Example: cleaned "00A10384" has length 8, so "00A1" is dropped and 0x0384 = 900 is
		 * returned.
		 */
		public int battery(String response) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			
			if (sb.length() >= 64)
				extractString(sb, 16);
			else if (sb.length() >= 8)
				extractString(sb, 4);
			
			String batteryW = extractString(sb, 4);
			
			return MUtils.hexToInt(batteryW);
		}
		
		/**
		 * A reply of 8 or more characters loses its first word, and every "FF" pair in the next
		 * word is removed before conversion, so "FF02" becomes "02" and gives 2. If fewer than 4
		 * characters remain, extractString throws.
		 */
		public int mode(String response) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			
			if (sb.length() >= 8)
				extractString(sb, 4);
			
			String modeW = extractString(sb, 4);
			
			modeW = modeW.replace("FF", "");
			
			return MUtils.hexToInt(modeW);
		}
		
		/**
		 * Same decoding as mode, applied to the frequency reply.
		 */
		public int frequency(String response) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			
			if (sb.length() >= 8)
				extractString(sb, 4);
			
			String modeW = extractString(sb, 4);
			
			modeW = modeW.replace("FF", "");
			
			return MUtils.hexToInt(modeW);
		}
		
		/**
		 * Same decoding as mode, applied to the rod distance.
		 */
		public int distance(String response) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			
			if (sb.length() >= 8)
				extractString(sb, 4);
			
			String distanceW = extractString(sb, 4);
			
			distanceW = distanceW.replace("FF", "");
			
			return MUtils.hexToInt(distanceW);
		}
		
		/**
		 * Reads only the first word, whatever the reply length.
		 */
		public int testNumber(String response) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(response));
			
			String testNumberW = extractString(sb, 4);
			
			return MUtils.hexToInt(testNumberW);
		}
		
		/**
		 * After a skipped first byte the block holds a two-byte test number, then minute, hour,
		 * day, month and two-digit year at one byte each. The fields are joined without zero
		 * padding, which the default lenient SimpleDateFormat still parses. On a ParseException
		 * the method returns null, and the other memoryBlock methods return early when given that
		 * null.
		 */
		public Measure memoryBlockHeader(String hex) {
			Measure measure = new Measure();
			
			StringBuilder sb = new StringBuilder(hex);
			
				extractString(sb, 2);
				int testIndex = MUtils.hexToInt(extractString(sb, 4));
				measure.setTestNumber(testIndex);
				int minute =	MUtils.hexToInt(extractString(sb, 2));
				int hour =		MUtils.hexToInt(extractString(sb, 2));
				int day =		MUtils.hexToInt(extractString(sb, 2));
				int month =		MUtils.hexToInt(extractString(sb, 2));
				int year =		MUtils.hexToInt(extractString(sb, 2));

				String strDateTime = day + "/" + month + "/" + year + " " + hour + ":" + minute;
				SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yy HH:mm");
				try {
					Date date = parser.parse(strDateTime);
					measure.setDate(date);
				} catch (ParseException e) {
					return null;
				}
			
			return measure;
		}
		
		/**
		 * Reads a skipped first byte, a distance byte, a volts word scaled by 10 (0x0032 = 50
		 * gives 500), then an 8-character float as resistivity. Test mode is always set to 2.
		 */
		public void memoryBlockResistivity(Measure measure, String hex) {
			if (measure == null) return;
			
			StringBuilder sb = new StringBuilder(hex);
			
				extractString(sb, 2);
				int distance = MUtils.hexToInt(extractString(sb, 2));
				measure.setTestMode(2);
				measure.setDistance(distance);
				int volts = MUtils.hexToInt(extractString(sb, 4));
				measure.setVolts(volts * 10);
				measure.setResistivity(MUtils.hexToFloat(extractString(sb, 8)));
		}
		
		/**
		 * One Measure may receive several resistance blocks. Hz and test mode are set only while
		 * the Measure's Hz is not already 5, so once a scan is recorded later blocks keep it: Hz 5
		 * with block hertz 2 leaves Hz at 5 but still stores result870Hz. Volts are overwritten by
		 * every block, and a hertz above 5 stores no resistance value.
		 */
		public void memoryBlockResistance(Measure measure, String hex) {
			if (measure == null) return;
			
			StringBuilder sb = new StringBuilder(hex);
			
				extractString(sb, 2);
				int hertz = MUtils.hexToInt(extractString(sb, 2));
				
				// 5 marks a frequency scan; 0..4 are the single frequencies 270..1470 Hz
				if ((measure.getHz() < 0) || (measure.getHz() != 5)) {
					measure.setHz(hertz);
					
					if (hertz == 5) {
						measure.setTestMode(1);
					} else {
						measure.setTestMode(0);
					}
				}
				int volts = MUtils.hexToInt(extractString(sb, 4));
				measure.setVolts(volts * 10);
				if (hertz == 5) {
					measure.setResistanceScan(MUtils.hexToFloat(extractString(sb, 8)));
				} else if (hertz == 0) {
					measure.setResult270Hz(MUtils.hexToFloat(extractString(sb, 8)));
				} else if (hertz == 1) {
					measure.setResult570Hz(MUtils.hexToFloat(extractString(sb, 8)));
				} else if (hertz == 2) {
					measure.setResult870Hz(MUtils.hexToFloat(extractString(sb, 8)));
				} else if (hertz == 3) {
					measure.setResult1170Hz(MUtils.hexToFloat(extractString(sb, 8)));
				} else if (hertz == 4) {
					measure.setResult1470Hz(MUtils.hexToFloat(extractString(sb, 8)));
				}
		}
		
		/**
		 * Removes and returns the first size characters of sb, so successive calls walk through
		 * the buffer. substring throws StringIndexOutOfBoundsException when fewer than size
		 * characters remain.
		 */
		private String extractString(StringBuilder sb, int size) {
			String result = sb.substring(0, size);
			sb.delete(0, size);
			
			return result;
		}
	}

}
