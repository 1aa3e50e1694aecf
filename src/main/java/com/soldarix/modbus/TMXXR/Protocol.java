/*
 * Builds the request Messages for this instrument and parses its hex replies. Read, Write and
 * Parse are inner classes bound to one Protocol instance. Each request carries an ID_* value that
 * Device.messageReceived switches on, and each parse method consumes the cleaned reply string
 * field by field in register order.
 */
package com.soldarix.modbus.TMXXR;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Protocol extends Modbus {
	public Protocol() {
		super();
		read = new Read();
		write = new Write();
		parse = new Parse();
	}

//------------------------- Move
	public static final int ID_STATUS_READ		 = 1;
	public static final int ID_MODE_READ 		 = 2;
	public static final int ID_MODE_WRITE 		 = 3;
	public static final int ID_TEST_NUMBER_READ  = 4;
	public static final int ID_START_WRITE		 = 5;
	public static final int ID_STOP_WRITE 		 = 6;
	public static final int ID_PRINT_WRITE 		 = 7;
	public static final int ID_BATTERY_READ		 = 8;


//------------------------- Global
	public static       int ADDR_MODE 				= 128;
	public static       int ADDR_TEST_NUMBER         = 129;
	public static       int ADDR_REMOTE_CONTROL 	    = 130;
	/**
	 * A full status read starts at the impedance register and spans 8 registers (832 to 839):
	 * impedance and resistance take two registers each, then capacitance, inductance, short status
	 * and battery take one each.
	 */
	public static       int ADDR_FULL_STATUS 		= 832;
	public static       int ADDR_IMPEDANCE 			= 832;
	public static       int ADDR_RESISTANCE 		    = 834;
	public static       int ADDR_CAPACITANCE 		= 836;
	public static       int ADDR_INDUCTANCE 		= 837;
	public static       int ADDR_SHORT_STATUS 		= 838;
	public static       int ADDR_BATTERY 			= 839;

	/**
	 * One command bit each, written to the remote control register.
	 */
	private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
	private static final int BIT_STOP  = MUtils.bitArrayToInt("0000000000000010", 0, 16);
	private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);

//------------------------- Internal Firmware Storage
	public static final int MEM_BLOCK_HEADER             = 202;
	public static final int MEM_BLOCK_DATE             = 203;
	public static final int MEM_BLOCK_COMPENSATION      = 204;


