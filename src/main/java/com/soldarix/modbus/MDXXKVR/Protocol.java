/*
 * Maps one device's Modbus registers and builds and decodes its messages. Read and Write produce
 * Message objects through the inherited buildRead, buildWriteSingle and buildWriteMultiples. Each
 * call passes a numeric id (mostly equal to an ID_ constant), a start register, and either a
 * register count or the data to write. Parse turns the hex text of a reply back into values by
 * consuming it left to right, four hex characters per 16-bit register, so each parser must be
 * paired with the read whose start address and count give the layout it expects. The memoryBlock
 * parsers decode stored test records whose first byte is one of the MEM_BLOCK_ values.
 */
package com.soldarix.modbus.MDXXKVR;

import com.soldarix.DeviceInfo;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;
import com.soldarix.modbus.Modbus;
import com.soldarix.modbus.common.DielectricDischarge;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.util.Date;

public class Protocol extends Modbus {

	/**
	 * Control words that Write.start, stop, print, filterOnOff and buzzerOnOff send. Each is
	 * packed from a 16-character bit string with a single 1 by MUtils.bitArrayToInt, so which
	 * register bit it sets follows that helper's bit order.
	 */
	private static final int BIT_START = MUtils.bitArrayToInt("0000000000000001", 0, 16);
	private static final int BIT_STOP  = MUtils.bitArrayToInt("0000000000000010", 0, 16);
	private static final int BIT_PRINT = MUtils.bitArrayToInt("0000000000000100", 0, 16);
	private static final int BIT_FILTER = MUtils.bitArrayToInt("0000000000001000", 0, 16);
	private static final int BIT_HOLD = MUtils.bitArrayToInt("0000000000010000", 0, 16);
	private static final int BIT_BUZZER = MUtils.bitArrayToInt("0000000000100000", 0, 16);
	private static final int BIT_CONFIG_CHANGE = MUtils.bitArrayToInt("0000000000000000", 0, 16);
	private static final int BIT_ADJUST_MODE = MUtils.bitArrayToInt("1000000000000000", 0, 16);
	/**
	 * The ADDR_ fields are public static and not final, so reassigning one changes the address
	 * every Protocol instance uses. The Parse offsets below assume these realtime registers are
	 * contiguous from ADDR_RT_STATUS, with two registers for each float or 32-bit value.
	 */
	public static int ADDR_RT_STATUS = 0x0350; // 848
	public static int ADDR_RT_BATTERY = 0x0351; // 849
	public static int ADDR_RT_ELAPSED = 0x0352; // 850
	public static int ADDR_RT_TEST_NUMBER = 0x0353; // 851
	public static int ADDR_RT_OHMS = 0x0354; // 852
	public static int ADDR_RT_VOLTS = 0x0356; // 854
	public static int ADDR_RT_AMPS = 0x0358; // 856
	public static int ADDR_RT_CAPACITANCE = 0x035A; // 858
	public static int ADDR_RT_RESERVED = 0x035B; // 859
	public static int ADDR_RT_PI = 0x035C; // 860
	public static int ADDR_RT_SVT = 0x035E; // 862
	public static int ADDR_RT_DAI = 0x0360; // 864
	public static int ADDR_RT_DD = 0x0362; // 866
	public static int ADDR_RT_DATE = 0x0364; // 868
	public static int ADDR_RT_IDD = 0x0366; // 870	ponteiro para a corrente da DD na maré
	public static int ADDR_RT_DD_ELAPSED = 0x0368; // 872	ponteiro para o tempo da DD na maré
	/***** Configuration *****/
	public static int ADDR_CF_GENERAL = 0x2000; // 8192
	/**
	 * The manual, timer, SVT and ramp groups each start with a PARAM register followed by a
	 * two-register LIM float. Both Parse and Write lay their data out in that register order.
	 */
	public static int ADDR_CF_LANGUAGE = 0x2001;
	public static int ADDR_CF_MODE = 0x2002;
	public static int ADDR_CF_VOLTS = 0x2003;
	public static int ADDR_CF_BUZZER = 0x2004; // 8196
	public static int ADDR_CF_TIMEOUT = 0x2005; // 8197
	public static int ADDR_CF_MANUAL_PARAM = 0x2010; // 8208
	public static int ADDR_CF_MANUAL_LIM = 0x2011; // 8209
	public static int ADDR_CF_MANUAL_PI_TIME_A = 0x2014; // 8212
	public static int ADDR_CF_MANUAL_PI_TIME_B = 0x2015; // 8213
	public static int ADDR_CF_MANUAL_DAI_TIME_A = 0x2016; // 8214
	public static int ADDR_CF_MANUAL_DAI_TIME_B = 0x2017; // 8215	
	public static int ADDR_CF_TIMER_PARAM = 0x2020; // 8224
	public static int ADDR_CF_TIMER_LIM = 0x2021; // 8225
	public static int ADDR_CF_TIMER_TIME = 0x2023; // 8227
	public static int ADDR_CF_TIMER_PI_TIME_A = 0x2024; // 8228
	public static int ADDR_CF_TIMER_PI_TIME_B = 0x2025;
	public static int ADDR_CF_TIMER_DAI_TIME_A = 0x2026; // 8230	
	public static int ADDR_CF_TIMER_DAI_TIME_B = 0x2027;
	public static int ADDR_CF_SVT_PARAM = 0x2030; // 8240
	public static int ADDR_CF_SVT_LIM = 0x2031;
	public static int ADDR_CF_SVT_STEP_TIME = 0x2038; // 8248	tempo do passo (s)
	public static int ADDR_CF_SVT_STEP_VOLTS = 0x2039; // 8249	tensão do passo (V)	
	public static int ADDR_CF_RAMP_PARAM = 0x2040; // 8256
	public static int ADDR_CF_RAMP_LIM = 0x2041; // 8257
	public static int ADDR_CF_RAMP_TIME = 0x2043; // 8259
	/***** Remote control and status *****/
	public static int ADDR_REMOTE_CONTROL = 0x0400; // 1024
	// RC reading
	public static final int ID_RC_GENERAL_READ = 13;
	// RC writing
	public static final int ID_RC_START_WRITE = 14;
	public static final int ID_RC_STOP_WRITE = 15;
	public static final int ID_RC_PRINT_WRITE = 16;
	public static final int ID_RC_FILTER_WRITE = 17;
	public static final int ID_RC_CONFIG_CHANGE_WRITE = 18;
	public static final int ID_CF_GENERAL_READ = 19;
	public static final int ID_CF_GENERAL_WRITE = 20;
	public static final int ID_CF_VOLTS_READ = 21;
	public static final int ID_CF_VOLTS_WRITE = 22;
	public static final int ID_CF_TESTS_PARAMS_READ = 23;
	public static final int ID_CF_TESTS_PARAMS_WRITE = 24;
	public static final int ID_CF_BUZZER_READ = 25;
	public static final int ID_CF_BUZZER_WRITE = 26;
	public static final int ID_CF_MODE_READ = 27;
	public static final int ID_CF_MODE_WRITE = 28;
	public static final int ID_CF_PARAMS_MANUAL_READ = 29;
	public static final int ID_CF_PARAMS_MANUAL_WRITE = 30;
	public static final int ID_CF_PARAMS_TIMER_READ = 31;
	public static final int ID_CF_PARAMS_TIMER_WRITE = 32;
	public static final int ID_CF_PARAMS_SVT_READ = 33;
	public static final int ID_CF_PARAMS_SVT_WRITE = 34;
	public static final int ID_CF_PARAMS_RAMP_READ = 35;
	public static final int ID_CF_PARAMS_RAMP_WRITE = 36;
	public static final int ID_CF_TIMEOUT_READ = 37;
	public static final int ID_CF_TIMEOUT_WRITE = 38;
	public static final int ID_CF_DATE_TIME_FORMAT_READ = 39;
	public static final int ID_CF_DATE_TIME_FORMAT_WRITE = 40;
	public static final int ID_RT_TEST_NUMBER_READ = 5;
	public static final int ID_RT_STATUS_READ = 1;
	public static final int ID_RT_STATUS_RUNNING_READ = 2;
	public static final int ID_RT_DD_READ = 11;
	public static final int ID_RT_DAI_READ = 10;
	public static final int ID_RT_PI_READ = 8;
	public static final int ID_RT_SVT_READ = 9;
	public static final int ID_RT_CAPACITANCE_READ = 7;
	public static final int ID_RT_BATTERY_READ = 3;
	public static final int ID_RT_ELAPSED_READ = 4;
	public static final int ID_RT_OHMS_READ = 6;
	public static final int ID_RT_DATE_READ = 12;
	public static final int ID_RT_IDD_READ = 41;
	// Internal memory 
	public static final int MEM_BLOCK_EMPTY = 0xFF; //	Bloco ainda não definido
	public static final int MEM_BLOCK_HEADER = 0xCA; //	Bloco com as informações do ensaio	
	public static final int MEM_BLOCK_DAI = 0xCD;  //	Bloco com o resultado DAI
	public static final int MEM_BLOCK_PI = 0xCC;  //	Bloco com o resultado PI
	public static final int MEM_BLOCK_SVT = 0xCE;  //	Bloco com o resultado SVT
	public static final int MEM_BLOCK_CAPACITANCE = 0xCF;  //	Bloco com a capacitância medida anteriormente
	public static final int MEM_BLOCK_DD = 0xD0;  //	Bloco com o resultado DD
	public static final int MEM_BLOCK_DD_CURRENT = 0xD1;  //	Bloco com a corrente da DD na maré
	
