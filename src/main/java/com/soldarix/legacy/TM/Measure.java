/*
 * Holds one test result: a test number, a timestamp and four readings kept as text with their
 * units, such as "12.5 kOhm". The plain getters return the text as stored, while the ToPrint
 * getters swap unit text for symbols and collapse each run of whitespace into one space. Date text
 * is built by MUtils or NumberParser from the stored Date.
 */
package com.soldarix.legacy.TM;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.Date;

public class Measure {

	/**
	 * Stays -1 until setObjectDataId is called, so -1 means no id has been assigned.
	 */
	private int objectDataId = -1;

    private int testNumber;

    private String resistance_comp = "";
    private String resistance = "";
    private String capacitance = "";
    private String inductance = "";

    private Date date;

    public void setObjectDataId(int objectDataId) {
        this.objectDataId = objectDataId;
    }

    public int getObjectDataId() {
        return objectDataId;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public String getTestNumberAsString() {
        return testNumber + "";
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public String getCapacitanceAsString() {
        return capacitance;
    }

    public void setCapacitance(String capacitance) {
        // Only this setter trims, so a null capacitance throws NullPointerException here, while
        // the other setters store what they get as it is.
        this.capacitance = capacitance.trim();
    }

    public String getInductanceAsString() {
        return inductance;
    }

    // Add micro symbol.
    public String getInductanceAsStringToPrint() {
        // Every lowercase "u" becomes the micro sign, e.g. "12.5   uH" gives "12.5 µH".
        return inductance.replace("u", "\u00B5").replaceAll("\\s+"," ");
    }

    public void setInductance(String inductance) {
        this.inductance = inductance;
    }

    public void setResistanceComp(String resistance_comp) {
        this.resistance_comp = resistance_comp;
    }

    public String getResistanceCompAsString() {
        return resistance_comp;
    }

    // Add ohm symbol.
    public String getResistanceCompAsStringToPrint() {
        // Only the exact text "Ohm" is replaced, e.g. "1.2  KOhm" gives "1.2 KΩ", while "1.2 kohm"
        // keeps its letters and only its spaces are collapsed.
        return resistance_comp.replace("Ohm", "\u03A9").replaceAll("\\s+"," ");
    }

    public void setResistance(String resistance) {
        this.resistance = resistance;
    }

    public String getResistanceAsString() {
        return resistance;
    }

    // Add ohm symbol.
    public String getResistanceAsStringToPrint() {
        return resistance.replace("Ohm", "\u03A9").replaceAll("\\s+"," ");
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString(int dateFormat, int timeFormat) {
        return MUtils.getFormattedDate(date, dateFormat, timeFormat);
    }

    public String getDateAsString(String pattern) {
        return NumberParser.getDateTimeAsString(date, pattern);
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
