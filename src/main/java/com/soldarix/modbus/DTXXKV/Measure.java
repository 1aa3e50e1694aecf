/*
 * Holds one reading: its own and total elapsed seconds, an ID, a status word, volts and amps, with
 * getters that build display strings through NumberParser and FormatData. isValid decides from
 * three bits of the status word whether the reading counts.
 */
package com.soldarix.modbus.DTXXKV;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

public class Measure {
    private int elapsed, elapsedTotal;
    private int id;
    private int stats;
    private double volts, amps;

    public int getElapsedTotal() {
        return elapsedTotal;
    }
    public String getElapsedTotalAsString() {
        return NumberParser.getTimeFormattedString(elapsedTotal);
    }
    /**
     * Counts down from maxTime using elapsed, not elapsedTotal: with maxTime 60 and elapsed 45 it
     * formats 15 seconds.
     */
    public String getElapsedReverseTotalAsString(int maxTime) {return NumberParser.getTimeFormattedString(maxTime-elapsed);}


    public void setElapsedTotal(int elapsedTotal) {
        this.elapsedTotal = elapsedTotal;
    }

    public int getElapsed() {
        return elapsed;
    }
    public String getElapsedAsString() {
        return NumberParser.getTimeFormattedString(elapsed);
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStats() {
        return stats;
    }

    public void setStats(int stats) {
        this.stats = stats;
    }

    public double getVolts() {
        return volts;
    }

    public String getVoltsAsString() {
        // Uses the double overload, so values below 10000 show two decimals.
        return FormatData.volts(volts);
    }

    public void setVolts(double volts) {
        this.volts = volts;
    }

    public double getAmps() {
        return amps;
    }

    public String getAmpsAsString() {
        // Expects amps in amperes, since FormatData.amps(double) divides by 1e-06 to show
        // microamperes.
        return FormatData.amps(amps);
    }

    public void setAmps(double amps) {
        this.amps = amps;
    }

    public boolean isValid() {
        // Copying into a 16-slot array lets indices 3 to 5 be read even when intToBitArray returns
        // fewer entries; more than 16 entries would make arraycopy throw.
        boolean[] tmp = new boolean[16];
        boolean[] bits = MUtils.intToBitArray(stats);
        System.arraycopy(bits, 0, tmp, 0, bits.length);
        // The reading is valid only when none of the bits at indices 3, 4 and 5 is set.
        return !(tmp[3] || tmp[4] || tmp[5]);
    }

}
