/*
 * Holds one reading in this package's format: elapsed time as the raw "n/n" text, resistance as
 * raw text, and current in whole amperes. The ToPrint getters add spacing and unit signs for
 * display. equals compares all three fields by value.
 */
package com.soldarix.legacy.MPKXX5x;

public class Measure {

    private String elapsed;
    private String ohms;
    private int amps;

    public Measure() {
    }

    public void setElapsed(String time) {
        this.elapsed = time;
    }

    public String getElapsedAsString() {
        return elapsed;
    }

    public String getElapsedAsStringToPrint() {
        // "012/030" prints as "012 / 030".
        return elapsed.replace("/", " / ");
    }

    public void setOhms(String ohms) {
        this.ohms = ohms;
    }

    public String getOhmsAsString() {
        return ohms;
    }

    public String getOhmsAsStringToPrint() {
        if (ohms.contains("u") || ohms.contains("m")) {
            return ohms.replace("m", " m").replace("u", " \u00b5") + "\u03a9";
        } else {
            // The unit sign is added only when the text starts with a digit, so words such as
            // Overrange or Undefined print without a unit, and an empty string comes back
            // unchanged.
            return ohms + (!ohms.isEmpty() && Character.isDigit(ohms.charAt(0)) ? " \u03a9" : "");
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
        if (!elapsed.equals(c.elapsed)) {
            return false;
        }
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
        int hash = 7;
        // The hash depends on amps alone, which stays consistent with equals because equal
        // readings share amps.
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.amps) ^ (Double.doubleToLongBits(this.amps) >>> 32));
        return hash;
    }
}
