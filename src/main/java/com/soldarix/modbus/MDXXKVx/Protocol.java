/*
 * Builds Modbus request messages for the measuring device and decodes its hex replies into
 * integers, bit arrays, dates and Measure objects. Each Protocol owns one Read, one Write and one
 * Parse helper. Read methods pair an ID_ constant with a starting register and a register count,
 * and Write methods put a single value into one register. Parse methods then take the reply text
 * apart, one field at a time from the front, in the same register order. Some configuration values
 * are scaled on the way out and back, for example voltage is divided by 25 when written and
 * multiplied by 25 when parsed.
 */
package com.soldarix.modbus.MDXXKVx;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Classe responsável por gerenciar a comunicação com o dispositivo como escrita
 * de dados e interpretação da resposta do dispositivo.
 * 
 */
public class Protocol extends Modbus {
	
	// Command buttons write - Id: 1 - 5
	public static final int ID_FILTER_WRITE = 1, ID_HOLD_WRITE = 2, ID_START_WRITE = 3, 
			ID_STOP_WRITE = 4, ID_PRINT_WRITE = 5;
	
	// Remote/Real time read - Id: 6 - 9
	public static final int ID_RT_STATUS_READ = 6, ID_RT_BATTERY_LEVEL_READ = 7, 
			ID_RT_TIME_ELAPSED_READ = 8, ID_RT_TEST_NUMBER_READ = 9;
	
	// Remote/Real-time read/write - Id: 10 - 13
	public static final int ID_RT_RESISTANCE_READ = 10, ID_RT_TEST_DATE_READ = 11,
			ID_RT_VOLTAGE_READ = 12, ID_RT_VOLTAGE_WRITE = 13;
	
	// Remote/Real-time read - Id: 14 - 17
	public static final int ID_RT_CAPACITANCE_READ = 14, ID_RT_PI_READ = 15, 
			ID_RT_SVT_READ = 16;	
	
	public static final int ID_RT_DAI_READ = 17;
	
	// Configuração - Id: 18 - 29
	public static final int ID_CONF_REMOTE_CONTROL_READ = 18;

	/**
	 * ID_CONF_MODE_READ is used both by Read.confMode, which asks for one register, and by
	 * Read.confSetup, which asks for two, so a reply under this ID may hold one or two words.
	 */
	public static final int ID_CONF_MODE_READ = 19, ID_CONF_MODE_WRITE = 20;
			
	public static final int ID_CONF_BUZZER_READ = 21, ID_CONF_BUZZER_WRITE = 22;
	
	public static final int ID_CONFIG_CHANGE_WRITE = 23;
	
	public static final int ID_CONF_TIMEOUT_READ = 24, ID_CONF_TIMEOUT_WRITE = 25,
			ID_CONF_VOLTAGE_READ = 26, ID_CONF_VOLTAGE_WRITE = 27;
	
	public static final int ID_CONF_LIM_READ = 28, ID_CONF_LIM_WRITE = 29;
	
	public static final int ID_REMOTE_CONTROL_READ = 30;

	// Memory
	public static final int MEM_BLOCK_HEADER = 0xCA, MEM_BLOCK_DATE = 0xCB,
			MEM_BLOCK_EMPTY = 0xFF;
	
	// Address
	public static int ADDR_RT_STATUS = 848;
	/**
	 * The real-time registers run consecutively from ADDR_RT_STATUS in the order
	 * Parse.statusMeasure consumes them: status, battery, minutes, seconds, then resistance,
	 * voltage and current.
	 */
	public static int ADDR_BATTERY_LEVEL = 849;
	public static int ADDR_ELAPSED_MIN = 850;
	public static int ADDR_ELAPSED_SEC = 851;
	/**
	 * Resistance, voltage and current each span two registers (852-853, 854-855, 856-857) because
	 * they travel as floats of WORD_SIZE*2 hex digits.
	 */
	public static int ADDR_RESISTANCE = 852;
	public static int ADDR_VOLTAGE = 854;
	public static int ADDR_CURRENT = 856;
	/**
	 * Capacitance takes a single register, so the next float after the reserved register 859
	 * starts at 860.
	 */
	public static int ADDR_CAPACITANCE = 858;
	public static int ADDR_RT_RESERVED = 859;
	public static int ADDR_PI = 860;
	public static int ADDR_SVT = 862;
	public static int ADDR_DAI = 864;
	public static int ADDR_TEST_DATE = 866;
	/**
	 * The configuration and remote-control registers sit in a separate block starting at 0x2000.
	 */
	public static int ADDR_TEST_NUMBER = 0x2001;
	public static int ADDR_REMOTE_CONTROL = 0x2002;
	public static int ADDR_CONF_VOLTAGE = 0x2003;
	public static int ADDR_CONF_MODE = 0x2004;
	public static int ADDR_CONF_LIM = 0x2005;
	public static int ADDR_CONF_BUZZER = 0x2006;
	public static int ADDR_CONF_TIMEOUT = 0x2007;
	public static int ADDR_CONF_GENERAL = 0x2000;
	