	/**
	 * Inner-class instances tied to this Protocol. Parse.setup reaches back through the outer
	 * parse field for the inherited date and time helpers.
	 */
	public Read read = new Read();
	public Write write = new Write();

	public Parse parse = new Parse();
	public class Parse extends Modbus.Parse {

		/**
		 * The register holds the value divided by 100 (see Write.buzzer), so a raw 0x000F reads
		 * back as 1500.
		 */
		public int buzzer(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response)) * 100;
		}	

		public int timeout(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response));
		}	

		public int currentRange(String response) {
			// Only the first register (four hex characters) is decoded; voltage and adjustFactor
			// do the same, and any further registers in the reply are ignored.
			return MUtils.hexToInt(MUtils.cleanResponse(response).substring(0, 4));
		}
		
		public int voltage(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response).substring(0, 4));
		}

		public int adjustFactor(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response).substring(0, 4));
		}

		public int testNumber(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response));
		}			

		public int mode(String response) {
			return MUtils.hexToInt(MUtils.cleanResponse(response));
		}		

		public boolean[] status(String response) {
			// Decodes only the first register of the reply into flags; the index of each flag
			// follows MUtils.hexToBitArray.
			return MUtils.hexToBitArray(extractString(new StringBuilder(MUtils.cleanResponse(response)), 4));
		}
			  
		public int batteryLevel(String response) {
			// Expects the two-register layout of Read.status. The status register is skipped
			// first, which throws StringIndexOutOfBoundsException if fewer than four characters
			// exist, and 0 is returned when no battery register follows.
			int value = 0;
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			extractString(t, 4);
			if (t.length() >= 4) {
				value = MUtils.hexToInt(extractString(t, 4));
			}
			return value;
		}
	  
		public int statusTestNumber(String response) {
			// Skips status, battery and elapsed (12 characters) to reach the ADDR_RT_TEST_NUMBER
			// register, so it needs at least four registers of the Read.statusRunning reply;
			// shorter replies give -1.
			int value = -1; 
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			if (t.length() >= 16) {
				extractString(t, 12);
				value = MUtils.hexToInt(extractString(t, 4));
			}
			return value;
		}
	  
		public Measure statusMeasurement(String response) {
			// Walks the ten registers of Read.statusRunning, 40 characters in all. Status and
			// battery (8 chars) are skipped, elapsed is at 0x0352, the test number is skipped,
			// then come floats for ohms at 0x0354, volts at 0x0356 and amps at 0x0358. Returns
			// null if elapsed, ohms or volts is missing; only the amps may be absent.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			Measure measure = new Measure();
			if (t.length() >= 8) {
				extractString(t, 8);
				if(t.length() >= 4) {
					measure.setElapsed(MUtils.hexToInt(extractString(t, 4)));
					extractString(t, 4);
					if(t.length() >= 8) {
						measure.setOhms(MUtils.hexToFloat(extractString(t, 8)).floatValue());
						if(t.length() >= 8) {	
							// Volts arrives as a float but the cast truncates it toward zero, e.g.
							// 499.9 becomes 499.
							measure.setVolts((int)MUtils.hexToFloat(extractString(t, 8)).floatValue());
							if(t.length() >= 8) {	
								measure.setAmps(MUtils.hexToFloat(extractString(t, 8)).floatValue());
							} else {	// no current in the response: derive it from volts and ohms
								measure.setAmps(measure.getVolts() / measure.getOhms());
							}
							return measure;
						}
					}
				}
			}
			return null;
		}

		public DielectricDischarge idd(String response) {
			// Pairs with Read.idd, which reads 25 registers (100 hex chars) from ADDR_RT_STATUS.
			// The guarded skips consume 8+4+4+9×8 = 88 characters, i.e. 22 registers, landing on
			// 0x0366 (ADDR_RT_IDD). The amps float there and the 4-character elapsed at 0x0368
			// need the last 12 characters; any shorter reply yields null.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			if(t.length() >= 8) {extractString(t, 8);}		// u32
			if(t.length() >= 4) {extractString(t, 4);}		// u16
			if(t.length() >= 4) {extractString(t, 4);}		// u16
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 8) {extractString(t, 8);}		// float
			if(t.length() >= 12) {
				DielectricDischarge dd = new DielectricDischarge();
				dd.setAmps(MUtils.hexToFloat(extractString(t, 8)).floatValue());		// dd na maré
				dd.setElapsed(MUtils.hexToInt(extractString(t, 4)));	// tempo da dd na maré
				return dd;
			} else {
				return null;
			}
		}	
	
		public Date testDate(String response) {
			// Two registers decoded by MUtils.hexToDate; null when fewer than 8 characters are
			// present.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			if(t.length() >= 8) {	
				return MUtils.hexToDate(extractString(t, 8));
			}
			return null;
		}

		public ParamManual paramsManual(String response) {  
			// Expects the eight registers of Read.paramsManual (32 chars): max volts at 0x2010,
			// the limit float at 0x2011–0x2012, one skipped register at 0x2013, then PI and DAI
			// times at 0x2014–0x2017. There are no length checks, so a short reply throws from
			// extractString.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			ParamManual params = new ParamManual();
			params.setMaxVolts(MUtils.hexToInt(extractString(t, 4))); 
			params.setLim(MUtils.hexToFloat(extractString(t, 8)).floatValue());	
			MUtils.hexToInt(extractString(t, 4));	// não utilizado em manual
			params.getPI().setTimeA(MUtils.hexToInt(extractString(t, 4)));
			params.getPI().setTimeB(MUtils.hexToInt(extractString(t, 4)));
			params.getDAI().setTimeA(MUtils.hexToInt(extractString(t, 4)));
			params.getDAI().setTimeB(MUtils.hexToInt(extractString(t, 4)));   
			return params;
		}

		public ParamTimer paramsTimer(String response) {  
			// Same layout as paramsManual, except that register 0x2023 holds the timer time
			// (ADDR_CF_TIMER_TIME) instead of being skipped.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			ParamTimer params = new ParamTimer();
			params.setMaxVolts(MUtils.hexToInt(extractString(t, 4))); 
			params.setLim(MUtils.hexToFloat(extractString(t, 8)).floatValue());	
			params.setTime(MUtils.hexToInt(extractString(t, 4)));
			params.getPI().setTimeA(MUtils.hexToInt(extractString(t, 4)));
			params.getPI().setTimeB(MUtils.hexToInt(extractString(t, 4)));
			params.getDAI().setTimeA(MUtils.hexToInt(extractString(t, 4)));
			params.getDAI().setTimeB(MUtils.hexToInt(extractString(t, 4)));   
			return params;
		}

		public ParamSVT paramsSVT(String response) {  
			// Ten registers from 0x2030, 40 characters in all: final volts, the limit float, five
			// skipped registers (20 chars, 0x2033–0x2037), then step time at 0x2038 and step volts
			// at 0x2039.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			ParamSVT params = new ParamSVT();
			params.setFinalVolts(MUtils.hexToInt(extractString(t, 4))); 
			params.setLim(MUtils.hexToFloat(extractString(t, 8)).floatValue());	
			extractString(t, 20);	// não utilizado em SVT
			params.setStepTime(MUtils.hexToInt(extractString(t, 4)));
			params.setStepVolts(MUtils.hexToInt(extractString(t, 4)));
			return params;
		}

		public ParamRamp paramsRamp(String response) {  
			// Four registers from 0x2040: final volts, the limit float at 0x2041–0x2042, and time
			// at 0x2043.
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			ParamRamp params = new ParamRamp();
			params.setFinalVolts(MUtils.hexToInt(extractString(t, 4))); 
			params.setLim(MUtils.hexToFloat(extractString(t, 8)).floatValue());	
			params.setTime(MUtils.hexToInt(extractString(t, 4)));
			return params;
		}

		public void setup(Device device, String response) {  
			// Consumes the first four of the six registers Read.setup returns (general flags,
			// language, mode, volts), leaving buzzer and timeout unread. Flag indices 4 and 5 are
			// the same ones Write.setup fills; a null device returns before the reply is touched.
			if (device == null) return;
			StringBuilder t = new StringBuilder(MUtils.cleanResponse(response));
			boolean[] config = MUtils.hexToBitArray(extractString(t, 4));
			device.setDateFormat(parse.dateFormat(config));
			device.setTimeFormat(parse.timeFormat(config));
			device.setDDEnabled(config[4]);
			device.setCapEnabled(config[5]);
			device.setLanguage(MUtils.hexToInt(extractString(t, 4)));
			device.setMode(MUtils.hexToInt(extractString(t, 4)));
			device.setConfVolts(MUtils.hexToInt(extractString(t, 4)));
		}	
		
		public int capacitance(String response) {
			// Reads the whole cleaned reply as one integer, matching the single register of
			// Read.capacitance.
			return MUtils.hexToInt(MUtils.cleanResponse(response));
		}
		
		public double pi(String response) {
			// pi, svt, dai and dd each read the whole reply as one float, matching the
			// two-register (8 hex char) reads of the same names.
			return MUtils.hexToFloat(MUtils.cleanResponse(response)).floatValue();
		}
		
		public double svt(String response) {
			return MUtils.hexToFloat(MUtils.cleanResponse(response)).floatValue();
		}

		public double dai(String response) {
			return MUtils.hexToFloat(MUtils.cleanResponse(response)).floatValue();
		}

		public double dd(String response) {
			return MUtils.hexToFloat(MUtils.cleanResponse(response)).floatValue();
		}

		@Override
		public int memoryGetBlockType(String response) {  
			// Decodes only the first two hex characters, the byte the MEM_BLOCK_ constants
			// describe. Unlike the block parsers, it cleans the reply first.
			return MUtils.hexToInt(MUtils.cleanResponse(response).substring(0, 2));
		}

		public TestData memoryBlockHeader(DeviceInfo deviceInfo, String response) {  
			// The memoryBlock parsers take the block text as given, without cleanResponse. This
			// one starts at the type byte: type (1 byte), test number (2 bytes), date (4 bytes),
			// then mode (1 byte).
			TestData test = new TestData(deviceInfo);
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2); // type
			// The cast to short turns values above 0x7FFF negative, e.g. 0xFFFF becomes -1.
			test.setTestNumber((short) MUtils.hexToInt(extractString(t, 4))); // 0 - 0xFFFF
			test.setDate(MUtils.hexToDate(extractString(t, 8)));
			test.setMode(MUtils.hexToInt(extractString(t, 2)));
			return test;
		}

		public Measure memoryBlockResult(String response) {  
			// This block has no type byte: elapsed (2 bytes), volts (2 bytes) and the ohms float
			// start at the first character, and the amps are derived as volts over ohms.
			Measure result = new Measure();
			StringBuilder t = new StringBuilder(response);
			result.setElapsed(MUtils.hexToInt(extractString(t, 4)));
			result.setVolts(MUtils.hexToInt(extractString(t, 4)));
			result.setOhms(MUtils.hexToFloat(extractString(t, 8)).floatValue());
			result.setAmps(result.getVolts() / result.getOhms());
			return result;
		}
		
		public ResultDAI memoryBlockDAI(String response) {  
			ResultDAI result = new ResultDAI();
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2); // type
			// The two 12-bit times are split: both low bytes come first, then one hex nibble each,
			// with B's before A's. For "3C","78","1","2" after the float, timeA = 0x23C = 572 and
			// timeB = 0x178 = 376; the leading "0" pads each to four characters.
			double dai = MUtils.hexToFloat(extractString(t, 8)).floatValue();
			String timeAlow = extractString(t, 2);
			String timeBlow = extractString(t, 2);
			String timeBhigh = extractString(t, 1);
			String timeAhigh = extractString(t, 1);
			int timeA = MUtils.hexToInt("0" + timeAhigh + timeAlow);
			int timeB = MUtils.hexToInt("0" + timeBhigh + timeBlow);
			result.setResult(dai);
			result.setTimeA(timeA);
			result.setTimeB(timeB);
			return result;
		}
		
		public ResultPI memoryBlockPI(String response) {  
			ResultPI result = new ResultPI();
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2); // type
			double pi = MUtils.hexToFloat(extractString(t, 8)).floatValue();
			// Each PI time is a single low byte, so it ranges 0 to 255, unlike the 12-bit DAI
			// times.
			String timeAlow = extractString(t, 2);
			String timeBlow = extractString(t, 2);
			int timeA = MUtils.hexToInt(timeAlow);
			int timeB = MUtils.hexToInt(timeBlow);
			result.setResult(pi);
			result.setTimeA(timeA);
			result.setTimeB(timeB);
			return result;
		}
		
		public double memoryBlockSVT(String response) {  
			// The SVT, capacitance and DD blocks each hold one value right after the type byte: a
			// float for SVT and DD, a 16-bit integer for capacitance.
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2); // type
			return MUtils.hexToFloat(extractString(t, 8)).floatValue();
		}
		
		public int memoryBlockCapacitance(String response) {  
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2); // type
			return MUtils.hexToInt(extractString(t, 4));
		}
		
		public double memoryBlockDD(String response) {  
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2);
			return MUtils.hexToFloat(extractString(t, 8)).floatValue();
		}
		
		public DielectricDischarge memoryBlockDDCurrent(String response) {		
			// A float current followed by a one-byte elapsed, so elapsed ranges 0 to 255.
			StringBuilder t = new StringBuilder(response);
			extractString(t, 2); // type
			double dd = MUtils.hexToFloat(extractString(t, 8)).floatValue();
			int elapsed = MUtils.hexToInt(extractString(t, 2));
			return new DielectricDischarge(elapsed, dd);
		}
		
		protected String extractString(StringBuilder t, int size) { 
			// Acts as a cursor over the reply: it returns the first size characters and deletes
			// them, so successive calls read consecutive fields. If fewer than size remain,
			// StringBuilder.substring throws StringIndexOutOfBoundsException.
			String retorno = t.substring(0, size);
			t.delete(0, size);
			return retorno;
		}
	}	
	
	/**
	 * Each request passes an id (e.g. 1, as in ID_RT_STATUS_READ), the first register, and how
	 * many 16-bit registers to read. The count fixes how much text the matching parser receives.
	 */
	public class Read extends Modbus.Read {
		public Message status() {
			// Two registers, status and battery, the layout Parse.status and Parse.batteryLevel
			// expect.
			return buildRead(1, ADDR_RT_STATUS, 2);
		}		

		public Message statusRunning() {
			// Ten registers (0x0350–0x0359), covering everything Parse.statusMeasurement and
			// statusTestNumber consume.
			return buildRead(1, ADDR_RT_STATUS, 10);
		}	

		public Message idd() {
			// 25 registers (0x0350–0x0368), so the reply reaches the DD current and its elapsed
			// time at the end; see Parse.idd.
			return buildRead(1, ADDR_RT_STATUS, 25);
		}	

		public Message capacitance() {
			return buildRead(7, ADDR_RT_CAPACITANCE, 1);
		}	

		public Message pi() {
			return buildRead(8, ADDR_RT_PI, 2);
		}	
		
		public Message svt() {
			return buildRead(9, ADDR_RT_SVT, 2);
		}	
		
		public Message dai() {
			return buildRead(10, ADDR_RT_DAI, 2);
		}	

		public Message dd() {
			return buildRead(11, ADDR_RT_DD, 2);
		}	

		public Message batteryLevel() {
			return buildRead(3, ADDR_RT_BATTERY, 1);
		}	

		public Message buzzer() {
			return buildRead(25, ADDR_CF_BUZZER, 1);
		}		
		
		public Message timeout() {
			return buildRead(37, ADDR_CF_TIMEOUT, 1);
		}		

		public Message timeElapsed() {
			return buildRead(4, ADDR_RT_ELAPSED, 1);
		}	
  
		public Message testNumber() {
			return buildRead(5, ADDR_RT_TEST_NUMBER, 1);
		}		
		
		public Message testDate() {
			return buildRead(12, ADDR_RT_DATE, 2);
		}		
		
		public Message resistance() {
			return buildRead(6, ADDR_RT_OHMS, 2);
		}		

		public Message voltage() {
			return buildRead(21, ADDR_CF_VOLTS, 1);
		}		

		public Message remoteControl() {
			return buildRead(13, ADDR_REMOTE_CONTROL, 1);
		}		

		public Message mode() {
			return buildRead(27, ADDR_CF_MODE, 1);
		}		

		public Message dateTimeFormat() {
			return buildRead(39, ADDR_CF_GENERAL, 1);
		}		

		public Message language() {
			return buildRead(-7, ADDR_CF_LANGUAGE, 1);
		}		

		public Message setup() {
			// Six registers from 0x2000, general through timeout; Parse.setup uses the first four.
			return buildRead(19, ADDR_CF_GENERAL, 6);
		}		
		
		public Message params() {
			// 30 registers spanning 0x2010–0x202D, which covers the manual and timer groups but
			// stops before the SVT group at 0x2030.
			return buildRead(23, ADDR_CF_MANUAL_PARAM, 30);
		}		

		public Message paramsManual() {
			// The counts of the four param reads (8, 8, 10 and 4 registers) match what the
			// corresponding parsers consume.
			return buildRead(29, ADDR_CF_MANUAL_PARAM, 8);
		}

		public Message paramsTimer() {
			return buildRead(31, ADDR_CF_TIMER_PARAM, 8);
		}
		
		public Message paramsSVT() {
			return buildRead(33, ADDR_CF_SVT_PARAM, 10);
		}		
		
		public Message paramsRamp() {
			return buildRead(35, ADDR_CF_RAMP_PARAM, 4);
		}		
	}
	
	/**
	 * Single writes send one int value. Multiple writes take a hex string that must contain
	 * exactly four characters for each register in the count.
	 */
	public class Write extends Modbus.Write {
		public Message buzzer(int buzzer) {
			// Integer division truncates: 250 is sent as 2 and reads back through Parse.buzzer as
			// 200.
			buzzer = (int)(buzzer/100);
			return buildWriteSingle(26, ADDR_CF_BUZZER, buzzer);
		}	

		public Message timeout(int timeout) {
			return buildWriteSingle(38, ADDR_CF_TIMEOUT, timeout);
		}
		
		public Message clearConfigChanged() {
			return buildWriteSingle(18, ADDR_RT_STATUS, BIT_CONFIG_CHANGE);
		}		
		
		public Message start() {
			return buildWriteSingle(14, ADDR_REMOTE_CONTROL, BIT_START);
		}

		public Message stop() {
			return buildWriteSingle(15, ADDR_REMOTE_CONTROL, BIT_STOP);
		}
		
		public Message print() {
			return buildWriteSingle(16, ADDR_REMOTE_CONTROL, BIT_PRINT);
		}

		public Message filterOnOff() {
			return buildWriteSingle(17, ADDR_REMOTE_CONTROL, BIT_FILTER);
		}

		public Message buzzerOnOff() {
			return buildWriteSingle(26, ADDR_REMOTE_CONTROL, BIT_BUZZER);
		}

		public Message voltage(int volts) {
			return buildWriteSingle(22, ADDR_CF_VOLTS, volts);	
		}		

		public Message dateTimeFormat(int dateFormat, int timeFormat) {
			boolean[] format = MUtils.getDateTimeFormat(dateFormat, timeFormat);
			// MUtils.getDateTimeFormat turns both formats into flags, which are then packed into
			// the one general register.
			return buildWriteSingle(40, ADDR_CF_GENERAL, MUtils.bitArrayToInt(format, 0, 16));	
		}		
		
		public Message language(int language) {
			return buildWriteSingle(-8, ADDR_CF_LANGUAGE, language);	
		}		

		public Message mode(int mode) {
			return buildWriteSingle(28, ADDR_CF_MODE, mode);	
		}		
		
		public Message setup(Device device) {
			// Writes three registers (general flags, language, mode) as 12 hex characters, and
			// unlike the setup read it leaves volts out. The DD and capacitance flags go into
			// indices 4 and 5, mirroring Parse.setup.
			boolean[] format = MUtils.getDateTimeFormat(device.getDateFormat(), device.getTimeFormat());
			format[4] = device.getDDEnabled(); 
			format[5] = device.getCapEnabled(); 
			String data = "";
			data += MUtils.intToHex(MUtils.bitArrayToInt(format, 0, 16), 4);
			data += MUtils.intToHex(device.getLanguage(), 4);
			data += MUtils.intToHex(device.getMode(), 4);
			return buildWriteMultiples(20, ADDR_CF_GENERAL, 3, data);	
		}		
		
		public Message paramsManual(ParamManual params) {
			// Eight registers as 32 hex characters, in the order Parse.paramsManual reads them;
			// "FFFF" fills the unused register 0x2013.
			String data = "";
			data += MUtils.intToHex(params.getMaxVolts(), 4);
			data += MUtils.floatToHex((float)params.getLim(), 8);
			data += "FFFF";	
			data += MUtils.intToHex(params.getPI().getTimeA(), 4);
			data += MUtils.intToHex(params.getPI().getTimeB(), 4);
			data += MUtils.intToHex(params.getDAI().getTimeA(), 4);
			data += MUtils.intToHex(params.getDAI().getTimeB(), 4);
			return buildWriteMultiples(30, ADDR_CF_MANUAL_PARAM, 8, data);	
		}	

		public Message paramsTimer(ParamTimer params) {
			// Same as paramsManual, with the timer time written into register 0x2023.
			String data = "";
			data += MUtils.intToHex(params.getMaxVolts(), 4);
			data += MUtils.floatToHex((float)params.getLim(), 8);
			data += MUtils.intToHex(params.getTime(), 4);		
			data += MUtils.intToHex(params.getPI().getTimeA(), 4);
			data += MUtils.intToHex(params.getPI().getTimeB(), 4);
			data += MUtils.intToHex(params.getDAI().getTimeA(), 4);
			data += MUtils.intToHex(params.getDAI().getTimeB(), 4);
			return buildWriteMultiples(32, ADDR_CF_TIMER_PARAM, 8, data);	
		}	
			
		public Message paramsSVT(ParamSVT params) {
			// Ten registers as 40 characters; the 20 F characters fill the five registers
			// 0x2033–0x2037 that Parse.paramsSVT skips.
			String data = "";
			data += MUtils.intToHex(params.getFinalVolts(), 4);
			data += MUtils.floatToHex((float)params.getLim(), 8);
			data += "FFFFFFFFFFFFFFFFFFFF";	
			data += MUtils.intToHex(params.getStepTime(), 4);
			data += MUtils.intToHex(params.getStepVolts(), 4);
			return buildWriteMultiples(34, ADDR_CF_SVT_PARAM, 10, data);	
		}
	
		public Message paramsRamp(ParamRamp params) {
			// Four registers as 16 characters: final volts, the limit float and the time, matching
			// Parse.paramsRamp.
			String data = "";
			data += MUtils.intToHex(params.getFinalVolts(), 4);
			data += MUtils.floatToHex((float)params.getLim(), 8);
			data += MUtils.intToHex(params.getTime(), 4);		
			return buildWriteMultiples(36, ADDR_CF_RAMP_PARAM, 4, data);	
		}
	
    }
	
	public Protocol() {
		MAX_MEMORY = 4095;
	}
	
	
}
