/*
 * Holds one reading from a test: elapsed time as a whole number of seconds, resistance as the raw
 * text read from the device, and current in whole amperes. The string getters format these values
 * for display. equals and hashCode compare two readings by value, while TestData.addMeasure
 * compares only the elapsed seconds to spot a repeated timestamp.
 */
package com.soldarix.legacy.MPKXX3x;

import com.soldarix.modbus.NumberParser;

public class Measure {

    private int elapsed;
    private String ohms;
    private int amps;

    public Measure() {
    }

    /**
     * @param time in seconds
     */
    public void setElapsed(int time) {
        this.elapsed = time;
    }

    /**
     * @param minute elapsed time
     * @param seconds elapsed time
     */
    public void setElapsed(int minute, int seconds) {
        // Converts to total seconds, so 2 minutes and 5 seconds give 125; a seconds value above 59
        // is simply added on.
        this.elapsed = (minute * 60) + seconds;
    }
    
    /**
     * @return the elapsed time
     */
    public int getElapsed() {
        return elapsed;
    }

    public String getElapsedAsString() {
        return NumberParser.getTimeFormattedString(elapsed);
    }

    public void setOhms(String ohms) {
        this.ohms = ohms;
    }

    public String getOhmsAsString() {
        return ohms;
    }
    
    public String getOhmsAsStringToPrint() {
        // A value with a prefix letter gets a space before the prefix and the unit sign appended
        // directly, so "2.35m" prints as "2.35 mΩ" and "4u" as "4 µΩ"; any other text gets a space
        // and then the unit sign.
        if (ohms.contains("u") || ohms.contains("m")) {
            return ohms.replace("m", " m").replace("u", " \u00b5") + "\u03a9";
        } else {
            return ohms + " \u03a9";
        }
    }

    /**
     * @param amps in A
     */
    public void setAmps(int amps) {
        this.amps = amps;
    }

    /**
     * @return amps in A
     */
    public int getAmps() {
        return amps;
    }

    public String getAmpsAsString() {
        return amps + " A";
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Measure)) {
            return false;
        }
        Measure c = (Measure) obj;
        if (elapsed != c.elapsed) {
            return false;
        }
        // Resistance is compared as text, so "2.5m" and "2.50m" count as different readings.
        if (!ohms.equals(c.getOhmsAsString())) {
            return false;
        }
        if (amps != c.getAmps()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only elapsed and amps feed the hash, with amps widened to double and folded the way
        // Double.hashCode does it; equal readings share both fields, so they get equal hashes.
        int hash = 7;
        hash = 67 * hash + this.elapsed;
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.amps) ^ (Double.doubleToLongBits(this.amps) >>> 32));
        return hash;
    }
}