	public Read read;
	public Write write;
	public Parse parse;
	
	// Bits
	private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16),
			BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16), 
			BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16), 
			BIT_FILTER = MUtils.bitArrayToInt("0000000000001000", 0, 16),
			BIT_HOLD = MUtils.bitArrayToInt("0000000000010000", 0, 16),
			BIT_BUZZER = MUtils.bitArrayToInt("0000000000100000", 0, 16),
			BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);
		
	/**
	 * One 16-bit register is four hex digits, so floats use WORD_SIZE*2 digits and the single-byte
	 * fields of memory blocks use WORD_SIZE/2.
	 */
	private final int WORD_SIZE = 4; // Word size in digits
	
	// build the date of bytes
	private final SimpleDateFormat simpleDate = new SimpleDateFormat("yy MM dd HH mm ss");
	
	/**
	 * The helpers are inner classes, so they read this instance's WORD_SIZE and simpleDate.
	 */
	public Protocol() {
		this.read = new Read();
		this.write = new Write();
		this.parse = new Parse();
		MAX_MEMORY = 0xFFF; // Maximum of the memory registers
	}
	
	/**
	 * Each method returns whatever buildRead produces for its ID, starting address and number of
	 * registers.
	 */
	public class Read extends Modbus.Read {
		
		public Read() {

		}

		/**
		 * Ten registers cover 848 through 857, from status to the last current register, which is
		 * exactly what Parse.statusMeasure needs. Two registers cover only status and battery,
		 * enough for Parse.status and Parse.batteryLevel.
		 */
		public Message status(boolean driverConfig){
			int qtdAddr = (driverConfig)?10:2;
			return buildRead(ID_RT_STATUS_READ, ADDR_RT_STATUS, qtdAddr);
		}
		
		public Message voltage() {
			return buildRead(ID_RT_VOLTAGE_READ, ADDR_VOLTAGE, 2);
		}
		
		public Message capacitance(){
			return buildRead(ID_RT_CAPACITANCE_READ, ADDR_CAPACITANCE, 1);
		}
		
		public Message dai(){
			return buildRead(ID_RT_DAI_READ, ADDR_DAI, 2);
		}
		
		public Message pi(){
			return buildRead(ID_RT_PI_READ, ADDR_PI, 2);
		}
		
		public Message svt(){
			return buildRead(ID_RT_SVT_READ, ADDR_SVT, 2);
		}
		
		public Message testDate(){
			return buildRead(ID_RT_TEST_DATE_READ, ADDR_TEST_DATE, 2);
		}
		
		public Message testNumber(){
			return buildRead(ID_RT_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
		}
		
		public Message remoteControl() {
			return buildRead(ID_REMOTE_CONTROL_READ, ADDR_REMOTE_CONTROL, 1);
		}

		public Message confVoltage() {
			return buildRead(ID_CONF_VOLTAGE_READ, ADDR_CONF_VOLTAGE, 1);
		}
		
		/**
		 * Reads mode (0x2004) and limit (0x2005) in one request, and Parse.confLim skips the
		 * leading mode word of such a reply.
		 */
		public Message confSetup() {
			return buildRead(ID_CONF_MODE_READ, ADDR_CONF_MODE, 2);
		}
		
		public Message confMode() {
			return buildRead(ID_CONF_MODE_READ, ADDR_CONF_MODE, 1);
		}
		
		public Message confLim() {
			return buildRead(ID_CONF_LIM_READ, ADDR_CONF_LIM, 1);
		}
		
		public Message confBuzzer() {
			return buildRead(ID_CONF_BUZZER_READ, ADDR_CONF_BUZZER, 1);
		}
		
		public Message confTimeout() {
			return buildRead(ID_CONF_TIMEOUT_READ, ADDR_CONF_TIMEOUT, 1);
		}

	}
    
	public class Write extends Modbus.Write {

		public Write() {

		}

		/**
		 * The start, stop, printer and filter commands all write to the remote-control register,
		 * each with its own one-bit mask.
		 */
		public Message start() {
			return buildWriteSingle(ID_START_WRITE, ADDR_REMOTE_CONTROL, BIT_START); 
		}
		
		public Message stop() {
			return buildWriteSingle(ID_STOP_WRITE, ADDR_REMOTE_CONTROL, BIT_STOP); 
		}
		
		public Message printerOnOff() {
			return buildWriteSingle(ID_PRINT_WRITE, ADDR_REMOTE_CONTROL, BIT_PRINT);			
		}
		
		public Message filterOnOff() {
			return buildWriteSingle(ID_FILTER_WRITE, ADDR_REMOTE_CONTROL, BIT_FILTER);
		}
		
		/**
		 * Unlike the other commands, this one writes to the real-time status register rather than
		 * the remote-control register.
		 */
		public Message clearConfigChanged() {
			return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_RT_STATUS, BIT_CONFIG_CHANGE);
		}
		
		/**
		 * Integer division drops any remainder: 1000 becomes 40, and 1010 also becomes 40, which
		 * Parse.confVoltage reads back as 1000.
		 */
		public Message confVoltage(int value) {
			return buildWriteSingle(ID_CONF_VOLTAGE_WRITE, ADDR_CONF_VOLTAGE, value/25);
		}
		
		public Message confMode(int mode) {
			return buildWriteSingle(ID_CONF_MODE_WRITE, ADDR_CONF_MODE, mode);
		}
		
		public Message confLim(int lim) {
			return buildWriteSingle(ID_CONF_LIM_WRITE, ADDR_CONF_LIM, lim);
		}
		
		/**
		 * 250 becomes 2 here, and Parse.confBuzzer then reports it as 200.
		 */
		public Message confBuzzer(int value) {
			value = value/100;
			return buildWriteSingle(ID_CONF_BUZZER_WRITE, ADDR_CONF_BUZZER, value);
		}
		
		/**
		 * The register holds half the given value, so 31 is stored as 15.
		 */
		public Message confTimeout(int value) {
			value = value/2;
			return buildWriteSingle(ID_CONF_TIMEOUT_WRITE, ADDR_CONF_TIMEOUT, value);
		}

	}
	
	/**
	 * Every method relies on extractString taking the next n digits off the front of the builder,
	 * so the order of extract calls must match the register order.
	 */
	public class Parse extends Modbus.Parse {

		public Parse() {}
    	
		public boolean[] status(String receive){
	    	StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
	    	return MUtils.hexToBitArray(MUtils.extractString(sb, WORD_SIZE));
	    }
	    	
		/**
		 * The first word is the status register, so it is discarded before the battery word is
		 * read.
		 */
		public int batteryLevel(String receive){
	    	StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
	    	MUtils.extractString(sb, WORD_SIZE);
	    	return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
	    }
		
		public int testNumber(String receive) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
		}
		
		public int confBuzzer(String receive) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE))*100;
		}
		
		public int confMode(String receive) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
		}
		
		/**
		 * Eight or more digits means a two-word confSetup reply whose first word is the mode. A
		 * one-word reply from Read.confLim is read directly.
		 */
		public int confLim(String receive) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			if(sb.length()>=8) {
				// mode change:
				MUtils.extractString(sb, WORD_SIZE);
			}
			return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
		}
		
		public int confVoltage(String receive) {
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE))*25;
		}
		
		/**
		 * Returns null as soon as fewer digits remain than the next field needs. A two-register
		 * reply from status(false) therefore yields null, and only a ten-register reply, 40
		 * digits, gives a Measure.
		 */
		public Measure statusMeasure(String receive) {
			
			Measure sm = new Measure();
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			
			if(sb.length() < WORD_SIZE) return null;
			MUtils.extractString(sb, WORD_SIZE); // Status
			if(sb.length() < WORD_SIZE) return null;
			MUtils.extractString(sb, WORD_SIZE); // Battery level
			
			if(sb.length() < WORD_SIZE) return null;
			// Minutes and seconds are kept apart until setElapsed folds them into seconds, so 2
			// min and 5 s becomes 125.
			int min = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
			if(sb.length() < WORD_SIZE) return null;
			int sec = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
			
			if(sb.length() < (WORD_SIZE*2)) return null;
			double ohms = MUtils.hexToFloat(MUtils.extractString(sb, WORD_SIZE*2));
			if(sb.length() < (WORD_SIZE*2)) return null;
			double volts = MUtils.hexToFloat(MUtils.extractString(sb, WORD_SIZE*2));
			if(sb.length() < (WORD_SIZE*2)) return null;
			double amps = MUtils.hexToFloat(MUtils.extractString(sb, WORD_SIZE*2));
			
			sm.setElapsed(min, sec);
			sm.setOhms(ohms);
			sm.setVolts(volts);
			sm.setAmps(amps);
			return sm;
		}
		
		public int capacitance(String receive){
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
		}
		
		/**
		 * DAI, PI and SVT are each one two-register float taken from the start of the reply.
		 */
		public double dai(String receive){
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return (double)MUtils.hexToFloat(MUtils.extractString(sb, WORD_SIZE*2));
		}
		
		public double pi(String receive){
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return (double)MUtils.hexToFloat(MUtils.extractString(sb, WORD_SIZE*2));
		}
		
		public double svt(String receive){
			StringBuilder sb = new StringBuilder(MUtils.cleanResponse(receive));
			return (double)MUtils.hexToFloat(MUtils.extractString(sb, WORD_SIZE*2));
		}
		
		/**
		 * Unlike the real-time parsers, this one uses the raw block text without cleanResponse.
		 * The first byte is flag and checksum, and the next word is the test number.
		 */
		public int memoryBlockHeader(String receive) {
			
	    	StringBuilder sb = new StringBuilder(receive);

	    	// Flag and checksum:
	    	MUtils.extractString(sb, WORD_SIZE/2);
			// Test number:
	    	int testNumber = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
	    	return testNumber;
		}
		
		/**
		 * After the flag byte the six date bytes run from seconds up to year, so they are
		 * reassembled in reverse to match the "yy MM dd HH mm ss" pattern of simpleDate.
		 */
		public java.util.Date memoryBlockDate(String receive) {
			
	    	StringBuilder sb = new StringBuilder(receive);
	    	
	    	// Flag and checksum:
	    	MUtils.extractString(sb, WORD_SIZE/2);
	    	// Date:
	    	int sec = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	int min = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	int hour = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	int day = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	int month = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	int year = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	
	    	// Stays null if parsing fails, because the ParseException is swallowed.
	    	Date d = null;
	    	
	    	try {
	    		d = simpleDate.parse(year +" "+ month +" "+ day +" "+ hour
		    			+" "+ min +" "+ sec);
	    	}catch(ParseException e){}

	    	return d;
		}
		
		/**
		 * A result block has no flag byte: a seconds byte, a minutes byte, a one-word integer
		 * voltage and a two-word float resistance.
		 */
		public Measure memoryBlockResult(String receive) {
			
			Measure m = new Measure();
			StringBuilder sb = new StringBuilder(receive);
			
	    	int sec = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	int min = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE/2));
	    	m.setElapsed(min, sec);
	    	int volt = MUtils.hexToInt(MUtils.extractString(sb, WORD_SIZE));
	    	m.setVolts(volt);
	    	double ohms = (double)MUtils.hexToFloat(MUtils.extractString(sb, (WORD_SIZE*2)));
	    	m.setOhms(ohms);
	    	// Current is not stored in the block but derived by Ohm's law, for example 1000 V /
	    	// 2.0E9 Ω = 5.0E-7 A. A zero resistance gives Infinity, or NaN when the voltage is
	    	// also zero, because double division does not throw.
	    	m.setAmps(m.getVolts()/m.getOhms());
	    	return m;
		}
	}

}
