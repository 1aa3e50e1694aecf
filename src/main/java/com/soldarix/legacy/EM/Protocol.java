/*
 * Adds report-line recognition and value extraction to the shared legacy protocol. nonRequestedId
 * classifies a whole received line into one of the ID_ codes, and the caller then passes that line
 * to the matching extractor (testNumber, testDate, config, frequency, distance, resistance or
 * resistivity). Each extractor searches with find, so it takes the first match anywhere in the
 * line. When nothing matches, the extractors return -1, null or "" instead of throwing.
 */
package com.soldarix.legacy.EM;

import com.soldarix.legacy.Legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol extends Legacy {

    public static final int ID_EM = 50;
    public static final int ID_TEST_NUMBER = 51;
    public static final int ID_TEST_DATE = 52;
    public static final int ID_CONFIG = 53;
    public static final int ID_FREQ = 54;
    public static final int ID_DISTANCE = 55;
    public static final int ID_RESISTANCE = 56;
    public static final int ID_RESISTIVITY = 57;

    /**
     * Each Protocol owns its own Parse; being an inner class, it is bound to that instance.
     */
    public Parse parse = new Parse();

    public Protocol(){
        super();
    }

    public class Parse extends Legacy.Parse {

        /**
         * Each full-line REGEX_ pattern is used with String.matches, so it must cover the entire
         * line including trailing spaces. The matching _VALUE pattern is only searched for inside
         * the line.
         */
        private final String REGEX_TEST_NUMBER = " Test No. *\\d+\\s*";
        private final String REGEX_TEST_DATE = "Date:\\s+\\d{1,2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}";
        private final String REGEX_DATE_VALUE = "\\d{1,2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}";
        private final String REGEX_CONFIG = "Configuration:\\s+\\d-Pole\\s*";
        private final String REGEX_CONF_VALUE = "\\d-Pole";
        private final String REGEX_FREQ = "Test frequency=\\s+\\d{3,4}\\s*Hz\\s*";
        private final String REGEX_FREQ_VALUE = "\\d{3,4}\\s*Hz";
        private final String REGEX_DISTANCE = "a=\\s+\\d{1,2}\\s*m\\s*";
        private final String REGEX_DIST_VALUE = "\\d{1,2}\\s*m";
        /**
         * Accepts an optional ">" prefix, a number with or without a leading integer part, a
         * space, an optional K, k or M prefix and "Ohm" or "ohm". For example, "Resistance: > 1.5
         * kOhm" matches, and resistance() returns "> 1.5 kOhm".
         */
        private final String REGEX_RESISTANCE = "Resistance:\\s+(>\\s*|)(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm\\s*";
        private final String REGEX_RES_VALUE = "(>\\s*|)(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm";
        /**
         * Same as the resistance form but followed by "hm", any single character and "m", so
         * "Ohm.m" matches.
         */
        private final String REGEX_RESISTIVITY = "Resistivity:\\s+(>\\s*|)(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm.m\\s*";
        private final String REGEX_RESIS_VALUE = "(>\\s*|)(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+(K|k|M|)(O|o)hm.m";

        /**
         * Day-first, 24-hour layout matching REGEX_DATE_VALUE.
         */
        private SimpleDateFormat testDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        public Parse(){
            super();
        }

        /**
         * A positive id from the base parser wins. Otherwise the patterns are tried in a fixed
         * order and the first whole-line match decides. A return of 0 means the line is not
         * recognised.
         */
        @Override
        public int nonRequestedId(String data) {
            int id = super.nonRequestedId(data);
            if(id > 0){
                return id;
            }

            if(data.matches(REGEX_TEST_NUMBER)){
                return ID_TEST_NUMBER;
            }
            if(data.matches(REGEX_TEST_DATE)){
                return ID_TEST_DATE;
            }
            if(data.matches(REGEX_CONFIG)){
                return ID_CONFIG;
            }
            if(data.matches(REGEX_FREQ)){
                return ID_FREQ;
            }
            if(data.matches(REGEX_DISTANCE)){
                return ID_DISTANCE;
            }
            if(data.matches(REGEX_RESISTANCE)){
                return ID_RESISTANCE;
            }
            if(data.matches(REGEX_RESISTIVITY)){
                return ID_RESISTIVITY;
            }
            return 0;
        }

        @Override
        public boolean memoryErase(String data) {
            System.err.println(data.contains("e" + MEMORY_ERASE_ERROR));
            // A reply containing "e*" is never reported as an erase error, even if it also
            // contains "e" followed by MEMORY_ERASE_ERROR.
            if(!data.contains("e*") && data.contains("e" + MEMORY_ERASE_ERROR)){
                return true;
            }
            return false;
        }

        /**
         * Returns the first run of digits, so " Test No. 12" gives 12. A digit run too long for an
         * int makes Integer.parseInt throw.
         */
        public int testNumber(String data) {
            Matcher m = Pattern.compile("\\d+").matcher(data);
            if(m.find()){
                return Integer.parseInt(m.group());
            }
            return -1;
        }

        /**
         * Returns null both when no date is found and when SimpleDateFormat cannot parse it.
         */
        public Date testDate(String data) {
            Matcher m = Pattern.compile(REGEX_DATE_VALUE).matcher(data);
            if(m.find()) {
                String str = m.group();
                Date d = null;
                try{
                    d = testDateFormat.parse(str);
                }
                catch (ParseException e){}
                return d;
            }
            return null;
        }

        /**
         * Returns only the leading digits, so "Configuration:  4-Pole" gives "4", which
         * setTestConfig then tests with startsWith.
         */
        public String config(String data) {
            Matcher m = Pattern.compile("\\d+").matcher(data);
            if(m.find()){
                return m.group();
            }
            return "";
        }

        /**
         * Spacing is kept as received, so both "270 Hz" and "1470Hz" can be returned.
         */
        public String frequency(String data) {
            Matcher m = Pattern.compile(REGEX_FREQ_VALUE).matcher(data);
            if(m.find()){
                return m.group();
            }
            return "";
        }

        /**
         * Whitespace is collapsed, so "a=  5   m" yields "5 m".
         */
        public String distance(String data) {
            Matcher m = Pattern.compile(REGEX_DIST_VALUE).matcher(data);
            if(m.find()) {
                String m1 = m.group().replaceAll("\\s+", " ");
                return m1;
            }
            return "";
        }

        public String resistance(String data) {
            Matcher m = Pattern.compile(REGEX_RES_VALUE).matcher(data);
            if(m.find()){
                String m1 = m.group().replaceAll("\\s+", " ");
                return m1;
            }
            return "";
        }

        public String resistivity(String data) {
            Matcher m = Pattern.compile(REGEX_RESIS_VALUE).matcher(data);
            if(m.find()){
                String m1 = m.group().replaceAll("\\s+", " ");
                return m1;
            }
            return "";
        }
    }
}
