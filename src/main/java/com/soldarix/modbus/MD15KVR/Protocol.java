/*
 * Builds Modbus request messages for one device and decodes its hex replies. A Protocol owns one
 * Read, one Write and one Parse. Read pairs each request id with a start register and a register
 * count. Write encodes values as hex text, four characters per register and eight per float, for
 * single- or multi-register writes. Parse turns the cleaned reply back into numbers, flags and
 * parameter objects by consuming fixed-width fields from the front, and each write layout mirrors
 * a parse layout, so register counts and field offsets must change together on both sides.
 */
package com.soldarix.modbus.MD15KVR;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.util.Date;

public class Protocol extends Modbus {

	public static final double MIN_CURRENT = 9.999999999999999E-10;
	/**
	 * Computed as long because the first factor is 15000L: 15000 × 10^9 = 1.5E13, which would
	 * overflow an int if every factor were an int.
	 */
	public static final long OVERRANGE = 15000L * 1000 * 1000 * 1000;
	/**
	 * Bounds applied by Write.voltage, which clamps rather than rejects: a request of 20000 is
	 * sent as 15000, and one of 10 is sent as 50.
	 */
	public static final int MAX_VOLTAGE = 15000;
	public static final int MIN_VOLTAGE = 50;
	public static final int STEP_VOLTAGE = 50;
	public static final int MAX_STEP = 15000;
	public static final int MIN_STEP = 50;
	
	/**
	 * Values of the operation-mode register at ADDR_MODE, read by Read.mode and written by
	 * Write.mode; the same word is the third register in the block written by Write.setup.
	 */
	public static final int MODE_MANUAL = 0X0000;
	public static final int MODE_TIMER = 0X0001;
	public static final int MODE_SVT = 0X0002;
	public static final int MODE_RAMP = 0X0003;
	
	public static final int ST_DEVICE = 0X0001;
	public static final int ST_BATTERY = 0X0002;
	public static final int ST_ELAPSED = 0X0003;
	public static final int ST_TEST_NUMBER = 0X0004;
	public static final int ST_RESISTANCE = 0X0006;
	public static final int ST_VOLTAGE = 0X0008;
	public static final int ST_CURRENT = 0X000A;
	public static final int ST_CAPACITANCE = 0X000B;
	public static final int ST_PI = 0X000E;
	public static final int ST_SVT = 0X0010;
	public static final int ST_DD = 0X0014;
	public static final int ST_DAI = 0X0012;
	public static final int ST_IDD = 0X001B;
	public static final int ST_DATE_TIME = 0X0018;
	
	/**
	 * Block-type bytes, compared against the result of Parse.memoryGetBlockType, which reads the
	 * first two hex characters of a memory block; each block parser below skips that byte before
	 * reading its fields.
	 */
	public static final int MEM_BLOCK_EMPTY = 0xFF;
	public static final int MEM_BLOCK_HEADER = 0xCA;
	public static final int MEM_BLOCK_PI = 0xCC;
	public static final int MEM_BLOCK_DAI = 0xCD;
	public static final int MEM_BLOCK_SVT = 0xCE;
	public static final int MEM_BLOCK_CAPACITANCE = 0xCF;
	public static final int MEM_BLOCK_DD = 0xD0;
	public static final int MEM_BLOCK_DD_CURRENT = 0xD1;
	
	/**
	 * Start registers handed to the builders. They are static but not final, so reassigning one
	 * changes every message built after that. The Parse.status* methods find fields in the 0x0350
	 * status block by character offset, not by these addresses.
	 */
	protected static int ADDR_REAL_TIME = 0X0350;
	protected static int ADDR_TIME_ELAPSED = 0x0352;
	protected static int ADDR_RESISTANCE = 0X0354;
	protected static int ADDR_VOLTAGE = 0X0356;
	protected static int ADDR_CURRENT = 0X0358;
	protected static int ADDR_CAPACITANCE = 0X035A;
	protected static int ADDR_PI = 0X035C;
	protected static int ADDR_SVT = 0X035E;
	protected static int ADDR_DAI = 0X0360;
	protected static int ADDR_DD_ELAPSED = 0X0365;
	protected static int ADDR_IDD = 0X0366;
	protected static int ADDR_TEST_DATE = 0X0364;
	protected static int ADDR_DD = 0X0362;
	protected static int ADDR_BATTERY_LEVEL = 0X0351;
	protected static int ADDR_TEST_NUMBER = 0X0353;
	protected static int ADDR_MODE = 0X2002;
	
	protected static int ADDR_ADJUST_FACTOR = 0X0100;
	
	protected static int ADDR_DATE_TIME_FORMAT = 0X2000;
	protected static int ADDR_LANGUAGE = 0X2001;
	
