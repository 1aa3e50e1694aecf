/*
 * Groups string constants: most are key names for test fields such as model, serial number,
 * measurements and results, and two are date-time patterns. Nothing here is computed, and changing
 * a value changes the key that every user of that constant reads or writes.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

public class Entry {

  public static final String TITLE = "title";
  public static final String DATE = "date";
  public static final String TEST_DATE = "testDate";
  public static final String DESCRIPTION = "description";
  public static final String MODEL = "model";
  /**
   * The value keeps the same double f as the constant name, and changing either spelling changes
   * the key string.
   */
  public static final String VERSION_PREFFIX = "versionPreffix";
  public static final String MEASUREMENT = "measurement";
  public static final String TEST_NUMBER = "testNumber";
  public static final String TEST_RESULT = "testResult";
  /**
   * DEVICE_ID and DEVICE_Id hold keys that differ only in the case of the last letter, deviceID
   * versus deviceId, so they are two distinct keys.
   */
  public static final String DEVICE_ID = "deviceID";
  public static final String DEVICE_Id = "deviceId";
  public static final String RECORD_NAME = "recordName";
  public static final String SERIAL_NUMBER = "serialNumber";
  public static final String FIRMWARE = "firmware";
  public static final String HARDWARE = "hardware";
  public static final String RESULTS = "results";
  public static final String DATE_FORMAT = "dateFormat";
  public static final String TIME_FORMAT = "timeFormat";
  public static final String STANDARD_ID = "standardId";
  public static final String RESULT_DD = "resultDD";
  public static final String MODE = "mode";
  public static final String LOOP = "loop";
  public static final String SVT = "svt";
  public static final String STATUS = "status";
  public static final String DURATION = "duration";
  public static final String TIMER = "timer";
  public static final String TIMER_ENABLED = "timerEnabled";
  public static final String RESULT = "result";
  public static final String DIELECTRIC_DISCHARGE = "dielectricDischarge";
  public static final String OBJ_NAME = "objName";
  public static final String GLOVE_SERIAL = "gloveSerial";
  public static final String GLOVE_CLASS = "gloveClass";
  public static final String TYPE = "type";
  public static final String BSG_ENABLED = "bsgEnabled";
  public static final String MEMORY_MAP = "memoryMap";
  public static final String TEST_DATA = "testData";
  public static final String CURRENT = "current";
  public static final String VOLTAGE = "voltage";
  public static final String MEASUREMENTS = "measurements";
  /**
   * Some constants, such as this one, are named in lower case and hold their own name as the
   * value.
   */
  public static final String spark = "spark";
  public static final String CONCLUSION = "conclusion";
  /**
   * The older pattern puts day, month and year first with slashes, and the newer one orders year,
   * month and day with dashes, so text written with one pattern fails to parse with the other.
   */
  public static final String DATE_TIME_PATTERN_OLD = "dd/MM/yyyy HH:mm";
  public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
  public static final String objSerial = "objSerial";
  public static final String companyData = "companyData";
  public static final String siteData = "siteData";
  public static final String TEST = "test";
  public static final String RESISTANCE = "resistance";
  public static final String volts = "volts";
  public static final String AMPS = "amps";
  public static final String ohms = "ohms";
  public static final String CAPACITANCE = "capacitance";
  public static final String DAI = "dai";
  public static final String PI = "pi";
  /**
   * DAI and PI each have an A and a B time key, along with a separate result key.
   */
  public static final String DAI_TIME_A = "daiTimeA";
  public static final String DAI_TIME_B = "daiTimeB";
  public static final String PI_TIME_A = "piTimeA";
  public static final String PI_TIME_B = "piTimeB";
  public static final String DAI_RESULT = "daiResult";
  public static final String PI_RESULT = "piResult";
  public static final String testId = "testId";
  public static final String testName = "testName";
  public static final String testIdentifier = "testIdentifier";
  public static final String STATS = "stats";
  public static final String DD = "dd";
  public static final String V = "V";
  /**
   * The value is all lower case, overcurrent, without the underscore in the constant name.
   */
  public static final String OVER_CURRENT = "overcurrent";
  public static final String SECONDS = "seconds";
  public static final String ELAPSED = "elapsed";

}
