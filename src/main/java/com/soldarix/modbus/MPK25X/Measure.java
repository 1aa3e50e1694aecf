/*
 * Holds one reading from the instrument: resistance, temperature-compensated resistance, current,
 * temperature, elapsed time and status. Each value is rendered as text through the shared
 * FormatData instance. A status above zero replaces the resistance text with the status word, and
 * a temperature of -1 marks a reading without compensation.
 */
package com.soldarix.modbus.MPK25X;

import com.soldarix.modbus.NumberParser;

public class Measure {

    private int id, elapsed, ampsRange, status;
    /**
     * -1 is the unset value here; FormatData.ohms prints "- - -" for negatives.
     */
    private double ohms, ohmsComp = -1, amps;
    private float temperature = -1;
    private final FormatData formatData;

    public Measure() {
        formatData = FormatData.getInstance();
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getElapsed() {
        return elapsed;
    }

    public String getElapsedAsString() {
        return NumberParser.getTimeFormattedString(elapsed);
    }

    public int getAmpsRange() {
        return ampsRange;
    }

    public double getOhms() {
        return ohms;
    }

    /**
     * The model number only changes the microohm precision on the highest current range.
     */
    public String getOhmsAsString(int model) {
        if(status > 0)
            return formatData.statusAsString(status);
        else
            return formatData.ohms(model, ampsRange, ohms);
    }

    public double getAmps() {
        return amps;
    }

    public String getAmpsAsString() {
        return formatData.amps(ampsRange, amps);
    }

    public double getOhmsComp() {
        return ohmsComp;
    }

    /**
     * Shows the compensated value only when a temperature above -1 was set, so ohmsComp alone is
     * not enough to display it.
     */
    public String getOhmsCompAsString(int model) {
        if(status > 0)
            return formatData.statusAsString(status);
        else if (temperature > -1)
            return formatData.ohms(model, ampsRange, ohmsComp);
        else
            return "- - -";
    }

    public float getTemperature() {
        return temperature;
    }

    /**
     * tempMax is the display limit and tempUnity picks 0 for Celsius or 1 for Fahrenheit, as
     * FormatData.temperature expects.
     */
    public String getTemperatureAsString(int tempMax, int tempUnity) {
        if (temperature > -1)
            return formatData.temperature(tempMax, tempUnity, temperature);
        else
            return "- - -";
    }

    public boolean isCompEnabled() {
        return temperature > -1;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusAsString() {
        return formatData.statusAsString(status);
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public void setAmpsRange(int ampsRange) {
        this.ampsRange = ampsRange;
    }

    public void setOhms(double ohms) {
        this.ohms = ohms;
    }

    public void setAmps(double amps) {
        this.amps = amps;
    }

    public void setOhmsComp(double ohmsComp) {
        this.ohmsComp = ohmsComp;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Compares elapsed time, both resistances, current, temperature and status; id and amps range
     * are ignored, so the same reading under a different id is equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Measure)) {
            return false;
        }

        Measure testData = (Measure) obj;

        if(elapsed != testData.elapsed) {
            return  false;
        }
        else if(ohms != testData.getOhms()) {
            return false;
        }
        else if(amps != testData.getAmps()) {
            return false;
        }
        else if(ohmsComp != testData.getOhmsComp()) {
            return false;
        }
        else if(temperature != testData.getTemperature()) {
            return false;
        }
        else if(status != testData.getStatus()) {
            return false;
        }

        return true;
    }

    /**
     * Uses only elapsed and ohms, both also compared in equals, so equal readings share a hash.
     * The ohms bits are folded by XOR of their high and low 32-bit halves.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + this.elapsed;
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.ohms) ^ (Double.doubleToLongBits(this.ohms) >>> 32));
        return hash;
    }

}
