/*
 * Recognises MD report lines and turns measurement lines into Measure objects. nonRequestedId
 * first defers to the base parser, then tests test number, date and measurement patterns, then the
 * generic codes. measure walks its input left to right, reading minutes, seconds, kilovolts and
 * then a resistance with a multiplier suffix or an OVRG or Undefined marker. It derives the
 * current from the volts and ohms it has read.
 */
package com.soldarix.legacy.MD;

import com.soldarix.legacy.Legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol extends Legacy {

    public static final int ID_MD = 20;
    public static final int ID_TEST_NUMBER = 21;
    public static final int ID_TEST_DATE = 22;
    public static final int ID_MEASURE = 23;

    public static final int ID_MEASURE_NULL = 24;

    public Parse parse = new Parse();

    public Protocol() {
        super();
    }

    public class Parse extends Legacy.Parse {

        private final String REGEX_TEST_NUMBER = " Test No. *\\d+\\s*";
        private final String REGEX_TEST_DATE = "\\s*\\d{1,2}/\\d{2}/\\d{4} \\d{2}:\\d{2}";
        /**
         * Matches "m:ss", a kilovolt value and either a number ending in K, k, M, G or T, or the
         * words OVRG or Undefined. For example, " 1:30  2.5  120M" matches. A bare resistance
         * without a suffix does not match.
         */
        private final String REGEX_MEASURE = "\\s*\\d{1,2}:\\d{1,2}\\s+(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+((\\d+(\\.\\d+)?|\\d*(\\.\\d+))(K|k|M|G|T)|(OVRG|Undefined))\\s*";
        /**
         * Matches a lone "r", "r*", or "r" followed directly by a reading in the REGEX_MEASURE
         * layout.
         */
        private final String REGEX_DOWNLOAD_OVERRIDE = "r\\*?|r\\s*\\d{1,2}:\\d{1,2}\\s+(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+((\\d+(\\.\\d+)?|\\d*(\\.\\d+))(K|k|M|G|T)|(OVRG|Undefined))\\s*";

        private SimpleDateFormat testDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        public Parse() {
            super();
        }

        @Override
        public int nonRequestedId(String data) {
            int id = super.nonRequestedId(data);
            if(id > 0) {
                return id;
            }

            if(data.matches(REGEX_TEST_NUMBER)) {
                return ID_TEST_NUMBER;
            }
            if(data.matches(REGEX_TEST_DATE)) {
                return ID_TEST_DATE;
            }
            if(data.matches(REGEX_MEASURE)) {
                return ID_MEASURE;
            }
            // generic ids shared with the base protocol
            if(data.matches("t\\*?") || data.startsWith("t")) {
                return 9;
            }
            // A reading prefixed with "r" fails REGEX_MEASURE, which allows only leading
            // whitespace, so it is caught here instead.
            if(data.matches(REGEX_DOWNLOAD_OVERRIDE)) {
                return 8;
            }
            return 0;
        }

        public int testNumber(String str) {
            Matcher m = Pattern.compile("\\d+").matcher(str);
            if(m.find()) {
                return Integer.parseInt(m.group());
            }
            return -1;
        }

        /**
         * Returns null when no date is found or when parsing fails.
         */
        public Date testDate(String str) {
            Matcher m = Pattern.compile(REGEX_TEST_DATE).matcher(str);
            if(m.find()) {
                Date d = null;
                try {
                    d = testDateFormat.parse(m.group());
                }
                catch(ParseException e) {
                }
                return d;
            }
            return null;
        }

        /**
         * Expects a line in the REGEX_MEASURE layout; if a digit group is missing, m.group()
         * throws IllegalStateException. Trace for " 1:30  2.5  120M": minutes 1 and seconds 30
         * give an elapsed time of 90. The search resumes after "30" and finds 2.5, which becomes
         * 2500 V. It then resumes after "2.5" and finds "120M", which becomes 1.2E8 ohms. The
         * current is 2500 / 1.2E8, about 2.08E-5 A.
         */
        public Measure measure(String str) {
            Measure measure = new Measure();
            Matcher m = Pattern.compile("\\d{1,2}").matcher(str);
            m.find();
            int min = Integer.parseInt(m.group());
            m.find();
            int sec = Integer.parseInt(m.group());
            int endIndex = m.end();
            measure.setElapsed(min * 60 + sec);
            m = Pattern.compile("(\\d+(\\.\\d+)?|\\d*(\\.\\d+))").matcher(str);
            // Searching from endIndex keeps the seconds digits from being read as the voltage.
            m.find(endIndex);
            double Volts = Double.parseDouble(m.group()) * 1E03;
            endIndex = m.end();
            measure.setVolts(Volts);
            double Ohms;
            m = Pattern.compile("(\\d+(\\.\\d+)?|\\d*(\\.\\d+))(K|k|M|G|T)").matcher(str);
            if(m.find(endIndex)) {
                String value = m.group();
                String str1 = value.substring(0, value.length() - 1);
                String str2 = value.substring(value.length() - 1, value.length());
                if(str2.equals("K") || str2.equals("k")) {
                    Ohms = Double.parseDouble(str1) * 1E03;
                }
                else if(str2.equals("M")) {
                    Ohms = Double.parseDouble(str1) * 1E06;
                }
                else if(str2.equals("G")) {
                    Ohms = Double.parseDouble(str1) * 1E09;
                }
                else if(str2.equals("T")) {
                    Ohms = Double.parseDouble(str1) * 1E12;
                }
                else {
                    Ohms = Double.parseDouble(str1);
                }
            }
            else {
                // OVRG or Undefined becomes infinite ohms; a line with neither marker gets -1.
                m = Pattern.compile("(Undefined|OVRG)\\s*").matcher(str);
                if(m.find(endIndex)) {
                    Ohms = Double.POSITIVE_INFINITY;
                }
                else {
                    Ohms = -1;
                }
            }

            measure.setOhms(Ohms);

            // Infinite resistance gets 0 amps, which makes isOverrange true.
            if(Ohms < Double.POSITIVE_INFINITY) {
                measure.setAmps(Volts / Ohms);
            }
            else {
                measure.setAmps(0);
            }
            return measure;
        }
    }
}