	protected static int ADDR_TEST_VOLTAGE = 0X2003;
	protected static int ADDR_BUZZER = 0X2004;
	protected static int ADDR_TIMEOUT = 0X2005;
	
	protected static int ADDR_MANUAL_PARAM = 0X2010;
	protected static int ADDR_TIMER_PARAM = 0X2020;
	protected static int ADDR_SVT_PARAM = 0X2030;
	protected static int ADDR_RAMP_PARAM = 0X2040;
	
	protected static int ADDR_REMOTE_CONTROL = 0X0400;
	
	/**
	 * Passed as the first argument of buildRead, buildWriteSingle or buildWriteMultiples, so each
	 * Message carries the request it came from; the read and the write of the same setting use
	 * distinct ids.
	 */
	public static final int ID_REAL_TIME_READ = 0X01;
	public static final int ID_TIME_ELAPSED_READ = 0X03;
	public static final int ID_BATTERY_LEVEL_READ = 0X02;
	public static final int ID_TEST_NUMBER_READ = 0X04;
	public static final int ID_RESISTANCE_READ = 0X05;
	public static final int ID_ADJUST_FACTOR_READ = 0X06;
	
	public static final int ID_REMOTE_CONTROL_READ = 0X07;
	public static final int ID_GENERAL_SETUP_READ = 0X08;
	public static final int ID_GENERAL_SETUP_WRITE = 0X09;
	public static final int ID_START_WRITE = 0X0A;
	public static final int ID_STOP_WRITE = 0X0B;
	public static final int ID_PRINT_WRITE = 0X0C;
	public static final int ID_ADJUST_MODE_WRITE = 0X0D;
	
	public static final int ID_TEST_VOLTAGE_READ = 0X0E;
	public static final int ID_TEST_VOLTAGE_WRITE = 0X0F;
	public static final int ID_TESTS_PARAMS_READ = 0X10;
	public static final int ID_TESTS_PARAMS_WRITE = 0X11;
	
	public static final int ID_CAPACITANCE_READ = 0X12;
	public static final int ID_PI_READ = 0X13;
	public static final int ID_SVT_READ = 0X14;
	public static final int ID_DAI_READ = 0X15;
	public static final int ID_DD_READ = 0X16;
	
	public static final int ID_BUZZER_WRITE = 0X17;
	public static final int ID_FILTER_WRITE = 0X18;
	public static final int ID_HOLD_WRITE = 0X19;
	
	public static final int ID_MODE_READ = 0X1A;
	public static final int ID_MODE_WRITE = 0X1B;
	
	public static final int ID_PARAMS_MANUAL_READ = 0X1C;
	public static final int ID_PARAMS_MANUAL_WRITE = 0X1D;
	public static final int ID_PARAMS_TIMER_READ = 0X1E;
	public static final int ID_PARAMS_TIMER_WRITE = 0X1F;
	public static final int ID_PARAMS_SVT_READ = 0X20;
	public static final int ID_PARAMS_SVT_WRITE = 0X21;
	public static final int ID_PARAMS_RAMP_READ = 0X22;
	public static final int ID_PARAMS_RAMP_WRITE = 0X23;
		
	public static final int ID_BUZZER_PARAM_WRITE = 0X24;
	public static final int ID_BUZZER_PARAM_READ = 0X25;
	
	public static final int ID_CONFIG_CHANGE_WRITE = 0X26;
	public static final int ID_TIMEOUT_READ = 0X27;
	public static final int ID_TIMEOUT_WRITE = 0X28;
	
