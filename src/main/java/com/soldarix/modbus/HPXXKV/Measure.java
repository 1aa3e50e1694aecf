/*
 * Holds one measurement reading: elapsed and total elapsed times, an id, resistance, voltage,
 * current and a status word. Setters store the raw values and getters turn them into display
 * strings. Current and voltage text comes from FormatData, so the caller must pass the device
 * maximum and current range, which Measure does not store. The status word drives both isValid and
 * the resistance text.
 */
package com.soldarix.modbus.HPXXKV;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.util.Locale;

public class Measure {

    // dados da medição
    private int elapsed;
    private int elapsedTotal;
    private int id;
    private double ohms;
    private int volts;
    private double amps;
    private int stats;

    public int getElapsedTotal() {
        return elapsedTotal;
    }

    public String getElapsedTotalAsString() {
        return NumberParser.getTimeFormattedString(elapsedTotal);
    }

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

    public double getOhms() {
        return ohms;
    }

    public String getOhmsAsString() {
        return formatOhms(ohms, stats);
    }

    public void setOhms(double ohms) {
        this.ohms = ohms;
    }

    public int getVolts() {
        return volts;
    }

    public String getVoltsAsString() {
        return FormatData.kiloVolts(volts);
    }

    public void setVolts(int volts) {
        this.volts = volts;
    }

    public double getAmps() {
        return amps;
    }

    public String getAmpsAsString(int maxDeviceVolts, int currentRange) {
        return FormatData.amps(amps, maxDeviceVolts, currentRange);
    }

    public void setAmps(double amps) {
        this.amps = amps;
    }

    public int getStats() {
        return stats;
    }

    public boolean isValid() {
        // MUtils.intToBitArray may return fewer than 16 entries, so it is copied into a zeroed
        // 16-slot array and indices 3 to 5 can always be read. A result longer than 16 would make
        // arraycopy throw IndexOutOfBoundsException.
        boolean[] bits = new boolean[16];
        boolean[] read = MUtils.intToBitArray(stats);
        System.arraycopy(read, 0, bits, 0, read.length);
        // Any one of status bits 3, 4 or 5 makes the reading invalid, and these are the same bits
        // that replace the resistance text in formatOhms.
        return !(bits[3] || bits[4] || bits[5]);
    }

    public void setStats(int stats) {
        this.stats = stats;
    }

    private String formatOhms(double ohms, int stats) {

        String s = "over";

        boolean[] bits = new boolean[16];
        boolean[] read = MUtils.intToBitArray(stats);
        System.arraycopy(read, 0, bits, 0, read.length);

        // Status bits take priority over the value and are checked in the order 3, 4, 5, so if
        // bits 3 and 5 are both set the text is the wait label.
        if (bits[3]) {// wait *
            s = this.getWaitString();

        } else if (bits[4]) { // over *
            s = "over";

        } else if (bits[5]) { // invalid *
            s = this.getInvalidString();

        } else if (ohms < 500000D) {
            // Readings under 500 kΩ show a fixed "< 500 kΩ" label instead of a number.
            s = "< 500 kΩ";

        } else if (ohms < 1000000D) {
            s = NumberParser.format0D.format(ohms / 1000D) + " kΩ";

        } else if (ohms < 100000000D) {
            // From 1 MΩ up to 100 MΩ the value uses format2D, so 2500000 Ω becomes 2.5 formatted
            // with format2D plus " MΩ". From 100 MΩ upward format1D is used.
            s = NumberParser.format2D.format(ohms / 1000000D) + " MΩ";

        } else if (ohms < 1000000000D) {
            s = NumberParser.format1D.format(ohms / 1000000D) + " MΩ";

        } else if (ohms < 32000000000D) {
            // At 1 GΩ and above the value is shown in GΩ. From 32000000000 Ω upward the text falls
            // back to "over", the same text that bit 4 gives.
            s = NumberParser.format2D.format(ohms / 1000000000D) + " GΩ";

        } else {
            s = "over";

        }
        return s;

    }

    private String getWaitString() {

        // The label follows the JVM default locale at each call: Portuguese gives "aguarde",
        // Spanish "aguardar", and every other language "wait".
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String s = "wait";
        if (language.startsWith("pt")) {
            s = "aguarde";

        } else if (language.startsWith("es")) {
            s = "aguardar";

        }
        return s;
    }

    private String getInvalidString() {

        String language = Locale.getDefault().getLanguage().toLowerCase();
        String s = "invalid";
        if (language.startsWith("pt")) {
            s = "inválido";

        } else if (language.startsWith("es")) {
            s = "inválido";

        }
        return s;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Measure)) {
            return false;
        }

        // Equality uses elapsed, ohms, amps and volts. The id, elapsedTotal and stats fields are
        // ignored, so two readings that differ only in status are equal.
        Measure p = (Measure) obj;
        if (this.elapsed != p.elapsed) {
            return false;
        }

        if (this.ohms != p.getOhms()) {
            return false;
        }

        if (this.amps != p.getAmps()) {
            return false;
        }

        if (this.volts != p.getVolts()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // The hash mixes only elapsed and amps, which are a subset of the fields that equals
        // compares.
        int hash = 7;
        hash = 67 * hash + this.elapsed;
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.amps) ^ (Double.doubleToLongBits(this.amps) >>> 32));

        return hash;
    }

}
