/*
 * Static helpers for Modbus ASCII frames held as hex strings, plus number, bit, text and date
 * conversions. Frames are compared after removing the ':' prefix and CR LF suffix. setCheckSum
 * appends the LRC to an outgoing frame, checkMessage matches a response against its request using
 * cleanFrame and checkSumSafe, and cleanResponse then strips the frame down to its payload. The
 * checksum is a byte-wise sum of hex pairs modulo 256, which must come to zero over a whole frame.
 */
package com.soldarix.modbus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MUtils {
	/**
	 * Shared formatters for getFormattedDate: codes 0-2 pick the date pattern, 3-4 the time
	 * pattern.
	 */
	private static final SimpleDateFormat YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");
	private static final SimpleDateFormat DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat time12H = new SimpleDateFormat("hh:mm a");
	private static final SimpleDateFormat time24H = new SimpleDateFormat("HH:mm");

	public static String removeSpecialChars(String str) {
		// Spaces become underscores; each other listed character is dropped.
		return str    .replace(" ","_")
				.replace("|","")
				.replace("\\","")
				.replace("/","")
				.replace(":","")
				.replace("*","")
				.replace("?","")
				.replace("\"","")
				.replace("<","")
				.replace(">","")
				.replace(";", "")
				.replace("+", "")
				.replace("¨", "")
				.replace("%", "")
				.replace("$", "")
				.replace("#", "")
				.replace("'", "");
	}

	public static String extractString(StringBuilder builder,int qtd){
		// Consumes from the front: builder "0103ABCD" with qtd 4 returns "0103" and leaves "ABCD".
		// Throws if qtd exceeds the length.
		String result = builder.substring(0,qtd);
		builder.delete(0, qtd);
		return result;
	}

	public static String setCheckSum(String str){
		// Odd-length input returns null, since hex pairs cannot be formed.
		if(str.length() % 2 == 0){
			byte crc = 0;
			for (int i = 0; i < str.length(); i+=2)
				crc += Integer.valueOf(str.substring(i,i+2),16);
			// LRC is the two's complement of the byte sum, e.g. "0103": 0x01+0x03 = 4, (4^0xFF)+1
			// = 0xFC, giving "0103FC".
			return (str+String.format("%02X",(byte)((crc^0xFF) +1))).toUpperCase(Locale.getDefault());
		}
		return null;
	}

	public static String removeFrame(String str) {
		return str.replace(":", "").replace("\r\n", "");
	}

	/**
	 * Validates length by function code, then sums all bytes including the LRC. E.g.
	 * "0103020001F9": byte count 2 so 2*2+8 = 12 characters, and 0x01+0x03+0x02+0x00+0x01+0xF9 =
	 * 0x100, which is 0 as a byte.
	 */
	public static boolean checkSum(final String frame){
		try {
			String str = frame.replace(":", "").replace("\r\n", "");

			// Frame invalido
			if (str.length() < 6) return false;

			String fc = str.substring(2, 4);

			// Verifica tamanho
			if (fc.equals("10") || fc.equals("06")) {
				// FC 10 and 06 replies are address, FC, 4-digit register, 4-digit value or
				// quantity and LRC: 2+2+4+4+2 = 14.
				if (str.length() != 14) return false;
			}
			// Resposta FC03
			else if (fc.equals("03")) {
				int data_size = 2 * MUtils.hexToInt(str.substring(4, 6));
				// FC 03 reply: address, FC and count take 6 characters, the LRC 2, and the data 2
				// per counted byte.
				if (str.length() != data_size + 8) return false;
			}
			else return false;

			// Calcula o CRC
			if (str.length() % 2 == 0) {
				byte crc = 0;
				for (int i = 0; i < str.length(); i += 2) {
					String substring = str.substring(i, i + 2);
					Integer integer = Integer.valueOf(substring, 16);
					crc += integer;
				}

				if (crc == 0)
					return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Applies the same length and sum rules as checkSum, reading the byte count through
	 * getPackSize.
	 */
	public static boolean checkSumSafe(String frame) {
		try {
			String str = frame.replace(":", "").replace("\r\n", "");
			if (str.length() < 6) {
				return false;
			} else {
				String fc = str.substring(2,4);
				int tamanho;
				if (fc.equals("10") || fc.equals("06")) {
					tamanho = 14;
					if (str.length() != tamanho) {
						return false;
					}
				} else if (fc.equals("03")) {
					tamanho = getPackSize(str);
					tamanho = tamanho * 2 + 6 + 2;
					if (str.length() != tamanho) {
						return false;
					}
				} else {
					return false;
				}
			}

			if (str.length() % 2 == 0) {
				byte crc = 0;

				for(int i = 0; i < str.length(); i += 2) {
					crc = (byte)(crc + Integer.valueOf(str.substring(i, i + 2), 16));
				}

				if (crc == 0) {
					return true;
				}
			}
		} catch (Exception ignored) { }

		return false;
	}

	/**
	 * True only when the whole frame sums to zero and its FC is 0x83, 0x86 or 0x90; the comparison
	 * is against uppercase hex.
	 */
	public static boolean isErrorMessage(String message) {
		boolean result = false;
		message = message.replace(":", "").replace("\r\n", "");
		// Frame precisa ter checksum válido
		if (isValidCRC(message)) {
			String fc = message.substring(2,4);
			String fc03 = intToHex(131,2); //0x83 = 131
			String fc04 = intToHex(134,2);//0x86 = 134
			String fc10 = intToHex(144,2);//0x90 = 144
			if (fc.equals(fc03) || fc.equals(fc04) || fc.equals(fc10)) result = true;
		}

		return result;
	}

	public static boolean isValidCRC(String str) {
		str = str.replace(":", "").replace("\r\n", "");
		// Checks only the sum, with no length rule; an odd length throws inside the loop and
		// yields false.
		if (str.length() < 4) return false;

		byte crc = 0;

		try {
			for (int i=0; i < str.length(); i+=2)
				crc += Integer.valueOf(str.substring(i, i+2), 16);

			if (crc == 0) return true;

		} catch (Exception ignored) { }

		return false;
	}

	/**
	 * Byte count of an FC 03 reply, held in characters 4-6 after framing is removed.
	 */
	private static int getPackSize(String frame) { return MUtils.hexToInt(frame.substring(4, 6)); }

	/**
	 * requestFrame is read as-is, so it must already lack the ':' prefix; the response is cleaned
	 * first. Null on either side gives false.
	 */
	public static boolean checkMessage(String requestFrame, String responseFrame) {
		if (requestFrame != null && responseFrame != null) {
			String head = requestFrame.substring(0, 4);
			String headCheck = cleanFrame(responseFrame);
			// An exception reply carries the request FC with the high bit set: 0190 answers 0110.
			String errorHead = head.substring(0, 2) + intToHex(hexToInt(head.substring(2, 4)) | 0x80, 2);
			if (!headCheck.startsWith(head) && !headCheck.startsWith(errorHead)) return false;
			else if (head.equals("0103") && headCheck.startsWith(head)) {
				int quantity = MUtils.hexToInt(requestFrame.substring(8, 12));
				int byteCount = headCheck.length() < 6 ? -1 : MUtils.hexToInt(headCheck.substring(4, 6));
				quantity = quantity * 2;
				if (quantity != byteCount) return false;
			}

			// Of exception replies, only a framed one starting ":0190" passes this step, because
			// checkSumSafe accepts only FC 10, 06 and 03.
			return checkResponseWithFrames(responseFrame) || checkResponseWithoutFrames(responseFrame);
		}

		return false;
	}

	private static boolean checkResponseWithFrames(String str) {
		// A framed ":0190...\r\n" reply is accepted without length or sum checks; other framed
		// replies need the ':' prefix, CR LF and checkSumSafe.
		if (!str.startsWith(":0190") || !str.endsWith("\r\n")) {
			return str.startsWith(":")
					&& str.endsWith("\r\n")
					&& checkSumSafe(str);
		}

		return true;
	}

	private static boolean checkResponseWithoutFrames(String str) {
		return !str.startsWith(":") && checkSumSafe(str);
	}

	public static Float hexToFloat(String value) {
		// Parsed as long so values with the high bit set, such as "BF800000", do not overflow;
		// intValue keeps the IEEE 754 bits, giving -1.0, and "3F800000" gives 1.0.
		return Float.intBitsToFloat(Long.valueOf(Long.parseLong(value, 16)).intValue());
	}

	public static Long hexToLong(String value) {
		return Long.parseLong(value, 16);
	}

	public static Date hexToDate(String value) {
		// Seconds times 1000, minus the local raw offset and, when DST is in effect now (not at
		// the timestamp), the DST saving; the reverse of the shift getCurrentTime applies.
		Long timeStamp = Long.valueOf(value,16);
		if(TimeZone.getDefault().inDaylightTime(new Date()))
			return new Date((timeStamp*1000) - TimeZone.getDefault().getRawOffset() - TimeZone.getDefault().getDSTSavings());
		else
			return new Date((timeStamp*1000) - TimeZone.getDefault().getRawOffset());
	}

	public static boolean[] byteToBit(byte[] bytes) {
		boolean[] bits = new boolean[bytes.length*8];
		int count = 0;
		// Last byte first, least significant bit first: {0x01, 0x80} sets bits[7] from 0x80 and
		// bits[8] from 0x01.
		for (int i=bytes.length-1;i>=0;i--) {
			for (int j=0;j<8;j++) {
				bits[count] = (bytes[i] & (1 << j)) != 0;
				count++;
			}
		}
		return bits;
	}

	public static boolean[] hexToBitArray(String hex) {
		// A trailing odd character is ignored; bit order matches byteToBit, so "0001" sets only
		// bits[0].
		byte values[] = new byte[(hex.length()/2)];
		for (int i=0,j=0;i<values.length;i++,j+=2)
			values[i] = (byte) Integer.valueOf(hex.substring(j, j+2), 16).byteValue();

		boolean[] bits = new boolean[values.length*8];
		int count = 0;
		for (int i=values.length-1;i>=0;i--) {
			for (int j=0;j<8;j++) {
				bits[count] = (values[i] & (1 << j)) != 0;
				count++;
			}
		}
		return bits;
	}

	public static boolean[] intToBitArray(int number) {
		String val = Integer.toBinaryString(number);
		int digits = val.length();
		// Left-pads the binary string to a multiple of 4, then fills bits least significant first:
		// 5 gives "0101" and {true,false,true,false}. Negative numbers produce 32 bits.
		if (digits % 4 != 0) {
			digits = digits/4*4+4;
			int separator = digits - val.length();
			for (int i=0; i < separator; i++)
				val = "0" + val;
		}

		boolean[] bits = new boolean[digits];
		for (int i=digits-1; i >=0; i--) {
			if (i > val.length()-1) {	
				bits[digits-1-i] = false;
			}
			else bits[digits-1-i] = ("" + val.charAt(i)).equals("1");	 
		}
		return bits;
	}

	public static String hexToString(String value){
		StringBuilder builder = new StringBuilder();
		// Replaces every "FF" in the text with "00" before splitting into pairs; codes 0 and 3 are
		// then skipped, and a trailing odd character is ignored.
		value = value.replaceAll("FF","00");
		for (int i = 0; i < value.length()-1; i+=2) {
			int charCode = Integer.parseInt(value.substring(i,i+2), 16); 
			if (charCode != 0 && charCode != 3)
				builder.append((char) charCode);
		}
		return builder.toString();	  
	}

	public static String hexToStringWithoutNonPrintChars(String value){
		StringBuilder builder = new StringBuilder();
		value = value.replaceAll("FF","00");
		for (int i = 0; i < value.length()-1; i+=2) {
			int charCode = Integer.parseInt(value.substring(i,i+2), 16); 
			// Keeps only codes 32-126 and 128-254.
			if (charCode > 31 && charCode != 127 && charCode != 255) builder.append((char) charCode);
		}
		return builder.toString();	  
	}
	  
	public static String stringToHex(String value) {
		StringBuilder builder = new StringBuilder();
		for (int i=0; i < value.length(); i+=1)
			builder.append(Integer.toHexString(value.substring(i,i+1).charAt(0)));
		return builder.toString();
	}

	public static String cleanFrame(String s) {
		return s.replace(":", "").replace("\r\n", "");
	}

	public static String cleanResponse(String str) {
		String result = "";
		str = str.replace(":", "").replace("\r\n", "");
		// A frame failing checkSumSafe comes back stripped but otherwise unchanged.
		if (!checkSumSafe(str)) {
			return str;
		} else {
			try {
				// Drops address and LRC; FC 03 then skips FC and byte count, others skip FC and
				// register. E.g. "0103020001F9" becomes "03020001", then "0001".
				str = str.substring(2, str.length() - 2);
				int fc = hexToInt(str.substring(0, 2));
				if (fc == 3) {
					result = str.substring(4);
				} else {
					result = str.substring(6);
				}
			} catch (Exception ignored) { }

			return result;
		}
	}

	public static int bitArrayToInt(boolean[] arrBool, int offset, int size) throws NullPointerException,IndexOutOfBoundsException {
		String num = "";
		StringBuilder sb = new StringBuilder();
		if (arrBool == null) throw new NullPointerException("bit array can't be null!");
		// Reverses the array so the string reads most significant first. E.g.
		// {true,false,true,false}, offset 0, size 3: string "0101", startPoint 4-3-0 = 1, "101" =
		// 5. offset+size beyond the length throws.
		boolean[] arr = new boolean[arrBool.length];
		for (int i=0; i < arrBool.length; i++)
			arr[arr.length-1-i] = arrBool[i];

		for(int i=0;i<arr.length;i++)
			sb.append(arr[i] ? "1":"0");

		int startPoint =  arr.length-size - offset;

		num += sb.substring(startPoint, startPoint + size);

		return Integer.parseInt(num, 2);
	}

	public static int bitArrayToInt(String arr, int offset, int size) {
		// Here size acts as the end index, so characters offset through size-1 are read.
		return Integer.parseInt(arr.substring(offset, size), 2);
	}
	
	public static int hexToInt(String value) {
	    return Integer.valueOf(value,16);
	}

	/**
	 * Epoch seconds shifted into local wall-clock time: at UTC-3 without DST, the raw offset of
	 * -10800000 ms removes 10800 seconds.
	 */
	public static long getCurrentTime() {
		if(TimeZone.getDefault().inDaylightTime(new Date()))
			return (new Date().getTime() + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings())/1000;
		else
			return (new Date().getTime() + TimeZone.getDefault().getRawOffset())/1000;
	}

	/**
	 * Same local shift as getCurrentTime, kept in milliseconds as a Date.
	 */
	public static Date getCurrentDate() {
		Date date;
		if(TimeZone.getDefault().inDaylightTime(new Date()))
			date = new Date(new Date().getTime() + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings());
		else
			date = new Date(new Date().getTime() + TimeZone.getDefault().getRawOffset());

		return date;
	}

	public static String intToHex(int value, int size){
		StringBuilder builder = new StringBuilder();
		builder.append(Integer.toHexString(value));
		// Pads on the left and never truncates: intToHex(131, 2) is "83" and intToHex(5, 4) is
		// "0005".
		for (;builder.length() < size;)
			builder.insert(0, '0');
		return builder.toString().toUpperCase(Locale.getDefault());
	}
	
	public static String floatToHex(float value, int size){
		StringBuilder builder = new StringBuilder();
		// IEEE 754 single-precision bits, so 1.0f gives "3F800000".
		builder.append(Integer.toHexString(Float.floatToIntBits(value)));
		for (;builder.length() < size;)
			builder.insert(0, '0');
		return builder.toString().toUpperCase(Locale.getDefault());
	}

	public static String doubleToHex(double value, int size){
		StringBuilder hex = new StringBuilder();
		// Narrows to float first, so the result has 8 digits rather than 16.
		hex.append(Integer.toHexString(Float.floatToIntBits((float)value)));
		for (;hex.length() < size;)
			hex.insert(0, '0');
		return hex.toString().toUpperCase(Locale.getDefault());
	}

	public static String longToHex(long value, int size){
		StringBuilder builder = new StringBuilder();
		builder.append(Long.toHexString(value));
		for (;builder.length() < size;)
			builder.insert(0, '0');
		return builder.toString().toUpperCase(Locale.getDefault());
	}

	static int toDigit(boolean b) { return (b ? 1 : 0); }

	public static String getFormattedDate(Date date, int dateFormat, int timeFormat) {
		String result = "";
		// Date codes other than 0-2 leave the date empty; a time code of 3 or 4 is then appended
		// after a leading space.
		switch(dateFormat) {
			case 0:
				result = YYYY_MM_DD.format(date);
				break;
			case 1:
				result = MM_DD_YYYY.format(date);
				break;
			case 2:
				result = DD_MM_YYYY.format(date);
				break;
		}

		switch (timeFormat) {
			case 3:
				result += " " + time12H.format(date);
				break;
			case 4:
				result += " " + time24H.format(date);
				break;
		}

		return result;
	}

	public static String checkNull(String str) {
		return str != null ? str : "";
	}

	public static boolean[] getDateTimeFormat(int dateFormat, int timeFormat) {
		// Only indices 1-3 are set, using the same codes as getFormattedDate: 0 sets [2], 1 sets
		// [1], 2 clears both; time code 3 sets [3]. Other codes leave every flag false.
		boolean[] result = new boolean[16];
		switch (dateFormat) {
			case 0:
				result[1] = false;
				result[2] = true;
				break;
			case 1:
				result[1] = true;
				result[2] = false;
				break;
			case 2:
				result[1] = false;
				result[2] = false;
		}

		switch (timeFormat) {
			case 3:
				result[3] = true;
				break;
			case 4:
				result[3] = false;
		}

		return result;
	}
}
