/*
 * Recognises text lines from a test instrument and extracts typed values from them. nonRequestedId
 * first asks the Legacy parser, then matches the whole line against one regex per kind and returns
 * the matching ID constant, or 0 if none fits. The extractor methods each search a line for its
 * first value substring and return it with the whitespace normalised, or a fallback of -1, null or
 * an empty string.
 */
package com.soldarix.legacy.TM;

import com.soldarix.legacy.Legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol extends Legacy {

    /**
     * Parse is an inner class, so each instance belongs to this Protocol object.
     */
    public Protocol.Parse parse = new Protocol.Parse();

	/**
	 * Codes returned by nonRequestedId. 0 is never one of them, so 0 can mean "not recognised".
	 */
	public static final int ID_TM = 60;
    public static final int ID_TEST_NUMBER = 61;
    public static final int ID_TEST_DATE = 62;
    public static final int ID_CAPACITANCE = 63;
    public static final int ID_INDUCTANCE = 64;
    public static final int ID_RESISTANCE = 65;
    public static final int ID_RESISTANCE_COMP = 66;

    public class Parse extends Legacy.Parse {

        /**
         * SimpleDateFormat is not thread-safe, and this one is shared by every testDate call on
         * the same Parse.
         */
        private SimpleDateFormat testDateFormat =
                new SimpleDateFormat("dd/MM/yyyy HH:mm");

        /**
         * matches() must cover the whole line, so a leading space before "Test" is required. The
         * unescaped "." after "No" matches any character.
         */
        private static final String REGEX_TEST_NUMBER = "\\s+Test\\s+No.\\s+\\d+\\s*";
        private static final String REGEX_TEST_DATE   = "\\s*\\d{1,2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}";

        private static final String REGEX_DATE_VALUE = "\\d{1,2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}";

        /**
         * Example: "R=  > 12.5 kOhm " matches. So does "R= Undefined", and the value needs a space
         * before its unit.
         */
        private static final String REGEX_RES  = "R=\\s+(>\\s*|)((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm|Undefined)\\s*";
        private static final String REGEX_RES_COMP   = "Rc=\\s+(>\\s*|)((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm|Undefined)\\s*";

        /**
         * The same value without the label, for find() in the extractors.
         */
        private static final String REGEX_RES_VALUE   = "(>\\s*|)((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm|Undefined)"; // Space inside quantity.

        private static final String REGEX_CAP = "C=\\s+((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(m|u|n|)F|Undefined)\\s*"; // Space inside quantity.
        private static final String REGEX_CAP_VALUE = "((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(m|u|n|)F|Undefined)";

        /**
         * Unlike the capacitance pattern, the space and the unit are both optional, so "L= 3.3mH"
         * and "L= 3.3" both match.
         */
        private static final String REGEX_INDUC = "L=\\s+((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s*(mH|uH|nH|)|Undefined)\\s*"; // Not space inside quantity.
        private static final String REGEX_INDU_VALUE = "((\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s*(mH|uH|nH|)|Undefined)";

        @Override
        public int nonRequestedId(String dataToParse) {

            int id = super.nonRequestedId(dataToParse);
            // If the base parser recognises the line, its id wins and none of the patterns below
            // are tried.
            if (id > 0){
                return id;
            }

            // The patterns are tried in this order and the first full match decides the id.
            if (dataToParse.matches(REGEX_TEST_NUMBER)){
                return ID_TEST_NUMBER;
            } else if (dataToParse.matches(REGEX_TEST_DATE)){
                return ID_TEST_DATE;
            } else if (dataToParse.matches(REGEX_RES)){
                return ID_RESISTANCE;
            } else if (dataToParse.matches(REGEX_RES_COMP)){
                return ID_RESISTANCE_COMP;
            } else if(dataToParse.matches(REGEX_CAP)){
                return ID_CAPACITANCE;
            } else if(dataToParse.matches(REGEX_INDUC)){
                return ID_INDUCTANCE;
            }
            return 0;
        }

        public int testNumber(String dataToParse){
            // Takes the first run of digits, e.g. " Test No. 42" gives 42, or -1 if there are
            // none. A run too large for an int makes parseInt throw NumberFormatException.
            Matcher m = Pattern.compile("\\d+").matcher(dataToParse);
            if (m.find()) {
                return Integer.parseInt(m.group());
            }
            return -1;
        }

        public Date testDate(String dataToParse){
            Matcher m = Pattern.compile(REGEX_DATE_VALUE).matcher(dataToParse);
            if (m.find()) {
                try{
                    // A ParseException is swallowed and null is returned. The format is lenient by
                    // default, so "32/01/2024 10:00" rolls over to 1 February.
                    return testDateFormat.parse(m.group());
                } catch (ParseException pe){}
            }
            return null;
        }

        /**
         * Parse data to get the resistance's value.
         *
         * @return the quantity and unit of the resistance in a string
         */
        public String resistance(String dataToParse) {
            // Keeps the optional ">" prefix: "R=  > 12.5   kOhm" gives "> 12.5 kOhm".
            Matcher m = Pattern.compile(REGEX_RES_VALUE).matcher(dataToParse);
            if (m.find()) {
                return m.group().replaceAll("\\s+"," ").trim();
            }
            return "";
        }

        public String resistanceComp(String dataToParse) {
            // Uses the same value pattern as resistance. The "Rc=" label has no digits, so the
            // first match is the value.
            Matcher m = Pattern.compile(REGEX_RES_VALUE).matcher(dataToParse);
            if (m.find()) {
                return m.group().replaceAll("\\s+"," ").trim();
            }
            return "";
        }

        /**
         * Parse data to get the capacitance's value.
         *
         * @return the quantity and unit of the capacitance in a string
         */
        public String capacitance(String dataToParse) {
            // A space before the unit is required, e.g. "C=  0.47 uF" gives "0.47 uF".
            Matcher m = Pattern.compile(REGEX_CAP_VALUE).matcher(dataToParse);
            if (m.find()) {
                return m.group().replaceAll("\\s+"," ").trim();
            }
            return "";
        }

        /**
         * Parse data to get the inductance's value.
         *
         * @return the quantity and unit of the inductance in a string
         */
        public String inductance(String dataToParse) {
            // Since the unit is optional, a line like "L= 3.3  " still gives "3.3" once it is
            // trimmed.
            Matcher m = Pattern.compile(REGEX_INDU_VALUE).matcher(dataToParse);
            if (m.find()) {
                return m.group().replaceAll("\\s+"," ").trim();
            }
            return "";
        }
    }
}
