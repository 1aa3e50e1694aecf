/*
 * Recognises and parses text lines that the device sends without being asked, in this package's
 * format. nonRequestedId tries the inherited Legacy.Parse check first, then the test-number,
 * test-date, measure and test-name patterns in that order. It returns the first matching ID, or 0
 * when nothing matches. The caller passes each line to the matching parser: groupName, testNumber,
 * testDate or measure. Unlike the other format, elapsed time stays text, and test names arrive on
 * lines that start with the STX control character.
 */
package com.soldarix.legacy.MPKXX5x;

import com.soldarix.legacy.Legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocol extends Legacy {

    public static final int ID_MPKXX5x = 40;
    public static final int ID_TEST_NAME = 41;
    public static final int ID_TEST_NUMBER = 42;
    public static final int ID_TEST_DATE = 43;
    public static final int ID_MEASURE = 44;

    public Parse parse = new Parse();

    public class Parse extends Legacy.Parse {

        /**
         * A line made of this character, then 'n', then a name carries a test name.
         */
        private static final char STX = (char) 2;   // u0002
        /**
         * SimpleDateFormat is not thread-safe, and this instance is shared by every testDate call
         * on this Parse.
         */
        private SimpleDateFormat testDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        /**
         * The line must start with "Test", with no leading whitespace, and needs at least one
         * whitespace character before the number.
         */
        private static final String REGEX_TEST_NUMBER = "Test\\sNo.\\s+\\d+\\s*";
        private static final String REGEX_TEST_DATE = "\\s*\\d{1,2}/\\d{2}/\\d{4} \\d{2}:\\d{2}";
        private static final String REGEX_ELAPSED = "\\d{1,3}/\\d{1,3}";
        /**
         * A measure line holds "n/n" with one to three digits on each side, then the current, then
         * a resistance with a u or m suffix or the word Overrange or Undefined, e.g. "012/030  10
         * 2.35m".
         */
        private static final String REGEX_MEASURE = "\\d{1,3}/\\d{1,3}"
                + "\\s+(\\d+(\\.\\d+)?|\\d*(\\.\\d+))\\s+"
                + "((\\d+(\\.\\d+)?|\\d*(\\.\\d+))(u|m)|(Overrange|Undefined))\\s*";
        private static final String REGEX_TEST_NAME = STX + "n.+";

        @Override
        public int nonRequestedId(String data) {
            // A positive ID from the base class takes precedence over every pattern here.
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
            if (data.matches(REGEX_MEASURE)) {
                return ID_MEASURE;
            }
            // Checked last; none of the earlier patterns can match a line that starts with STX, so
            // the order does not hide a name line.
            if (data.matches(REGEX_TEST_NAME)) {
                return ID_TEST_NAME;
            }
            return 0;
        }

        public String groupName(String data) {
            // strips the leading STX and the 'n' marker
            String out = data;
            // Each marker is stripped only if present, so STX, then 'n', then " Batch A " gives
            // "Batch A"; an empty string, or one holding only STX, makes charAt throw.
            if (out.charAt(0) == STX) {
                out = out.substring(1);
            }
            if (out.charAt(0) == 'n') {
                out = out.substring(1);
            }
            return out.trim();
        }

        public int testNumber(String data) {
            // Returns the first run of digits as the test number, or -1 when there is none.
            Matcher m = Pattern.compile("\\d+").matcher(data);
            if (m.find()) {
                return Integer.parseInt(m.group());
            } else {
                return -1;
            }
        }

        public Date testDate(String data) {
            // Text around the date is ignored; a missing date, or one the format rejects, gives
            // null.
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

            // Expects a line that nonRequestedId classified as ID_MEASURE. The elapsed "n/n" text is
            // stored unchanged, and the amps search starts after it so those digits are not read
            // again. "012/030  10  2.35m" gives "012/030", 10 A and "2.35m".
            Matcher m = Pattern.compile(REGEX_ELAPSED).matcher(data);
            m.find();
            int iPos = m.end();

            measure.setElapsed(m.group());

            m = Pattern.compile("(\\d+(\\.\\d+)?|\\d*(\\.\\d+))").matcher(data);
            m.find(iPos);
            // A decimal current is rounded to the nearest ampere, so 10.5 gives 11.
            int amps = (int) Math.round(Double.parseDouble(m.group()));
            iPos = m.end();
            measure.setAmps(amps);
            // If no resistance follows the current, ohms stays null; for Overrange or Undefined,
            // any trailing spaces stay in the stored text.
            m = Pattern.compile("(\\d+(\\.\\d+)?|\\d*(\\.\\d+))(u|m)|(Overrange|Undefined)\\s*").matcher(data);
            if (m.find(iPos)) {
                measure.setOhms(m.group());
            }
            return measure;
        }
    }

}
