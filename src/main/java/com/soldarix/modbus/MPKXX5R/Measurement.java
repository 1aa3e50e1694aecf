package com.soldarix.modbus.MPKXX5R;

import java.util.Locale;

/**
 * Measurement information: <code>elapsed</code>, <code>ohm</code>, <code>amp</code>,
 * <code>clampAmp</code> and <code>status</code>.
 *
 *
 */
public class Measurement {

    /**
     * -1 marks an id that was never assigned; setId accepts any value, including -1.
     */
    private int id = -1;

    private int elapsed;
    private double ohm;

    private double amp;
    private double clampAmp;

    /**
     * Holds either the compact code from Protocol.Parse.testMeasurement (0 running, 1 wait, 2 over
     * range, 4 low current) or the raw byte stored by memoryBlockResult.
     */
    private int status;

    /**
     * Construct an empty Measurement with all its fields initialized to zero except
     * <code>id</code> to -1.
     */
    public Measurement() {
    }

    /**
     * Constructs a Measurement with the specified values.
     *
     * @param elapsed the current elapsed test time in seconds
     * @param ohm the current ohm value
     * @param amp the current amp value
     * @param clampAmp the Clamp amp value
     * @param status the current status of the device
     */
    public Measurement(int elapsed, double ohm, double amp, double clampAmp, int status) {
        // Values are stored as given with no range check; the formatters later blank or zero out
        // negatives.
        this.elapsed = elapsed;
        this.ohm = ohm;
        this.amp = amp;
        this.clampAmp = clampAmp;
        this.status = status;
    }

    /**
     * Sets the ID of this Measurement.
     *
     * This can be whatever you like, and is useful for associating Measurements with, for example,
     * rows in a database table.
     *
     * @param id an ID for this object.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets the ID of this Measurement.
     *
     * @return the ID, or -1 if the ID hasn't been set yet.
     */
    public int getId() {
        return id;
    }

    /**
     * Get current status measurements recived of BSG device.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets status measurements recived in BSG device.
     *
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Gets <code>elapsed</code> test time.
     *
     * @return <code>elapsed</code> time in second
     */
    public int getElapsed() {
        return elapsed;
    }

    /**
     * Return string elapsed by <code>FormatData.elapsed</code>.
     *
     * @return elapsed time formatted
     * @see FormatData#elapsed(int)
     */
    public String getElapsedString() {
        return FormatData.elapsed(elapsed);
    }

    /**
     * Sets <code>elapsed</code> test time.
     *
     * @param elapsed <code>elapsed</code> time in second
     */
    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Returns amp measured in test.
     *
     * @return amp measured
     */
    public double getAmp() {
        return amp;
    }

    /**
     * Return string amp by <code>FormatData.amp</code>.
     *
     * @return amp formatted
     * @see FormatData#amp(double)
     */
    public String getAmpString() {
        return FormatData.amp(amp);
    }

    /**
     * Sets amp measured in test.
     *
     * @param amp the measured amp
     */
    public void setAmp(double amp) {
        this.amp = amp;
    }

    /**
     * Gets value of clamp amp.
     *
     *
     * @return the clamp amp
     */
    public double getClampAmp() {
        return clampAmp;
    }

    /**
     * Return string clamp amp by <code>FormatData.clampAmp</code>.
     *
     * @param clampTested set it when clamp was tested, otherwise it will return "- - -"
     * @return amp formatted
     * @see FormatData#clampAmp(double)
     */
    public String getClampAmpString(boolean clampTested) {
        // This is the same placeholder FormatData.ohm returns for a negative resistance.
        return clampTested ? FormatData.clampAmp(clampAmp) : "- - -";
    }

    /**
     * Sets clamp amp recive in device.
     *
     * @param clampAmp amp value recived in clamp
     */
    public void setClampAmp(double clampAmp) {
        this.clampAmp = clampAmp;
    }

    /**
     * Gets measured ohm value from test.
     *
     * @return tested ohm
     */
    public double getOhm() {
        return ohm;
    }

    /**
     * Return string ohm by <code>FormatData.ohm</code>.
     *
     * @return ohm formatted
     * @see FormatData#ohm(double)
     */
    public String getOhmString() {

        // The number is shown only for status 0. Any other status shows a word in the default
        // locale's language, which is empty for codes FormatData.getStringStatus does not map.
        if (status == Protocol.ST_RUNNING) {
            return FormatData.ohm(ohm);
        }

        String lang = Locale.getDefault().getLanguage();
        return FormatData.getStringStatus(status, lang);

    }

    /**
     * Sets the ohm measured in test.
     *
     * @param ohm the ohm measured
     */
    public void setOhm(double ohm) {
        this.ohm = ohm;
    }

    /* ------------------------------------------------------------------------------------------ */
    /**
     * Measurement comparison
     *
     * @param other object to comparison (is instance of Measurement)
     * @return true when exist a same Measurement
     */
    @Override
    public boolean equals(Object other) {

        if (other == this) {
            return true;
        }

        if (!(other instanceof Measurement)) {
            return false;
        }

        Measurement m = (Measurement) other;

        // id is not compared, so records with different ids but equal readings count as equal.
        if (elapsed != m.elapsed) {
            return false;
        }

        // Doubles are compared with !=, so a NaN field makes two distinct instances unequal, while
        // 0.0 and -0.0 count as equal.
        if (ohm != m.getOhm()) {
            return false;
        }

        if (amp != m.getAmp()) {
            return false;
        }

        if (clampAmp != m.getClampAmp()) {
            return false;
        }

        if (status != m.getStatus()) {
            return false;
        }

        return true;
    }

    /**
     * Hash code consistent with <code>equals</code>; <code>id</code> is not included.
     *
     * @return hash code of this Measurement
     */
    @Override
    public int hashCode() {
        int result = elapsed;
        result = 31 * result + hashDouble(ohm);
        result = 31 * result + hashDouble(amp);
        result = 31 * result + hashDouble(clampAmp);
        result = 31 * result + status;
        return result;
    }

    private static int hashDouble(double v) {
        // 0.0 and -0.0 are equal in equals, so they must hash alike.
        long bits = Double.doubleToLongBits(v == 0.0 ? 0.0 : v);
        return (int) (bits ^ (bits >>> 32));
    }

}
