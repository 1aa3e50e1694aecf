package com.soldarix.legacy;

import com.soldarix.DeviceModel;
import com.soldarix.Equipment;
import com.soldarix.modbus.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class Legacy {

    protected static final String ADDR_CONNECTION = "c";
    protected static final String ADDR_DATE = "d";
    protected static final String ADDR_DATE_WRITE = "h";
    protected static final String ADDR_DOWNLOAD = "r";
    protected static final String ADDR_MEMORY = "e";
    protected static final String ADDR_MODEL = "n";
    protected static final String ADDR_RECOVERY = "t";
    protected static final String ADDR_STATUS = "p";

    public static final String END_FRAME = "\n\r";
    public static final String END_FRAME_ECHO = "*";

    public static final int ID_NON_REQUESTED = -9999;
    public static final int ID_OPEN_CONNECTION_WRITE = 1;
    public static final int ID_MODEL_READ = 2;
    public static final int ID_REAL_TIME = 3;
    public static final int ID_STATUS_READ = 4;
    public static final int ID_DATE_READ = 5;
    public static final int ID_DATE_WRITE = 6;
    public static final int ID_MEMORY_ERASE = 7;
    public static final int ID_MEMORY_DOWNLOAD = 8;
    public static final int ID_MEMORY_RECOVERY = 9;
    public static final int ID_EOT = 10;
    public static final int ID_MEMORY_EMPTY = 11;
    public static final int ID_DATE_ERROR_READ = 12;
    public static final int ID_DATE_ERROR_WRITE = 13;
    public static final int ID_DATE_ERROR_FIX_WRITE = 14;


    public Read read = new Read();
    public Write write = new Write();
    public Parse parse = new Parse();

    protected String MEMORY_ERASE_ERROR = "?";


    public class Parse {

        protected static final String REGEX_CONNECTION = "(C|c)((C|c)|)\\*";
        protected static final String REGEX_EQUIPMENT_MODEL = "n(\\w+|\\w+-\\w+|\\w+-\\w+-\\w+)\\s+\\w+\\*?";
        protected static final String REGEX_REALTIME_TEST = "\\w+\\s*+\\w+";
        protected static final String REGEX_STATUS = "p\\*";

        protected static final String REGEX_DATE = "\\s?\\d{1,2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}";
        protected static final String REGEX_DATE_ERROR = "\\s?\\d{2,3}/\\d{2,3}/\\d{5} \\d{2}:\\d{2,3}(:\\d{2,3}|)";

        protected static final String REGEX_DOWNLOAD = "r\\*?";

        protected static final String REGEX_RECOVERY = "t\\*?";

        protected static final String REGEX_FLOAT = "(\\d+(\\.\\d+)?|\\d*(\\.\\d+))"; //0-9+.0-9+ | 0-9* .0-9+

        public int nonRequestedId(String frame) {

            if (frame.matches(REGEX_CONNECTION))
                return ID_OPEN_CONNECTION_WRITE;
            else if (frame.matches(REGEX_EQUIPMENT_MODEL))
                return ID_MODEL_READ;
            else if (frame.matches(REGEX_EQUIPMENT_MODEL))
                return ID_MODEL_READ;
            else if (frame.matches(REGEX_STATUS))
                return ID_STATUS_READ;
            else if (frame.matches(REGEX_REALTIME_TEST))
                return ID_REAL_TIME;
            else if (frame.matches("h\\d+!\\*?"))
                return ID_DATE_WRITE;
            else if (frame.matches("h\\d+!\\*?"))
                return ID_DATE_WRITE;
            else if (frame.matches("d\\s?\\d{1,2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\*?"))
                return ID_DATE_READ;
            else if (frame.matches("d\\s?\\d{2,3}/\\d{2,3}/\\d{5} \\d{2}:\\d{2,3}(:\\d{2,3}|)\\*?"))
                return ID_DATE_ERROR_READ;
            else if (frame.matches(REGEX_DOWNLOAD))
                return ID_MEMORY_DOWNLOAD;
            else if (frame.matches(REGEX_RECOVERY))
                return ID_MEMORY_RECOVERY;
            else if (frame.matches("^e\\*") || frame.matches("^e\\?\\*?"))
                return ID_MEMORY_ERASE;
            else if (frame.matches("^r\u0004") || frame.matches("^r\u0004\\*"))
                return ID_MEMORY_EMPTY;
            else if (frame.equals("\u0004") || frame.equals("\u0014"))
                return ID_EOT;

            return 0;
        }

        public DeviceModel model(String frame) {

            // first token is the model, second one the serial number
            Pattern pattern = Pattern.compile("(\\w+-\\w+-\\w+|\\w+-\\w+|\\w+)");
            Matcher matcher = pattern.matcher(frame.charAt(0) == 'n' ? frame.substring(1) : frame);

            matcher.find();
            String model = matcher.group();

            matcher.find();
            String modelSerialNumber = matcher.group();

            int modelId = Equipment.getList().get(model) != null ? (Integer) Equipment.getList().get(model) : 0;

            return new DeviceModel(modelId, model, modelSerialNumber);
        }

        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        public Date date(String frame) {
            Date result;
            Pattern pattern = Pattern.compile(REGEX_DATE);
            Matcher matcher = pattern.matcher(frame);
            if (matcher.find()) {
                try {
                    String date = matcher.group();
                    result = this.dateFormat.parse(date);
                } catch (ParseException e) {
                    result = null;
                }
            } else result = null;
            return result;
        }

        /**
         * check if a memory delete was asked and was successfully performed
         *
         * @param frame input frame
         * @see Write#memoryErase()
         */
        public boolean memoryErase(String frame) {
            return frame.contains("e*") && !frame.contains("e" + MEMORY_ERASE_ERROR);
        }

    }

    public class Write {
        public Message openConnection() {
            return new Message(ID_OPEN_CONNECTION_WRITE, "c*");
        }

        /**
         * Example: h150621153800*
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");

        public Message date(Date date) {
            return new Message(ID_DATE_WRITE, "h" + dateFormat.format(date) + "*");
        }

        public Message dateFix(Date correctDate, String crappedReceivedDate) {
            String dateWithoutUselessChars = crappedReceivedDate.contains("h") ? crappedReceivedDate.replace("h", "") : crappedReceivedDate;
            String dateWithYearFix = dateFormat.format(correctDate).replace(dateWithoutUselessChars, "");
            return new Message(ID_DATE_ERROR_FIX_WRITE, dateWithYearFix + "*");
        }

        /**
         * <h2>Memory erase</h2>
         *
         * @see Read#memoryFull
         * @see Legacy#MEMORY_ERASE_ERROR
         * @see Parse#memoryErase(String)
         */
        public Message memoryErase() {
            return new Message(ID_MEMORY_ERASE, "e*");
        }

    }

    public class Read {
        public Message model() {
            return new Message(ID_MODEL_READ, "n*");
        }

        public Message status() {
            return new Message(ID_STATUS_READ, "p*");
        }

        public Message date() {
            return new Message(ID_DATE_READ, "d*");
        }

        /**
         * <h2>Total or Partial download</h2>
         *
         * @see #memoryRecovery()
         * @see #date()
         */
        public Message memoryFull() {
            return new Message(ID_MEMORY_DOWNLOAD, "r*");
        }

        /**
         * <h2>Partial download (Recovery)</h2>
         *
         * @see #memoryFull()
         */
        public Message memoryRecovery() {
            return new Message(ID_MEMORY_RECOVERY, "t*");
        }
    }
}
