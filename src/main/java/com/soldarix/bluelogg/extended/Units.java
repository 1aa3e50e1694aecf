/*
 * Metric scale factors as long integers.
 */
package com.soldarix.bluelogg.extended;

public class Units {

    /**
     * The forward references in TERA and GIGA work because all of these are constant expressions.
     */
    public static final long TERA = 1000l * Units.GIGA;
    public static final long GIGA = 1000l * Units.MEGA;
    public static final long MEGA = 1000l * 1000l;
    public static final long KILO = 1000l;
    /**
     * The sub-unit constants hold how many sub-units make one base unit, e.g. MICRO is 1,000,000.
     */
    public static final long MILI = KILO;
    public static final long MICRO = MEGA;
    public static final long NANO = GIGA;
    public static final long PICO = GIGA * KILO;

}