//------------------------------------------------------------------------------
	public	Protocol.Read read;
	public 	Protocol.Write write;
	public 	Protocol.Parse parse;

	public class Read extends Modbus.Read {
    	public Read() { super(); }

    	/**
    	 * The last argument is a register count; status reads 838 and 839.
    	 */
    	public Message status() 	{ return buildRead(ID_STATUS_READ,		ADDR_SHORT_STATUS, 2); }
    	public Message statusFull() 	{ return buildRead(ID_STATUS_READ,		ADDR_FULL_STATUS, 8); }
    	public Message battery() 		{ return buildRead(ID_BATTERY_READ,	ADDR_BATTERY, 1); }
    	public Message mode() 			{ return buildRead(ID_MODE_READ,		ADDR_MODE, 1); }
    	public Message testNumber() 	{ return buildRead(ID_TEST_NUMBER_READ,ADDR_TEST_NUMBER, 1); }
	}

	public class Write extends Modbus.Write {
		public Write() { super(); }

	    public Message start() 	{ return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START); }
	    public Message stop() 	{ return buildWriteSingle(ID_STOP_WRITE,  ADDR_REMOTE_CONTROL, BIT_STOP);  }
	    public Message print() 	{ return buildWriteSingle(ID_PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT); }

    	public Message mode(int mode) { //0: Impedance
    		return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
    	}

	}

	public class Parse extends Modbus.Parse {
		public Parse()  {       super(); }

		public int testNumber(String msg) {
			StringBuilder data = new StringBuilder(MUtils.cleanResponse(msg));
			return MUtils.hexToInt(extractString(data, 4));
		}

		public int mode(String msg) {
			StringBuilder data = new StringBuilder(MUtils.cleanResponse(msg));
			return MUtils.hexToInt(extractString(data, 4));
		}

		/**
		 * Each register is 4 hex characters. A full status reply (32 or more) skips 28 to reach
		 * 839. A short one (8 or more) skips 838. Anything shorter reads the first register.
		 */
		public int battery(String msg) {
			StringBuilder data = new StringBuilder(MUtils.cleanResponse(msg));
			if (data.length() >= 32) extractString(data, 28);
			else if (data.length() >= 8)  extractString(data,  4);

			return MUtils.hexToInt(extractString(data, 4));
		}

		public boolean[] status(String msg) {
			StringBuilder data = new StringBuilder(MUtils.cleanResponse(msg));
			// In a full reply, skipping 24 characters reaches the short status register at 838; a
			// short reply already begins there.
			if (data.length() >= 32)
				extractString(data, 24);

			return MUtils.hexToBitArray(extractString(data, 4));
		}

		public Measure statusMeasure(int rtOpMode, int rtTestNum, String msg) {
			StringBuilder data = new StringBuilder(MUtils.cleanResponse(msg));
			Measure m = null;

			// Only full status replies carry a measure, so short replies return null.
			if (data.length() >= 32) {
				final double impedance   = MUtils.hexToFloat(extractString(data, 8)).floatValue(),
				resistance = MUtils.hexToFloat(extractString(data, 8)).floatValue();

				final int capacitance = MUtils.hexToInt(extractString(data, 4)),
				inductance  = MUtils.hexToInt(extractString(data, 4));

				MUtils.hexToBitArray(extractString(data, 4));
				m = new Measure();

				m.setDate(new Date());
				m.setTestNumber(rtTestNum);
				m.setTestMode(rtOpMode);
				m.setImpedance(impedance);
				// In compensation mode, inductance is forced to 0 when capacitance is not
				// positive.
				if (rtOpMode == Device.MODE_COMPENSATION) {
					m.setResistance(resistance);
					m.setCapacitance(capacitance);
					m.setInductance(capacitance > 0 ? inductance : 0);
				} else {
					m.setResistance(-1);
					m.setCapacitance(-1);
					m.setInductance(-1);
				}

			}
			return m;
		}

		/**
		 * After the type byte come 4 hex characters of test number, 2 of mode and an 8-character
		 * float. The float becomes the impedance in normal mode and the resistance otherwise.
		 */
		public Measure memoryBlockHeader(String data) {
			Measure m = new Measure();
			StringBuilder buffer = new StringBuilder(data);

			extractString(buffer, 2); //skip first byte
			m.setTestNumber(MUtils.hexToInt(extractString(buffer, 4)));
			m.setTestMode(MUtils.hexToInt(extractString(buffer, 2)));
			if (m.getTestMode() == Device.MODE_NORMAL)
				m.setImpedance(MUtils.hexToFloat(extractString(buffer, 8)).floatValue());
			else
				m.setResistance(MUtils.hexToFloat(extractString(buffer, 8)).floatValue());

			return m;
		}

		/**
		 * The fields are read as seconds, minutes, hours, day, month and year, one byte each, and
		 * rebuilt for the dd/MM/yy pattern. A parse failure returns null.
		 */
		public Date memoryBlockDate(String data) {
			StringBuilder buffer = new StringBuilder(data);

			extractString(buffer, 2); //skip first byte
			final int s = MUtils.hexToInt(extractString(buffer, 2));
			final int m = MUtils.hexToInt(extractString(buffer, 2));
			final int h = MUtils.hexToInt(extractString(buffer, 2));
			final int d = MUtils.hexToInt(extractString(buffer, 2));
			final int M = MUtils.hexToInt(extractString(buffer, 2));
			final int y = MUtils.hexToInt(extractString(buffer, 2));
			final String dateS = d + "/" + M + "/" + y + " " + h + ":" + m + ":" + s;

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			try { return dateFormat.parse(dateS); } catch (ParseException e) {}

			return null;
		}

		public void memoryBlockCompensation(Measure m, String data) {
			StringBuilder buffer = new StringBuilder(data);

			extractString(buffer, 2); //skip first byte
			m.setImpedance(MUtils.hexToFloat(extractString(buffer, 8)).floatValue()); //Float
			final String type = extractString(buffer, 2); //Byte
			// The byte after the impedance is appended after the next byte, so the 16-bit
			// capacitance is read low byte first.
			m.setCapacitance(MUtils.hexToInt(extractString(buffer, 2) + type));

			// inductance in µH from capacitance in nF at 25 kHz: L = 1 / ((2*pi*f)^2 * C)
			double calc = -1;
			// For example, 100 nF gives F2 ≈ 2.467e10 and L ≈ 4.053e-4 H, stored as 405 µH after
			// intValue truncation. Without a positive capacitance, the inductance stays -1.
			if (m.getCapacitance() > 0) {
				final double fo = 25000, F2 = Math.pow(Math.PI, 2) * 4 * Math.pow(fo, 2),
				L = 1 / (F2 * (m.getCapacitance() * Math.pow(10, -9)));
				calc = L * 1E06;
			}

			m.setInductance(new Double(calc).intValue());
		}

		/**
		 * Removes and returns the first initIndex characters, so the order of calls sets the field
		 * layout. initIndex is used as a length.
		 */
		private String extractString(StringBuilder s, int initIndex) {
			String part = s.substring(0, initIndex);
			s.delete(0, initIndex);
			return part;
		}
	}
}
