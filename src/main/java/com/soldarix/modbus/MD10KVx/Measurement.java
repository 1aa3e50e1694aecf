/*
 * Holds one reading's elapsed time in seconds, resistance, voltage and current, and turns each
 * into a display string whose unit prefix is picked by magnitude. Each AsString getter passes its
 * stored value to the matching public formatter, which works on any value passed in. All decimal
 * output is truncated rather than rounded, and any exception while formatting yields "Error".
 */
package com.soldarix.modbus.MD10KVx;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Measurement {
    private final DecimalFormat oneDigit = new DecimalFormat("0.0");
    private final DecimalFormat twoDigits;

    private final DecimalFormat mmssFormat;

    private int time;
    private double ohms;
    private double volts;
    private double current;

    public Measurement() {
        // RoundingMode.DOWN cuts extra digits toward zero, so 2.999 prints as "2.9" here and
        // "2.99" with twoDigits.
        oneDigit.setRoundingMode(RoundingMode.DOWN);
        twoDigits = new DecimalFormat("0.00");
        twoDigits.setRoundingMode(RoundingMode.DOWN);
        mmssFormat = new DecimalFormat("00");
    }

    public int getElapsed() {
        return time;
    }

    /**
     * For example, time 125 gives 2 minutes and 5 seconds, shown as "02:05"; 6000 seconds shows as
     * "100:00" because "00" only sets a minimum width.
     */
    public String getElapsedAsString() {
        int minutes = time / 60;
        int seconds = time % 60;
        return mmssFormat.format(minutes) + ":" +  mmssFormat.format(seconds);
    }

    public void setElapsed(int time) {
        this.time = time;
    }

    public void setElapsed(int minutes, int seconds) {
        // Seconds are not limited to 0 to 59: (1, 75) stores 135.
        this.time = 60 * minutes + seconds ;
    }

    public double getOhms() {
        return ohms;
    }

    public String getOhmsAsString() {
        return formatOhms(ohms);
    }

    public void setOhms(double ohms) {
        this.ohms = ohms;
    }

    public double getVolts() {
        return volts;
    }

    public String getVoltsAsString() {
        return formatKiloVolts(volts);
    }

    public void setVolts(double volts) {
        this.volts = volts;
    }

    public double getAmps() {
        return current;
    }

    public String getAmpsAsString() {
        return formatAmps(current);
    }

    public void setAmps(double current) {
        this.current = current;
    }

    // Formatters
    public String formatOhms(double ohms) {
        String str;

        try {
            // The thresholds are 10E12 = 1e13, 10E11 = 1e12, 10E8 = 1e9 and 10E5 = 1e6; only
            // values strictly above 1e13 get the fixed text, while exactly 1e13 prints "10.00 TΩ".
            if (ohms > 10E12) {
                str = "> 10 TΩ" ;
            } else if (ohms >= 10E11) {
                str = twoDigits.format(ohms / 10E11) + " TΩ" ;

            } else if (ohms >= 10E8) {
                // div is in GΩ, from 1 to just under 1000; decimals drop as div grows, but from
                // 950 up two decimals return. Below 1.05 GΩ the value is shown as whole MΩ, e.g.
                // 1e9 gives div 1.0 and "1000 MΩ".
                double div = ohms / 10E8;
                if (div >= 950) {
                    str = twoDigits.format(div) + " GΩ";
                }
                else if (div >= 95) {
                    str = (int)div + " GΩ";
                } else if (div >= 10.5) {
                    str = oneDigit.format(div) + " GΩ";
                } else if (div >= 1.05) {
                    str = twoDigits.format(div) + " GΩ";
                } else {
                    str = (int) (div * 1000) + " MΩ";
                }
            } else if (ohms >= 10E5) {
                // Same pattern in MΩ: from 105 whole numbers, from 10.5 one decimal, below that
                // two, e.g. 2.349e6 prints "2.34 MΩ".
                double div = ohms / 10E5;
                if (div >= 105) {
                    str = (int)div + " MΩ";
                }
                else if (div >= 10.5) {
                    str = oneDigit.format(div) + " MΩ";
                } else {
                    str = twoDigits.format(div) + " MΩ";
                }
            } else if (ohms > 1000) {
                double div = ohms/1000;
                if (div >= 950) {
                    str = twoDigits.format(div) + " kΩ";
                } else {
                    str = (int)div + " kΩ";
                }
            } else {
                // Values of 1000 or less, negatives and NaN land here; the int cast truncates and
                // turns NaN into 0.
                str = (int)ohms + " Ω";
            }
        } catch (Exception e) {
            str = "Error";
        }

        return str;
    }

    public String formatKiloVolts(double volts) {
        String str;

        try {
            // Shown in kV with two truncated decimals, e.g. 2499.9 V prints "2.49 kV".
            str = twoDigits.format(volts / 1000.0) + " kV";
        } catch (Exception e) {
            str = "Error";
        }

        return str;
    }

    public String formatVolts(int volts) {
        String str;

        try {
            str = volts + " V";
        } catch (Exception e) {
            str = "Error";
        }

        return str;
    }

    public String formatAmps(double amps) {
        String str;

        try {
            // Each branch scales by the next power of 1000 until the value reaches at least 1,
            // picking A, mA, µA, nA or pA.
            if (amps >= 1) {
                str = twoDigits.format(amps) + " A";
            } else if (1E3 * amps >= 1) {
                str = twoDigits.format(1E3 * amps) + " mA";
            } else if (1E6 * amps >= 1) {
                double out = 1E6 * amps;
                // µA tiers: above 950 two decimals, above 105 whole numbers, above 10.5 one
                // decimal, else two, e.g. 2.5e-5 A gives "25.0 µA".
                str = (out > 950) ? twoDigits.format(out) + " µA" :
                        ((out > 105) ? (int)(1E6 * amps) + " µA" :
                                (out > 10.5) ? oneDigit.format(1E6 * amps) + " µA" :
                                        twoDigits.format(1E6 * amps) + " µA");
            } else if (1E9 * amps >= 1) {
                str = (1E9 * amps > 105) ? (int)(1E9 * amps) + " nA" :
                        oneDigit.format(1E9 * amps) + " nA";
            } else if (1E12 * amps >= 1) {
                str = twoDigits.format(1E12 * amps) + " pA";
            } else {
                // Anything under 1 pA, including zero, negatives and NaN, prints this fixed text.
                str = "0 nA";
            }
        } catch (Exception e) {
            str = "Error";
        }

        return str;
    }
}
