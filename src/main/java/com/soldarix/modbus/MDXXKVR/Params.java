/*
 * Keeps one integer DecimalFormat set to truncate toward zero, and formatMaxOhms uses it to show a
 * limit resistance in kΩ, MΩ, GΩ or TΩ, choosing the unit by powers of a thousand.
 */
package com.soldarix.modbus.MDXXKVR;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Params {

    protected DecimalFormat format0D;

    public Params() {
        format0D = new DecimalFormat("0");
        // With DOWN rounding the value is cut, not rounded: 1.99e6 is below 1e9, so it becomes
        // 1.99 and shows "1 MΩ".
        format0D.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * Formata a resistência máxima em kΩ, MΩ, GΩ ou TΩ, truncando as casas decimais.
     */
    public String formatMaxOhms(float maxOhms) {
        if (maxOhms < 1e6f) {
            return format0D.format(maxOhms / 1000f) + " kΩ";
        } else if (maxOhms < 1e9f) {
            return format0D.format(maxOhms / 1e6f) + " MΩ";
        } else if (maxOhms < 1e12f) {
            return format0D.format(maxOhms / 1e9f) + " GΩ";
        } else {
            return format0D.format(maxOhms / 1e12f) + " TΩ";
        }
    }
}
