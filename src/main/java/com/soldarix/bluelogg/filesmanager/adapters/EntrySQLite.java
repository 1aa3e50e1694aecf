package com.soldarix.bluelogg.filesmanager.adapters;

/**
 * Table and column names are compared as exact strings. Any change to a value must match the name
 * in existing databases.
 */
public class EntrySQLite {

    /**
     * Same pattern as Entry.DATE_TIME_PATTERN.
     */
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";
    public static final String TABLE_MODEL = "MODEL"; // Table Name
    /**
     * The *_OLD constants hold a second table name kept next to the current one.
     */
    public static final String TABLE_MODEL_OLD = "TABLE_MODEL"; // Table Name OLD
    /**
     * Same text as TABLE_MODEL, so the table and this column share the name "MODEL".
     */
    public static final String MODEL = "MODEL"; //MyLegend: Table Model column
    public static final String TITLE = "TITLE"; //MyLegend: Table Model column
    public static final String VERSION_PREFFIX = "VER_PREF"; //MyLegend: Table Model column
    public static final String HARDWARE = "HW"; //MyLegend: Table Model column
    public static final String FIRMWARE = "FW"; //MyLegend: Table Model column


    public static final String TABLE_TEST = "TESTS"; // Table Name
    public static final String TABLE_TESTS_OLD = "TABLE_TESTS_INFO"; // Table Name
    public static final String ID = "ID"; //MyLegend: refers to TABLE_TEST column.
    public static final String SERIAL = "SERIAL"; //MyLegend: refers to TABLE_TEST column.
    public static final String NAME = "NAME"; //MyLegend: refers to TABLE_TEST column.


    /**
     * TABLE_OBJECTS and TABLE_OBJS hold the same name and can be used for each other.
     */
    public static final String TABLE_OBJECTS = "TABLE_OBJECTS"; // Table Name
    public static final String TABLE_OBJS = "TABLE_OBJECTS"; // Table Name
    public static final String OBJ_ID = "OBJID"; //MyLegend: refers to TABLE_OBJS column.
    public static final String STATE = "STATE"; //MyLegend: refers to TABLE_OBJS column.


    public static final String TABLE_REPORT = "REPORT"; // Table Name
    public static final String OPERATOR_ID = "OPERATOR_ID"; //MyLegend: refers to TABLE_REPORT column.
    public static final String OPERATOR_NAME = "OPERATOR_NAME"; //MyLegend: refers to TABLE_REPORT column.
    public static final String OPERATOR_PHONE = "OPERATOR_PHONE"; //MyLegend: refers to TABLE_REPORT column.
    public static final String OPERATOR_EMAIL = "OPERATOR_EMAIL"; //MyLegend: refers to TABLE_REPORT column.
    public static final String CONTACT_NAME = "CONTACT_NAME"; //MyLegend: refers to TABLE_REPORT column.
    public static final String CONTACT_PHONE = "CONTACT_PHONE"; //MyLegend: refers to TABLE_REPORT column.
    public static final String CONTACT_FAX = "CONTACT_FAX"; //MyLegend: refers to TABLE_REPORT column.
    public static final String CONTACT_EMAIL = "CONTACT_EMAIL"; //MyLegend: refers to TABLE_REPORT column.
    public static final String COMMENTS = "COMMENTS"; //MyLegend: refers to TABLE_REPORT column.
    public static final String SITE_NAME = "SITE_NAME"; //MyLegend: refers to TABLE_REPORT column.
    public static final String ADDRESS = "ADDRESS"; //MyLegend: refers to TABLE_REPORT column.
    public static final String CITY = "CITY"; //MyLegend: refers to TABLE_REPORT column.
    public static final String ZIP = "ZIP"; //MyLegend: refers to TABLE_REPORT column.


    public static final String TABLE_MEASURE = "MEASURE"; // Table Name
    public static final String TABLE_MEASURE_OLD = "TABLE_MEASUREMENTS"; // Table Name
    public static final String MEAS_ID = "MEASID"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_NUMBER = "NUMBER"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    /**
     * "DATE", "NUMBER", "MODE" and "TEMPERATURE_CELCIUS" are also used by the INFO_* constants
     * below. In a query that joins both tables, these columns need a table prefix.
     */
    public static final String MEAS_DATE = "DATE"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_ELAPSED = "ELAPSED"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_IMPEDANCE = "Z"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_RESISTANCE = "R"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_RESIST_COMP = "RC"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_CAPACITANCE = "C"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_INDUCTANCE = "L"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_RESISTIVITY = "RESISTIVITY"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_FREQUENCY = "FREQUENCY"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_CURRENT_RANGE = "I_RANGE"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_CURRENT = "I"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_STATUS = "STATUS"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_MODE = "MODE"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_SCAN = "SCAN"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_TEMP_CELCIUS = "TEMPERATURE_CELCIUS"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_270Hz = "F270Hz"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_570Hz = "F570Hz"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_870Hz = "F870Hz"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_1170Hz = "F1170Hz"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_1470Hz = "F1470Hz"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String MEAS_DISTANCE = "DISTANCE"; //MyLegend: refers to TABLE_MEASUREMENTS column.
    public static final String CONCLUSION = "CONCLUSION"; //MyLegend: refers to TABLE_MEASUREMENTS column.

    /**
     * These columns have no table noted here. Several share their text with the MEAS_* columns
     * above.
     */
    public static final String INFO_ID = "INFOID";
    public static final String INFO_METAL = "METAL";
    public static final String INFO_TEMP_UNITY = "TEMPERATURE_UNITY";
    public static final String INFO_REF_TEMP_CELCIUS = "TEMPERATURE_CELCIUS";
    public static final String INFO_DATE = "DATE";
    public static final String INFO_NUMBER = "NUMBER";
    public static final String INFO_MODE = "MODE";
    public static final String IS_IMPEDANCE = "IS_IMPEDANCE";

    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String ALTITUDE = "ALTITUDE";
    public static final String ACCURACY = "ACCURACY";
}
