/*
 * Classifies and parses text lines that the device sends without being asked. nonRequestedId first
 * defers to the inherited Legacy.Parse check, then tries the test-number, test-date and measure
 * patterns in that order, and returns the matching ID constant or 0. The caller routes each line
 * by that ID to testNumber, testDate or measure, which extract the values. measure assumes the
 * line has already matched REGEX_MEASURE. The parse field holds the Parse instance used for this.
 */
package com.soldarix.legacy.MPKXX3x;

import com.soldarix.legacy.Legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol extends Legacy {

    public static final int ID_MPKXX3x = 30;
    public static final int ID_TEST_NUMBER = 31;
    public static final int ID_TEST_DATE = 32;
    public static final int ID_MEASURE = 33;

    public Parse parse = new Parse();

    public class Parse extends Legacy.Parse {

        /**
         * SimpleDateFormat is not thread-safe, and this one instance is shared by every testDate
         * call on this Parse.
         */
        private SimpleDateFormat testDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        private static final String REGEX_TEST_NUMBER = "\\sTest\\sNo.\\s*\\d+\\s*";
        private static final String REGEX_TEST_DATE = "\\s*\\d{1,2}/\\d{2}/\\d{4} \\d{2}:\\d{2}";
        /**
         * A measure line holds "m:s", then the current as an integer or decimal, then either a
         * resistance with a u or m suffix or the word OVRG or Undefined, e.g. " 1:05  12  2.35m".
         */
        private static final String REGEX_MEASURE = "\\s*\\d{1,2}:\\d{1,2}\\s+(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+"
                + "((\\d+(\\.\\d+)?|\\d*(\\.\\d+))(u|m)|(OVRG|Undefined))\\s*";

        @Override
        public int nonRequestedId(String data) {
            // A positive ID from the base class wins, so its patterns take priority over the ones
            // here.
            int id = super.nonRequestedId(data);
            if (id > 0) {
                return id;
            }
            if (data.matches(REGEX_TEST_NUMBER)) {
                return ID_TEST_NUMBER;
            }
            if (data.matches(REGEX_TEST_DATE)) {
                return ID_TEST_DATE;
            }
            // two fixed lines are excluded from the measure match
            if (data.matches(REGEX_MEASURE)
                    && !data.matches("55:55 535    0.0u\\s*")
                    && !data.matches("55:55 5.535    0K\\s*")) {
                return ID_MEASURE;
            }
            return 0;
        }

        public int testNumber(String data) {
            // Takes the first run of digits, so " Test No. 17" gives 17, and returns -1 when there
            // is none; a run too long for an int makes parseInt throw.
            Matcher m = Pattern.compile("\\d+").matcher(data);
            if (m.find()) {
                return Integer.parseInt(m.group());
            } else {
                return -1;
            }
        }

        public Date testDate(String data) {
            // find is used rather than matches, so text around the date is ignored; a line with no
            // date, or a date the format rejects, gives null.
            Matcher m = Pattern.compile("\\s*\\d{1,2}/\\d{2}/\\d{4} \\d{2}:\\d{2}").matcher(data);
            if (m.find()) {
                try {
                    String dateToParse = m.group();
                    return testDateFormat.parse(dateToParse);
                } catch (ParseException ex) {
                    return null;
                }
            }
            return null;
        }

        public Measure measure(String data) {
            Measure measure = new Measure();

            // The first two runs of one or two digits are the minutes and seconds: " 1:05  12
            // 2.35m" gives 1 and 5, stored as 65 seconds.
            Matcher m = Pattern.compile("\\d{1,2}").matcher(data);
            m.find();
            int minute = Integer.parseInt(m.group());
            m.find();
            int seconds = Integer.parseInt(m.group());
            int iPos = m.end();

            measure.setElapsed((minute * 60) + seconds);

            // The search for the current starts where the seconds ended, so "12" is read as 12 A;
            // a decimal such as "12.6" rounds to 13.
            m = Pattern.compile("(\\d+(\\.\\d+)?|\\d*(\\.\\d+))").matcher(data);
            m.find(iPos);
            int amps = (int) Math.round(Double.parseDouble(m.group()));
            iPos = m.end();
            measure.setAmps(amps);
            // Ohms keeps the matched text with its suffix, e.g. "2.35m", and for OVRG or Undefined
            // it also keeps any trailing spaces; if nothing matches after the current, ohms stays
            // null.
            m = Pattern.compile("(\\d+(\\.\\d+)?|\\d*(\\.\\d+))(u|m)|(OVRG|Undefined)\\s*").matcher(data);
            if (m.find(iPos)) {
                measure.setOhms(m.group());
            }
            return measure;
        }
    }

}
