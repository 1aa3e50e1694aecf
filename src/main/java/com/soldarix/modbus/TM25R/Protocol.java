/*
 * Builds request messages and decodes hex responses for one device protocol on top of Modbus.
 * Callers use the read and write instances to produce Message objects, each tagged with an ID_*
 * constant, and pass the matching responses to parse. parse slices the cleaned hex text into
 * fixed-width fields and stores the decoded values on Device and Measurement objects. For stored
 * records, memoryGetBlockType reads the block type so the string can then go to the header, date
 * or compensation parser.
 */
package com.soldarix.modbus.TM25R;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Protocol extends Modbus {
	
	protected static int ADDR_MODE = 0x80;
	protected static int ADDR_TEST_NUMBER = 0x81;
	protected static int ADDR_REMOTE_CONTROL = 0x82;
	protected static int ADDR_SHORT_STATUS = 0x346;
	protected static int ADDR_BATTERY = 0x347;
	protected static int ADDR_FULL_STATUS = 0x340;

	/**
	 * Request tags passed to the builders; status and statusFull share ID_STATUS_READ, so the tag
	 * alone cannot tell a short status reply from a full one.
	 */
	public static final int ID_STATUS_READ = 0x01;
	public static final int ID_MODE_READ = 0x02;
	public static final int ID_MODE_WRITE = 0x03;
	public static final int ID_TEST_NUMBER_READ = 0x04;
	public static final int ID_START_WRITE = 0x05;
	public static final int ID_STOP_WRITE = 0x06;
	public static final int ID_PRINT_WRITE = 0x07;
	public static final int ID_BATTERY_READ = 0x08;
	/**
	 * Values written by Write.mode and returned by Parse.mode; statusFull treats any mode other
	 * than MODE_COMPENSATION like normal mode.
	 */
	public static final int MODE_NORMAL = 0x0000;
	public static final int MODE_COMPENSATION = 0x0001;

	/**
	 * Block types as returned by Parse.memoryGetBlockType, choosing which memory parser fits a
	 * record.
	 */
	public static final int MEM_BLOCK_HEADER = 0xCA;
	public static final int MEM_BLOCK_COMPENSATION = 0xCC;
	public static final int MEM_BLOCK_DATE = 0xCB;

	/**
	 * Remote-control patterns, each with its single 1 in a different position, written to
	 * ADDR_REMOTE_CONTROL by start, stop and print.
	 */
	private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
	private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
	private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
	
	public Read read;
	public Write write;
	public Parse parse;
	
	/**
	 * The three helpers are inner classes, so they are built here against this instance and share
	 * its constants.
	 */
	public Protocol(){
		super();
		read = new Read();
		write = new Write();
		parse = new Parse();
	}
	
	public class Read extends Modbus.Read{
		public Message status(){
			return buildRead(ID_STATUS_READ, ADDR_SHORT_STATUS, 2);
		}
		public Message battery(){
			return buildRead(ID_BATTERY_READ, ADDR_BATTERY, 1);
		}
		public Message statusFull(){
			return buildRead(ID_STATUS_READ, ADDR_FULL_STATUS, 8);
		}
		public Message mode(){
			return buildRead(ID_MODE_READ, ADDR_MODE, 1);
		}
		public Message testNumber(){
			return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
		}		
	}
	
	public class Write extends Modbus.Write{
		public Message start(){
			return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START);
		}
		public Message stop(){
			return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP);
		}
		public Message print(){
			return buildWriteSingle(ID_PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT);
		}
		public Message mode(int mode){
			return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
		}
	}
	
	public class Parse extends Modbus.Parse{
		public int testNumber(String msg){
			// Decodes the first four characters of the cleaned response as an integer; mode and
			// battery read the same layout.
			return MUtils.hexToInt(extractString(new StringBuilder(MUtils.cleanResponse(msg)), 4));
		}

		public int mode(String msg){
			return MUtils.hexToInt(extractString(new StringBuilder(MUtils.cleanResponse(msg)), 4));
		}

		public int battery(String msg){
			msg = MUtils.cleanResponse(msg);
			return MUtils.hexToInt(extractString(new StringBuilder(msg), 4));
		}

		public void status(Device device, String msg){
			msg = MUtils.cleanResponse(msg);
			StringBuilder builder = new StringBuilder(msg);
			device.setStatus(MUtils.hexToBitArray(extractString(builder, 4)));
			// A reply holding only the status word stops here and leaves the device's battery
			// value unchanged.
			if(builder.length() < 4) return;
			device.setBattery(MUtils.hexToInt(extractString(builder, 4)));
		}

		public void statusFull(Device device, Measurement m, String msg){
			msg = MUtils.cleanResponse(msg);
			// Fields are consumed in a fixed order totalling 32 characters: resistance (8),
			// compensated resistance (8), c (4), l (4), status bits (4), battery (4); a shorter
			// string makes extractString throw.
			StringBuilder builder = new StringBuilder(msg);
			double r = MUtils.hexToFloat(extractString(builder, 8)).floatValue();
			double rc = MUtils.hexToFloat(extractString(builder, 8)).floatValue();
			int c = MUtils.hexToInt(extractString(builder, 4));
			int l = MUtils.hexToInt(extractString(builder, 4));
			boolean[] status = MUtils.hexToBitArray(extractString(builder, 4));
			device.setStatus(status);
			device.setBattery(MUtils.hexToInt(extractString(builder, 4)));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// The timestamp comes from the local clock at parse time, not from the response.
			m.setDate(sdf.format(new Date()));
			
			m.setResistance(FormatData.resistance(r));
			int mode = device.getMode();
			String na = "- - -";
			// device.getMode() must be set beforehand, for example from Parse.mode. With status
			// bit 13 set and c of 0 the plain resistance is shown as compensated; without that bit
			// the placeholder is shown.
			if(mode == MODE_COMPENSATION){
				if(status[13]){
					m.setResistanceCompensated(c > 0 ? FormatData.resistance(rc) : FormatData.resistance(r));
				}else{
					m.setResistanceCompensated(c > 0 ? FormatData.resistance(rc) : na);
				}
				m.setCapacitance(FormatData.capacitance(c));
				m.setInductance((c > 0 && l > 0 ? FormatData.inductance(l) : "0 \u00b5H"));				
			}else{
				m.setResistanceCompensated(na);
				m.setCapacitance(na);
				m.setInductance(na);
			}
		}
		
		@Override
		public int memoryGetBlockType(String msg){
			msg = MUtils.cleanResponse(msg);
			// Reads the two-character type from the start of the cleaned response, for comparison
			// with the MEM_BLOCK_* constants.
			return MUtils.hexToInt(msg.substring(0, 2));
		}

		public Measurement memoryBlockHeader(String msg){
			Measurement m = new Measurement();
			// The block parsers do not clean their input; msg must begin with the two-character
			// block type, which the first extractString skips.
			StringBuilder builder = new StringBuilder(msg);
			extractString(builder, 2);
			m.setTestNumber(""+MUtils.hexToInt(extractString(builder, 4)));
			m.setResistance(FormatData.resistance(MUtils.hexToFloat(extractString(builder, 8)).floatValue()));
			return m;			
		}

		public Date memoryBlockDate(String msg){
			StringBuilder builder = new StringBuilder(msg);
			extractString(builder, 2);
			int second = MUtils.hexToInt(extractString(builder, 2));
			int minute = MUtils.hexToInt(extractString(builder, 2));
			int hour = MUtils.hexToInt(extractString(builder, 2));
			int day = MUtils.hexToInt(extractString(builder, 2));
			int month = MUtils.hexToInt(extractString(builder, 2));
			int year = MUtils.hexToInt(extractString(builder, 2));

			// Parts are joined without padding. For example, second 5, minute 30, hour 14, day 9,
			// month 3 and year 21 give "9/3/21 14:30:5". A parse failure returns null.
			String str = "" + day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			try{
				return sdf.parse(str);
			}catch(Exception e){}
			return null;
		}

		public void memoryBlockCompensation(Measurement m, String msg){
			StringBuilder builder = new StringBuilder(msg);
			extractString(builder, 2);
			m.setResistanceCompensated(FormatData.resistance(MUtils.hexToFloat(extractString(builder, 8)).floatValue()));
			int c = MUtils.hexToInt(extractString(builder, 4));
			m.setCapacitance(FormatData.capacitance(c));
			
			// inductance derived from the capacitance (nF) at a 25 kHz resonance
			Double l = -1d;
			if(c > 0){
				Double cd = (double) c;
				// The result is in µH because the factor 1,000,000 converts henries; for example c
				// = 100 gives 1/(4π²·25000²·100e-9) ≈ 405 µH.
				Double ld = 1000000/((4d*Math.pow(Math.PI, 2d)*Math.pow(25000, 2d))*(cd*Math.pow(10, -9)));				
				l = ld;
			}
			// When c is zero or less, -1 is passed on; intValue truncates any fraction toward
			// zero.
			m.setInductance(FormatData.inductance(l.intValue()));
		}


		/**
		 * Returns and removes the first length characters, so successive calls walk through the
		 * fields in order; StringBuilder.substring throws when fewer characters remain.
		 */
		private String extractString(StringBuilder builder, int length){
			String val = builder.substring(0, length);
			builder.delete(0, length);
			return val;
		}
	}
}
