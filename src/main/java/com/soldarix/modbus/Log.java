/*
 * Prints Modbus ASCII frames as aligned columns on standard output and error lines with a clock
 * time on standard error. The static e(String, String) logs one request ("Tx") or response ("Rx")
 * per call, filtered by LEVEL: at LEVEL_NO_PING a frame matching PING_ADDRESS is dropped and
 * ignoreNext drops the following frame, taken as its reply. Instances log through logTx then
 * logRx, and showHeader makes a heading appear once per request/response pair. Both formatStringRx
 * and formatStringTx take their first column from formatElapsed, which shares the static dateOld
 * across all instances.
 */
package com.soldarix.modbus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	public static final short LEVEL_NONE = 0;
	public static final short LEVEL_NO_PING = 1;
	public static final short LEVEL_ALL = 2;

	/**
	 * Nine columns shared by the logTx heading and the rows from formatStringRx and
	 * formatStringTx: elapsed ms, signed id, address, FC, start register, register count, byte
	 * count, data words, checksum.
	 */
	private static final String header = "%6s  %3s  %2s  %2s  %4s  %-4s  %2s  %-75s  %-3s";
	/**
	 * Seven-column layout used only by e(String, String), which shows a clock time in place of
	 * elapsed ms and id.
	 */
	private static final String header2 = "%12s  %2s  %4s  %-4s  %2s  %-75s  %-3s";

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Time of the last row built by formatElapsed; static, so every Log instance measures against
	 * one shared timeline.
	 */
	private static Date dateOld = new Date();
	/**
	 * Signed two-digit id, e.g. 5 becomes "+05" and -3 becomes "-03".
	 */
	private static final DecimalFormat typeFormat = new DecimalFormat("+00;-00");

	/**
	 * Compared with the start of each stripped frame when LEVEL is LEVEL_NO_PING; set through
	 * setPingAddress.
	 */
	private static String PING_ADDRESS = "PING_ADDRESS";
	public static short LEVEL = LEVEL_ALL;

	public static int STATUS_ID = -1;

	/**
	 * Set when a ping frame is dropped so that the next call to e(String, String) is dropped as
	 * well; shared by all callers.
	 */
	private static boolean ignoreNext = false;
	/**
	 * Per instance: true after a response so the next logTx prints the heading again.
	 */
	private boolean showHeader = true;		//Controle

	public static void setPingAddress(Message pingID) {
		// Removes spaces, colons, CR and LF and keeps the first 12 hex digits (address, FC, start
		// register and quantity of a read request), leaving the checksum out. Throws if fewer than
		// 12 digits remain.
		PING_ADDRESS = pingID.getMessage().replaceAll(" ", "").replace(":", "").replace("\r", "").replace("\n", "").substring(0,12);
	}

	public static void e(String type, String str) {
		String reg = "", data1 = "", data2 = "", data = "", data3 = "";
		String txHeader = "--------------------------------------------------------------------------------------------------------------------";
		// Normalised before the level checks so the ping prefix is compared in the same form as
		// PING_ADDRESS.
		str = str.replaceAll(" ", "").replace(":", "").replace("\r", "").replace("\n", "");

		if (LEVEL == LEVEL_NONE)
			return;
		else if (LEVEL == LEVEL_NO_PING) {
			if (str.startsWith(PING_ADDRESS)) {
				ignoreNext = true;
				return;
			}
		}
		// Ignora a resposta ao ping
		if (ignoreNext) {
			// Checked at every level but LEVEL_NONE, so a flag left by a ping still swallows one
			// frame after LEVEL changes to LEVEL_ALL.
			ignoreNext = false;
			return;
		}
		// A frame too short for its branch's substrings throws; only the exception message is
		// printed, after "Log: ".
		try {
			String address = str.substring(0,2);
			String fc = str.substring(2,4);
			// The last two hex digits are the checksum byte whatever the function code.
			String crc = str.substring(str.length() - 2);

			switch (type) {
				// Each request gets a separator and its own heading. Arguments fill header2 in
				// order, so the register lands under ADDR, the quantity under REG and the byte
				// count under BY.
				case "Tx":
					System.out.println(txHeader);
					System.out.println(String.format(header2,"TIME","FC","ADDR","REG","BY","DATA","CRC"));
					// Read request, e.g. "010300100002EA": reg "0010", quantity "0002", checksum
					// "EA"; DATA stays empty.
					if (str.startsWith("0103")) {
						reg = str.substring(4, 8);
						data1 = str.substring(8, 12);
					}
					else if(str.startsWith("0110"))
					{
						reg = str.substring(4, 8);
						data1 = str.substring(8, 12);
						data2 = str.substring(12, 14);
						// After the byte count, each 4-digit register value up to the checksum is
						// appended with a trailing space.
						for (int i=14; i < str.length()  - 2; i+=4)
							data += str.substring(i, i+4) + " ";
					}
					else {
						// Any other function code is shown as a single-register write: register,
						// then one 4-digit value.
						reg = str.substring(4, 8);
						data = str.substring(8, 12);
					}
					
					System.out.println(String.format(header2, dateFormat.format(new Date()), fc, reg, data1, data2, data, crc));
					break;
				// Responses print under their request's heading; a type other than "Tx" or "Rx"
				// prints nothing.
				case "Rx":					
					if (str.startsWith("0103")) {
						// Read response, e.g. "01030400010002F5": byte count "04", then i=6 gives
						// "0001 ", i=10 gives "0002 ", and the loop stops at 14, before the
						// checksum.
						data2 = str.substring(4, 6);
						for (int i=6; i < str.length()  - 2; i+=4)
							data += str.substring(i, i+4) + " ";
					}
					else if(str.startsWith("0110"))
					{
						// A multiple-write response echoes start register and quantity; the
						// quantity goes under REG.
						reg = str.substring(4, 8);
						data3 = str.substring(8, 12);
					}
					else {
						reg = str.substring(4, 8);
						data = str.substring(8, 12);
					}			
					
					System.out.println(String.format(header2, dateFormat.format(new Date()), fc,reg,data3,data2,data,crc));
			}
		} catch (Exception e) {
			System.out.println("Log: " + e.getMessage());
		}
	}

	/**
	 * Error line on stderr tagged with the runtime class name of o. A call with two String
	 * arguments resolves to the frame logger above, not to either of these overloads.
	 */
	public static void e(Object o, Object error) {
		String tag = o.getClass().getSimpleName();
		System.err.println(dateFormat.format(new Date()) + " | " + tag + " | " + error.toString());
	}

	public static void e(String tag, Object error) {
		System.err.println(dateFormat.format(new Date()) + " | " + tag + " | " + error.toString());
	}

	public void logRx(int id, String str) {
		try {
			System.out.println(formatStringRx(id,str));
			// Ends a request/response pair so the next logTx shows the heading.
			showHeader = true;
		} catch (Exception e) {
		}
	}

	public void logTx(int id, String str) {
		try {
			// Consecutive requests with no response between them share one heading.
			if (showHeader) {
				System.out.println("________________________________________________________________________________________________________");
				System.out.println(String.format(header,"MS","COD","IP","FC","ADDR","REG","BY","DATA","CRC"));
			}
			System.out.println(formatStringTx(id, str));
			showHeader = false;
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Milliseconds since the previous row from any instance, e.g. last row at 10:00:00.000 and now
	 * 10:00:00.250 gives "250"; the first row counts from class loading.
	 */
	private static String formatElapsed() {
		Date dateNow = new Date();
		String elapsed = "" + (dateNow.getTime() - dateOld.getTime());
		dateOld = dateNow;
		return elapsed;
	}

	/**
	 * Builds a response row; only spaces and CR LF pairs are removed, and on any failure the
	 * stripped text is returned unformatted.
	 */
	private static String formatStringRx(int type, String str) {
		String ip, fc, reg = "    ", regs, data, data2, crc;
		try {
			// Remove espaços
			str = str.replaceAll(" ", "");

			// Remove CR e LF
			str = str.replaceAll("\r\n", "");

			if (str.startsWith("0103")) {
				ip = str.substring(0, 2);
				fc = str.substring(2, 4);
				data2 = str.substring(4, 6);

				data = "";
				for (int i = 6; i < str.length() - 2; i += 4)
					data += str.substring(i, i+4) + " ";

				crc = str.substring(str.length() - 2);
				regs = "    ";

			} 
			else if(str.startsWith("0110"))
			{
				ip   = str.substring(0, 2);
				fc   = str.substring(2, 4);
				reg  = str.substring(4, 8);
				regs = str.substring(8, 12);
				crc  = str.substring(str.length() - 2);
				data = "";
				data2 = "  ";	
			}
			else {
				ip   = str.substring(0, 2);
				fc   = str.substring(2, 4);
				reg  = str.substring(4, 8);
				data = str.substring(8, 12);
				crc  = str.substring(str.length() - 2);
				data2 = "  ";
				regs = "    ";
			}

			// formatação
			header.replace("ip", ip).replace("fc", fc).replace("addr", reg).replace("regs", regs)
					.replace("byt", "" + data2).replace("data", data).replace("crc", crc);
			// Fills the nine header columns; reg keeps four spaces for a read response, which
			// carries no register.
			return String.format("%6s  %3s  %2s  %2s  %4s  %-4s  %2s  %-75s  %-3s", formatElapsed(), typeFormat.format(type), ip,  fc, reg,  regs, data2, data, crc);
		} catch (Exception ignored) {
			return str;
		}
	}

	/**
	 * Builds a request row in the same columns: a read puts start register and quantity under ADDR
	 * and REG, a multiple write adds byte count and values, others show one register and value.
	 */
	private String formatStringTx(int id, String str){
		String ip,fc,reg,regs, data = "", data2 = "",crc;
		try {

			// Remove espaços
			str = str.replaceAll(" ", "");
			StringBuilder builder = new StringBuilder(str);

			if (str.startsWith("0110"))
			{
				ip   = str.substring(0, 2);
				fc   = str.substring(2, 4);
				reg  = str.substring(4, 8);
				regs = str.substring(8, 12);
				data2= str.substring(12, 14);
				
				data = "";
				for (int i=14; i < str.length() - 2; i+=4)
					data += str.substring(i, i+4) + " ";

				crc  = str.substring(str.length() - 2);
			}
			else if (str.startsWith("0103")) {
				ip = str.substring(0, 2);
				fc = str.substring(2, 4);
				reg = str.substring(4, 8);
				regs = str.substring(8, 12);
				crc = str.substring(str.length() - 2);
				data = "";
				data2 = "  ";
			}
			else	
			{
				ip   = str.substring(0, 2);
				fc   = str.substring(2, 4);
				reg  = str.substring(4, 8);
				data = str.substring(8, 12);
				crc  = str.substring(str.length() - 2);
				regs = "    ";
				data2 = "  ";
			}

			// formatação
			header.replace("ip", ip).replace("fc", fc).replace("addr", reg).replace("regs", regs)
					.replace("byt", "" + data2).replace("data", data).replace("crc", crc);
			return String.format("%6s  %3s  %2s  %2s  %4s  %-4s  %2s  %-75s  %-3s", formatElapsed(), typeFormat.format(id), ip,  fc, reg,  regs, data2, data, crc);
		
		} catch (Exception ignored) {
			return str;
		}
	}
}