	public static final int ID_TEST_DATE_READ = 0X29;
	public static final int ID_INITIAL_SETUP_READ = 0X2A;
	
	
	/**
	 * Masks for the remote-control register. Each Write method from start to adjustModeOnOff sends
	 * exactly one of them as a single-register write to ADDR_REMOTE_CONTROL.
	 */
	private static final int BIT_START =  MUtils.bitArrayToInt("0000000000000001", 0, 16);
	private static final int BIT_STOP = MUtils.bitArrayToInt("0000000000000010", 0, 16);
	private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
	private static final int BIT_FILTER = MUtils.bitArrayToInt("0000000000001000", 0, 16);
	private static final int BIT_HOLD = MUtils.bitArrayToInt("0000000000010000", 0, 16);
	private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000100000", 0, 16);
	private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);
	private static final int BIT_ADJUST_MODE = MUtils.bitArrayToInt("1000000000000000", 0, 16);
	
	/**
	 * Created once per Protocol. Being inner classes, each instance holds its Protocol, and
	 * Parse.setup reaches the decoder's format helpers through this parse field.
	 */
	public Read read;
	public Write write;
	public Parse parse;
	
	public Protocol() {		
		this.read = new Read();
		this.write = new Write();
		this.parse = new Parse();
		
		// MAX_MEMORY is inherited from Modbus and set for this device here.
		MAX_MEMORY = 4095;
	}

	/**
	 * Each method returns a request built by buildRead from an id, a start register and a register
	 * count; the count fixes how long the reply given to the matching Parse method will be.
	 */
	public class Read extends Modbus.Read {
		
		public Read(){
			super();
		}
		
		/**
		 * address goes into the slot the other reads use for the register count, so status(4)
		 * requests four registers from ADDR_REAL_TIME; the Parse.status* methods read only the
		 * fields that reply length covers.
		 */
		public Message status(int address) {
			return buildRead(ID_REAL_TIME_READ, ADDR_REAL_TIME, address);
		}
		public Message capacitance() {
			return buildRead(ID_CAPACITANCE_READ, ADDR_CAPACITANCE, 1);
		}
		public Message pi() {
			return buildRead(ID_PI_READ, ADDR_PI, 2);
		}
		public Message svt() {
			return buildRead(ID_SVT_READ, ADDR_SVT, 2);
		}
		public Message dai() {
			return buildRead(ID_DAI_READ, ADDR_DAI, 2);
		}
		public Message dd() {
			return buildRead(ID_DD_READ, ADDR_DD, 2);
		}
		public Message batteryLevel() {
			return buildRead(ID_BATTERY_LEVEL_READ, ADDR_BATTERY_LEVEL, 1);
		}
		/**
		 * range offsets the start register: range 3 reads the single register at 0x0100 + 3 =
		 * 0x0103.
		 */
		public Message adjustFactor(int range) {
			return buildRead(ID_ADJUST_FACTOR_READ, ADDR_ADJUST_FACTOR + range, 1);
		}

		
		public Message buzzer() {
			return buildRead(ID_BUZZER_PARAM_READ, ADDR_BUZZER, 1);
		}
		
		public Message timeout() {
			return buildRead(ID_TIMEOUT_READ, ADDR_TIMEOUT, 1);
		}
		public Message timeElapsed() {
			return buildRead(ID_TIME_ELAPSED_READ, ADDR_TIME_ELAPSED, 1);
		}
		public Message testNumber() {
			return buildRead(ID_TEST_NUMBER_READ, ADDR_TEST_NUMBER, 1);
		}
		public Message testDate() {
			return buildRead(ID_TEST_DATE_READ, ADDR_TEST_DATE, 2);
		}
		public Message resistance() {
			return buildRead(ID_RESISTANCE_READ, ADDR_RESISTANCE, 2);
		}
		
		public Message voltage() {
			return buildRead(ID_TEST_VOLTAGE_READ, ADDR_TEST_VOLTAGE, 1);
		}
		public Message remoteControl() {
			return buildRead(ID_REMOTE_CONTROL_READ, ADDR_REMOTE_CONTROL, 1);
		}
		/**
		 * Modo Operação = 0=Manual 1=Timer 2=SVT 3=Ramp
		 */
		public Message mode() {
			return buildRead(ID_MODE_READ, ADDR_MODE, 1);
		}

		public Message dateTimeFormat() {
			return buildRead(-5, ADDR_DATE_TIME_FORMAT, 1);
		}
		public Message language() {
			return buildRead(-7, ADDR_LANGUAGE, 1);
		}
		/**
		 * setup and setupInitial request the same three contiguous registers, 0x2000 to 0x2002
		 * (format word, language, mode), and differ only in id; Parse.setup decodes either reply.
		 */
		public Message setup() {
			return buildRead(ID_GENERAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 3);
		}
		public Message setupInitial() {
			return buildRead(ID_INITIAL_SETUP_READ, ADDR_DATE_TIME_FORMAT, 3);
		}
		
		/**
		 * Requests 24 registers from ADDR_MANUAL_PARAM in one message; Parse.testsParams consumes
		 * exactly 24 four-character fields from that reply.
		 */
		public Message testsParams() {
			return buildRead(ID_TESTS_PARAMS_READ, ADDR_MANUAL_PARAM, 24);
		}
		public Message testsParamsManual() {
			return buildRead(ID_PARAMS_MANUAL_READ, ADDR_MANUAL_PARAM, 8);
		}
		public Message testsParamsTimer() {
			return buildRead(ID_PARAMS_TIMER_READ, ADDR_TIMER_PARAM, 8);
		}
		/**
		 * The counts 8, 8, 10 and 4 match the strings the corresponding Write methods build: 32,
		 * 32, 40 and 16 hex characters, at four per register.
		 */
		public Message testsParamsSVT() {
			return buildRead(ID_PARAMS_SVT_READ, ADDR_SVT_PARAM, 10);
		}
		public Message testsParamsRamp() {
			return buildRead(ID_PARAMS_RAMP_READ, ADDR_RAMP_PARAM, 4);
		}

		
	}
	
	/**
	 * intToHex(v, 4) encodes one register and floatToHex(v, 8) encodes two; buildWriteMultiples
	 * takes the register count alongside the concatenated hex string.
	 */
	public class Write extends Modbus.Write {
		
		public Write(){
			super();
		}

		/**
		 * The register holds time divided by 100. Integer division drops the remainder, so 250 is
		 * sent as 2 and read back by Parse.buzzer as 200.
		 */
		public Message buzzer(int time) {
			int data = time / 100;
			return buildWriteSingle(ID_BUZZER_PARAM_WRITE, ADDR_BUZZER, data);
		}
		
		public Message timeout(int time) {
			int data = time;
			return buildWriteSingle(ID_TIMEOUT_WRITE, ADDR_TIMEOUT, data);
		}
		
		/**
		 * Writes BIT_CONFIG_CHANGE to the first status register, ADDR_REAL_TIME, rather than to
		 * the remote-control register that the other bit writes use.
		 */
		public Message resetConfigChanged() {
			return buildWriteSingle(ID_CONFIG_CHANGE_WRITE, ADDR_REAL_TIME, BIT_CONFIG_CHANGE);
		}
		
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
		 * Takes no on/off argument, so every call sends the same mask.
		 */
		public Message filterOnOff() {
			return buildWriteSingle(ID_FILTER_WRITE, ADDR_REMOTE_CONTROL, BIT_FILTER);
		}
		
		public Message holdOnOff() {
			return buildWriteSingle(ID_HOLD_WRITE, ADDR_REMOTE_CONTROL, BIT_HOLD);
		}
		
		public Message buzzerOnOff() {
			return buildWriteSingle(ID_BUZZER_WRITE, ADDR_REMOTE_CONTROL, BIT_BUZZER);
		}
		
		public Message adjustModeOnOff() {
			return buildWriteSingle(ID_ADJUST_MODE_WRITE, ADDR_REMOTE_CONTROL, BIT_ADJUST_MODE);
		}
		
		/**
		 * Clamping happens before the write, so out-of-range input never raises an error; it only
		 * changes the voltage that is sent.
		 */
		public Message voltage(int voltage) {
			if(voltage > MAX_VOLTAGE) voltage = MAX_VOLTAGE;
			if(voltage < MIN_VOLTAGE) voltage = MIN_VOLTAGE;
			return buildWriteSingle(ID_TEST_VOLTAGE_WRITE, ADDR_TEST_VOLTAGE, voltage);
		}
		
		/**
		 * getDateTimeFormat returns a 16-entry bit array, and bitArrayToInt turns it into the
		 * single register value.
		 */
		public Message dateTimeFormat(int dataFormat, int timeFormat) {
			boolean[] bits = MUtils.getDateTimeFormat(dataFormat, timeFormat);
			return buildWriteSingle(-6, ADDR_DATE_TIME_FORMAT, MUtils.bitArrayToInt(bits, 0, 16));
		}
		public Message language(int language) {
			return buildWriteSingle(-8, ADDR_LANGUAGE, language);
		}
		/**
		 * Modo Operação = 0=Manual 1=Timer 2=SVT 3=Ramp
		 */
		public Message mode(int mode) {
			return buildWriteSingle(ID_MODE_WRITE, ADDR_MODE, mode);
		}
		
		/**
		 * Builds the same three-register block that Parse.setup reads: the format bits with the
		 * two flags at indices 4 and 5, then language, then operation mode. That is 3 × 4 = 12 hex
		 * characters.
		 */
		public Message setup(Device device) {
			boolean[] bits = MUtils.getDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
			
			// Set after getDateTimeFormat, so these flags replace whatever it placed at these
			// indices; Parse.setup reads them back from the same positions.
			bits[4] = device.getDielectricDischargeEnabled();
			bits[5] = device.getCapacitanceEnabled();
			
			String writeString = "" + MUtils.intToHex(MUtils.bitArrayToInt(bits, 0, 16), 4);
			writeString += MUtils.intToHex(device.getLanguage(), 4);
			writeString += MUtils.intToHex(device.getOperationMode(), 4);
			
			return buildWriteMultiples(ID_GENERAL_SETUP_WRITE, ADDR_DATE_TIME_FORMAT, 3, writeString);
		}
		
		/**
		 * The layout is 4 + 8 + 4 + 4 × 4 = 32 hex characters, eight registers, matching the fixed
		 * count passed below. The FFFF filler keeps the PI and DAI times at the offsets
		 * Parse.testsParamsManual expects.
		 */
		public Message testsParamsManual(Device device) {
			String writeString = "" + MUtils.intToHex(device.getParamManual().getMAX_VOLTAGE(), 4); // V
			writeString += MUtils.floatToHex((float)device.getParamManual().getLIMIT_RESISTANCE(), 8); // ohms
			writeString += "FFFF"; // Not used
			writeString += MUtils.intToHex(device.getParamManual().getPI_TIME_A(), 4); // s
			writeString += MUtils.intToHex(device.getParamManual().getPI_TIME_B(), 4); // s
			writeString += MUtils.intToHex(device.getParamManual().getDAI_TIME_A(), 4); // s
			writeString += MUtils.intToHex(device.getParamManual().getDAI_TIME_B(), 4); // s
			
			return buildWriteMultiples(ID_PARAMS_MANUAL_WRITE, ADDR_MANUAL_PARAM, 8, writeString);
		}
		
		/**
		 * Same layout as the manual block, with the test time in the filler slot; the count is
		 * derived as 32 / 4 = 8, so it stays in step with the string.
		 */
		public Message testsParamsTimer(Device device) {
			
			String writeString = "" + MUtils.intToHex(device.getParamTimer().getMAX_VOLTAGE(), 4);
			writeString += MUtils.floatToHex((float)device.getParamTimer().getLIMIT_RESISTANCE(), 8);
			writeString += MUtils.intToHex(device.getParamTimer().getTEST_TIME(), 4); // s
			writeString += MUtils.intToHex(device.getParamTimer().getPI_TIME_A(), 4); // s
			writeString += MUtils.intToHex(device.getParamTimer().getPI_TIME_B(), 4); // s
			writeString += MUtils.intToHex(device.getParamTimer().getDAI_TIME_A(), 4); // s
			writeString += MUtils.intToHex(device.getParamTimer().getDAI_TIME_B(), 4); // s
			
			return buildWriteMultiples(ID_PARAMS_TIMER_WRITE, ADDR_TIMER_PARAM, writeString.length() / 4, writeString);
		}
		
		/**
		 * 4 + 8 + 20 + 4 + 4 = 40 hex characters, or 10 registers. The 20-character filler covers
		 * five registers, which Parse.testsParamsSVT skips with a single extract of 20.
		 */
		public Message testsParamsSVT(Device device) {
			
			String writeString = "" + MUtils.intToHex(device.getParamSVT().getFINAL_VOLTAGE(), 4); // V
			writeString += MUtils.floatToHex((float)device.getParamSVT().getLIMIT_RESISTANCE(), 8); // ohms
			writeString += "FFFFFFFFFFFFFFFFFFFF"; // Not used
			writeString += MUtils.intToHex(device.getParamSVT().getSTEP_TIME(), 4); // s
			writeString += MUtils.intToHex(device.getParamSVT().getSTEP_VOLTAGE(), 4); // V
			
			return buildWriteMultiples(ID_PARAMS_SVT_WRITE, ADDR_SVT_PARAM, writeString.length() / 4, writeString);
		}
		
		/**
		 * 4 + 8 + 4 = 16 characters, four registers, the same count Read.testsParamsRamp requests.
		 */
		public Message testsParamsRamp(Device device) {
			
			String writeString = "" + MUtils.intToHex(device.getParamRamp().getFINAL_VOLTAGE(), 4); // V
			writeString += MUtils.floatToHex((float)device.getParamRamp().getLIMIT_RESISTANCE(), 8); // ohms
			writeString += MUtils.intToHex(device.getParamRamp().getTEST_TIME(), 4); // s
			
			return buildWriteMultiples(ID_PARAMS_RAMP_WRITE, ADDR_RAMP_PARAM, writeString.length() / 4, writeString);
		}

	}
	
	/**
	 * Methods strip the reply with cleanResponse before decoding. Multi-field methods copy it into
	 * a StringBuilder that extractString consumes from the front, so the order of the calls is the
	 * order of the fields in the reply.
	 */
	public class Parse extends Modbus.Parse {
		
		public Parse(){
			super();
		}
		
		/**
		 * Inverse of Write.buzzer: the stored value multiplied by 100.
		 */
		public int buzzer(String response) {
			response = MUtils.cleanResponse(response);
			return (MUtils.hexToInt(response) * 100);
		}
		
		public int timeout(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response);
		}
		
		/**
		 * Only the first register, four hex characters, is decoded; anything after it is ignored.
		 */
		public int currentRange(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response.substring(0, 4));
		}
		public int voltage(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response.substring(0, 4));
		}
		
		public int adjustFactor(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response.substring(0, 4));
		}
		public int testNumber(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response);
		}
		/**
		 * Modo Operação = 0=Manual 1=Timer 2=SVT 3=Ramp
		 */
		public int mode(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response);
		}
		
		/**
		 * Only the first register is turned into a bit array, so status replies of any length give
		 * the same result.
		 */
		public boolean[] statusDevice(String response) {
			response = MUtils.cleanResponse(response);
			
			String result = extractString(new StringBuilder(response), 4);
			
			return MUtils.hexToBitArray(result);
		}
		
		/**
		 * Skips the device-status word and returns the second register, or 0 when the reply holds
		 * only one register, as it does after status(1).
		 */
		public short statusBatteryLevel(String response) {
			short result = 0;
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			extractString(builder, 4);
			
			if(builder.length() >= 4){
				String battery = extractString(builder, 4);
				result =(short) (MUtils.hexToInt(battery));
			}
			
			return result;
		}
		
		/**
		 * Needs four registers (16 characters): the first three are skipped and the fourth is the
		 * test number; with fewer, it returns 0.
		 */
		public short statusTestNumber(String response) {
			short result = 0;
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			if(builder.length() >= 16){
				extractString(builder, 12);
			
				String testNumber = extractString(builder, 4);
				result =(short) (MUtils.hexToInt(testNumber));
			}

			return result;
		}
		
		/**
		 * Skips 8 characters (device word and battery), takes 4 for elapsed, skips 4 (test
		 * number), then reads resistance, voltage and current as 8-character floats. The two
		 * unguarded skips require at least four registers in the reply, or extractString throws.
		 */
		public Measurement statusMeasurement(String response) {			
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			extractString(builder, 8);
			
			Measurement result = new Measurement();
			
			if(builder.length() >= 4){
				result.setElapsed(MUtils.hexToInt(extractString(builder, 4)));
			}
			
			extractString(builder, 4);
			
			if(builder.length() >= 8){
				result.setResistance(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			}
			if(builder.length() >= 8){
				// Voltage arrives as a float and is truncated to int, so 999.7 becomes 999.
				result.setVoltage((int)MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			}
			if(builder.length() >= 8){
				result.setCurrent(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			}else{
				// When the reply ends before the current field, current is derived instead, e.g.
				// 1000 / 2.0E9 = 5.0E-7.
				result.setCurrent(result.getVoltage() / result.getResistance());
			}
			
			return result;
		}
		
		/**
		 * Every step is guarded, so a short reply yields an object holding only the fields that
		 * were reached. The skips total 8 + 4 + 4 + 9 × 8 = 88 characters, or 22 registers, so
		 * amps start at 0x0350 + 22 = 0x0366 (ADDR_IDD), and elapsed follows at 96 characters.
		 */
		public DielectricDischarge statusDielectricDischarge(String response) {			
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 4){
				extractString(builder, 4);
			}
			
			if(builder.length() >= 4){
				extractString(builder, 4);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			if(builder.length() >= 8){
				extractString(builder, 8);
			}
			
			DielectricDischarge result = new DielectricDischarge();
			
			if(builder.length() >= 8){
				result.setAmps(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			}
			
			if(builder.length() >= 4){
				result.setElapsed(MUtils.hexToInt(extractString(builder, 4)));
			}
			
			return result;
		}
		
		/**
		 * The 80 skipped characters put the date at 0x0350 + 20 = 0x0364, which is ADDR_TEST_DATE;
		 * if the reply ends there, the result stays the current time from new Date().
		 */
		public Date statusTestDate(String response) {			
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			Date result = new Date();
			
			// Unguarded skips of 20 registers (80 chars). A shorter reply makes substring throw.
			extractString(builder, 16);
			extractString(builder, 64);
			
			if(builder.length() >= 8){
				result = MUtils.hexToDate(extractString(builder, 8));
			}
			
			return result;
		}
		
		/**
		 * Fills the device's four parameter objects from one 24-register reply, in the order
		 * manual (8 fields), timer (8), SVT (5), ramp (3). Each field here is one four-character
		 * register, and the bare hexToInt calls only consume a register so later fields stay
		 * aligned. A reply shorter than 96 characters throws partway through, leaving any
		 * parameter objects already set on device in place.
		 */
		public void testsParams(Device device, String response) {
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			ParamManual manual = new ParamManual();
			ParamSVT svt = new ParamSVT();
			ParamRamp ramp = new ParamRamp();
			ParamTimer timer = new ParamTimer();
			
			manual.setMAX_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			MUtils.hexToInt(extractString(builder, 4));
			manual.setLIMIT_RESISTANCE(MUtils.hexToInt(extractString(builder, 4)));
			MUtils.hexToInt(extractString(builder, 4));
			manual.setPI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			manual.setPI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			manual.setDAI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			manual.setDAI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			
			device.setParamManual(manual);
			
			timer.setMAX_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			 MUtils.hexToInt(extractString(builder, 4));
			timer.setLIMIT_RESISTANCE(MUtils.hexToInt(extractString(builder, 4)));
			timer.setTEST_TIME(MUtils.hexToInt(extractString(builder, 4)));
			timer.setPI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			timer.setPI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			timer.setDAI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			timer.setDAI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			
			device.setParamTimer(timer);
			
			svt.setFINAL_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			 MUtils.hexToInt(extractString(builder, 4));
			svt.setLIMIT_RESISTANCE(MUtils.hexToInt(extractString(builder, 4)));
			svt.setSTEP_TIME(MUtils.hexToInt(extractString(builder, 4)));
			svt.setSTEP_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			
			device.setParamSVT(svt);
			
			ramp.setFINAL_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			ramp.setLIMIT_RESISTANCE(MUtils.hexToInt(extractString(builder, 4)));
			ramp.setTEST_TIME(MUtils.hexToInt(extractString(builder, 4)));
			
			device.setParamRamp(ramp);
		}
		
		/**
		 * Mirrors Write.testsParamsManual: limit resistance is read as an 8-character float, and
		 * the FFFF filler register is consumed and discarded.
		 */
		public ParamManual testsParamsManual(String response) {
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			ParamManual result = new ParamManual();
			
			result.setMAX_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			result.setLIMIT_RESISTANCE(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			MUtils.hexToInt(extractString(builder, 4));
			result.setPI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			result.setPI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			result.setDAI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			result.setDAI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			
			return result;
		}
		
		/**
		 * Same layout as the manual parser, except that the register after the resistance is kept
		 * as the test time.
		 */
		public ParamTimer testsParamsTimer(String response) {
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			ParamTimer result = new ParamTimer();
			
			result.setMAX_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			result.setLIMIT_RESISTANCE(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			result.setTEST_TIME(MUtils.hexToInt(extractString(builder, 4)));
			result.setPI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			result.setPI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));
			result.setDAI_TIME_A(MUtils.hexToInt(extractString(builder, 4)));
			result.setDAI_TIME_B(MUtils.hexToInt(extractString(builder, 4)));

			return result;
		}
		
		/**
		 * The 20-character extract drops the five filler registers that Write.testsParamsSVT fills
		 * with F.
		 */
		public ParamSVT testsParamsSVT(String response) {
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			ParamSVT result = new ParamSVT();
			
			result.setFINAL_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			result.setLIMIT_RESISTANCE(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			extractString(builder, 20);
			result.setSTEP_TIME(MUtils.hexToInt(extractString(builder, 4)));
			result.setSTEP_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));

			return result;
		}
		
		public ParamRamp testsParamsRamp(String response) {
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
			
			ParamRamp result = new ParamRamp();
			
			result.setFINAL_VOLTAGE(MUtils.hexToInt(extractString(builder, 4)));
			result.setLIMIT_RESISTANCE(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			result.setTEST_TIME(MUtils.hexToInt(extractString(builder, 4)));

			return result;
		}
		
		/**
		 * Decodes the three-register block from Read.setup or Read.setupInitial into injectDevice
		 * in place; the first word supplies the format bits and the two flags.
		 */
		public void setup(Device injectDevice, String response) {
			StringBuilder builder = new StringBuilder(MUtils.cleanResponse(response));
	
			String tmp = extractString(builder, 4);
			
			boolean[] bits = MUtils.hexToBitArray(tmp);
			Device result = injectDevice;
			
			if(result == null){ 
				result = new Device();
			}

			result.setDateFormat(parse.dateFormat(bits));
			result.setTimeFormat(parse.timeFormat(bits));
			
			//Restore dielectric and capacitance
			result.setDielectricDischargeEnabled(bits[4]);
			result.setCapacitanceEnabled(bits[5]);
			
			// Language and operation mode are the second and third registers, in the same order
			// Write.setup emits them.
			result.setLanguage(MUtils.hexToInt(extractString(builder, 4)));
			result.setOperationMode(MUtils.hexToInt(extractString(builder, 4)));
		}
		
		public int capacitance(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToInt(response);
		}
		
		/**
		 * pi, svt, dai and dd read the whole cleaned reply as one float, matching the two-register
		 * reads in Read, while capacitance reads its single register as an int.
		 */
		public double pi(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToFloat(response).floatValue();
		}
		
		public double svt(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToFloat(response).floatValue();
		}
		
		public double dai(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToFloat(response).floatValue();
		}
		
		public double dd(String response) {
			response = MUtils.cleanResponse(response);
			return MUtils.hexToFloat(response).floatValue();
		}
		
		/**
		 * Uses only the first byte: a block starting "CD" gives 0xCD, MEM_BLOCK_DAI.
		 */
		@Override
		public int memoryGetBlockType(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response).substring(0, 2));
		}
		
		/**
		 * The memory block parsers take the string as given, with no cleanResponse. The header is
		 * type byte (2), test number (4), date (8) and mode (2): 16 characters.
		 */
		public TestData memoryBlockHeader(String response) {
			TestData result = new TestData("","");
			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			result.setTestNumber((short) MUtils.hexToInt(extractString(builder, 4)));
			result.setDate(MUtils.hexToDate(extractString(builder, 8)));
			result.setMode(MUtils.hexToInt(extractString(builder, 2)));
			
			return result;
		}
		
		/**
		 * This block has no type byte. Elapsed and voltage are one register each, resistance is a
		 * float, and current is computed as voltage / resistance rather than read.
		 */
		public Measurement memoryBlockResult(String response) {
			Measurement result = new Measurement();
			StringBuilder builder = new StringBuilder(response);
			
			result.setElapsed(MUtils.hexToInt(extractString(builder, 4)));
			result.setVoltage(MUtils.hexToInt(extractString(builder, 4)));
			result.setResistance(MUtils.hexToFloat(extractString(builder, 8)).floatValue());
			result.setCurrent(result.getVoltage() / result.getResistance());
			
			return result;
		}
		
		/**
		 * After the type byte and the float result come two bytes and two nibbles that form
		 * twelve-bit times, with d supplying the high nibble of timeA and c the high nibble of
		 * timeB.
		 */
		public ResultDAI memoryBlockDAI(String response) {
			ResultDAI result = new ResultDAI();
			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			double unit = MUtils.hexToFloat(extractString(builder, 8)).floatValue();
			
			String a = extractString(builder, 2);
			String b = extractString(builder, 2);
			String c = extractString(builder, 1);
			String d = extractString(builder, 1);
			
			// Example: a = "2C", b = "0A", c = "1", d = "0" gives timeA = hex 002C = 44 and timeB
			// = hex 010A = 266.
			int timeA = MUtils.hexToInt("0" + d + a);
			int timeB = MUtils.hexToInt("0" + c + b);
			

			result.setResult(unit);
			result.setTimeA(timeA);
			result.setTimeB(timeB);
			
			return result;
		}
		
		/**
		 * PI times are one byte each, so they range from 0 to 255, unlike the twelve-bit DAI
		 * times.
		 */
		public ResultPI memoryBlockPI(String response) {
			ResultPI result = new ResultPI();
			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			double unit = MUtils.hexToFloat(extractString(builder, 8)).floatValue();
			int timeA = MUtils.hexToInt(extractString(builder, 2));
			int timeB = MUtils.hexToInt(extractString(builder, 2));
			

			result.setResult(unit);
			result.setTimeA(timeA);
			result.setTimeB(timeB);
			
			return result;
		}
		
		/**
		 * SVT and DD blocks both return the float right after the type byte and ignore any
		 * characters after it.
		 */
		public double memoryBlockSVT(String response) {

			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			return MUtils.hexToFloat(extractString(builder, 8)).floatValue();
		}
		
		public int memoryBlockCapacitance(String response) {
			
			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			return MUtils.hexToInt(extractString(builder, 4));
		}
		
		
		public double memoryBlockDD(String response) {
			
			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			return MUtils.hexToFloat(extractString(builder, 8)).floatValue();
		}
		
		/**
		 * Elapsed is the single byte after the float, 0 to 255, and is passed to the constructor
		 * before the value.
		 */
		public DielectricDischarge memoryBlockDDCurrent(String response) {
			
			StringBuilder builder = new StringBuilder(response);
			
			// Block Type
			extractString(builder, 2);
			double unit =  MUtils.hexToFloat(extractString(builder, 8)).floatValue();
			int elapsed = MUtils.hexToInt(extractString(builder, 2));
			return new DielectricDischarge(elapsed,unit);
		}
		
		/**
		 * Returns the first len characters and deletes them, so repeated calls walk a reply from
		 * left to right. StringBuilder.substring throws StringIndexOutOfBoundsException when len
		 * exceeds the remaining length, and in that case nothing is deleted.
		 */
		protected String extractString(StringBuilder buffer, int len){
			String result = buffer.substring(0, len);
			buffer.delete(0, len);
			
			return result;
		}
		
	}
	
}
