/*
 * Turns raw readings into display strings with units: currents by range, resistances by current
 * range and model, temperatures in Celsius or Fahrenheit, voltages and status codes. One shared
 * instance holds four DecimalFormat patterns with zero to three decimals, all truncating rather
 * than rounding. Each method picks a pattern and unit by range and magnitude, and decimal
 * separators follow the default locale.
 */
package com.soldarix.modbus.MPK25X;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

class FormatData {

    private static FormatData formatData;
    /**
     * Each pattern drops extra digits toward zero, so 1.239 with two decimals prints "1.23", never
     * "1.24".
     */
    private final DecimalFormat format0D, format1D, format2D, format3D;

    private FormatData() {
        format0D = new DecimalFormat("0");
        format0D.setRoundingMode(RoundingMode.DOWN);
        format1D = new DecimalFormat("0.0");
        format1D.setRoundingMode(RoundingMode.DOWN);
        format2D = new DecimalFormat("0.00");
        format2D.setRoundingMode(RoundingMode.DOWN);
        format3D = new DecimalFormat("0.000");
        format3D.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized FormatData getInstance() {

        if (formatData == null) {
            formatData = new FormatData();
        }

        return formatData;
    }

    /**
     * Ranges 0 to 2 show milliamps with two, one and no decimals; ranges 3 to 5 show amps. For
     * example range 0 with 0.012345 A gives 12.345 mA, truncated to "12.34 mA". Any other range
     * yields an empty string.
     */
    public String amps(int ampsRange, double amps) {
        String retorno;

        switch (ampsRange) {
            case 0:
                retorno = format2D.format(amps * 1000) + " mA";
                break;
            case 1:
                retorno = format1D.format(amps * 1000) + " mA";
                break;
            case 2:
                retorno = format0D.format(amps * 1000) + " mA";
                break;
            case 3:
                retorno = format2D.format(amps) + " A";
                break;
            case 4:
                retorno = format2D.format(amps) + " A";
                break;
            case 5:
                retorno = format1D.format(amps) + " A";
                break;
            default:
                retorno = "";
                break;
        }

        return retorno;
    }

    /**
     * Each current range has its own upper limits, above which "OVER" is shown, and the decimal
     * count shrinks as the value grows. A negative value prints "- - -". For range 2, 0.125 Ω
     * becomes "125.00 mΩ", 1.5 Ω becomes "1500.0 mΩ", and 2.2 Ω or more gives "OVER".
     */
    public String ohms(int model, int ampsRange, double ohms) {
        String retorno = "";

        if(ohms < 0) return "- - -";

        switch (ampsRange) {
            case 0:
                if(ohms < 200) {
                    retorno = format2D.format(ohms) + " Ω";
                }
                else if(ohms < 2200) {
                    retorno = format1D.format(ohms) + " Ω";
                }
                else
                    retorno = "OVER";

                break;
            case 1:
                if(ohms < 22) {
                    retorno = format3D.format(ohms) + " Ω";
                }
                else
                    retorno = "OVER";

                break;
            case 2:
                if(ohms < 0.2) {
                    retorno = format2D.format(ohms * 1000) + " mΩ";
                }
                else if(ohms < 2.2) {
                    retorno = format1D.format(ohms * 1000) + " mΩ";
                }
                else
                    retorno = "OVER";

                break;
            case 3:
                if(ohms <= 0.22) {
                    retorno = format2D.format(ohms * 1000) + " mΩ";
                }
                else
                    retorno = "OVER";

                break;
            case 4:
                if(ohms < 0.2) {
                    retorno = format2D.format(ohms * 1000) + " mΩ";
                }
                else if(ohms < 1.1) {
                    retorno = format1D.format(ohms * 1000) + " mΩ";
                }
                else
                    retorno = "OVER";

                break;
            case 5:
                if(ohms <= 0.0022) {
                    // Only model 257 keeps one decimal in the microohm band; other models show
                    // whole microohms, so 0.0015 Ω prints "1500.0 µΩ" on 257 and "1500 µΩ"
                    // otherwise.
                    if(model == 257)
                        retorno = format1D.format(ohms * 1000000) + " µΩ";
                    else
                        retorno = format0D.format(ohms * 1000000) + " µΩ";
                }
                else if(ohms <= 0.022) {
                    retorno = format3D.format(ohms * 1000) + " mΩ";
                }
                else if(ohms <= 0.22) {
                    retorno = format2D.format(ohms * 1000) + " mΩ";
                }
                else
                    retorno = "OVER";

                break;
            default:
                retorno = "OVER";
                break;
        }

        return retorno;
    }

    /**
     * tempRange is the upper display limit in Celsius; readings above it show "> limit", and
     * negatives clamp to 0 ºC or 32 ºF. In Fahrenheit the limit is converted and cast to int, so
     * 150 becomes "> 302 ºF". A unity other than 0 or 1 gives an empty string.
     */
    public String temperature(int tempRange, int unity, double temp) {
        String retorno = "";

        switch (unity) {
            case 0:
                //ºC
                if(temp > tempRange)
                    retorno = "> " + tempRange + " ºC";
                else if(temp < 0.0)
                    retorno = "0 ºC";
                else
                    retorno = format1D.format(temp) + " ºC";
                
                break;
            case 1:
                //ºF
                if(temp > tempRange)
                    retorno = "> " + (int)(tempRange * 1.8 + 32) + " ºF";
                else if(temp < 0.0)
                    retorno = "32 ºF";
                else
                    retorno = format1D.format((temp * 1.8) + 32) + " ºF";

                break;
        }

        return retorno;
    }

    /**
     * Below 1 V the value is shown in whole millivolts, so 0.4567 prints "456 mV"; from 1 V up it
     * is shown in volts with two decimals.
     */
    public String volts(float volts) {
        String retorno = "";

        if(volts < 1)
            retorno = format0D.format(volts * 1000) + " mV";
        else
            retorno = format2D.format(volts) + " V";

        return retorno;
    }

    /**
     * Codes 4, 2 and 1 map to "LOW", "OVER" and a waiting word chosen by the default locale's
     * language: Portuguese, then Spanish, otherwise English. Any other code, including 0, gives an
     * empty string.
     */
    public String statusAsString(int status) {

        String lang = Locale.getDefault().getLanguage().toLowerCase();

        switch (status) {
            case 4:
                return "LOW";
            case 2:
                return "OVER";
            case 1:
                if(lang.startsWith("pt")) return "Aguarde";
                if(lang.startsWith("es")) return "Aguardar";
                return "Wait";
            default:
                return "";
        }
    }

}
