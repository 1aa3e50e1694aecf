package com.soldarix.modbus.HPXXKV;

import com.soldarix.modbus.NumberParser;

public class FormatData {

    /**
     * Converte a tensão informada em V para kV.<br>
     * Se a tensão for menor que 10 kV usa com duas casas decimais, senão usa com 1 casa decimal.
     */
    public static String kiloVolts(int volts) {
        // Below 10 kV two decimals are kept and above it one, e.g. 9500 V gives 9.50 kV and 12000
        // V gives 12.0 kV.
        if (volts < 10000) {
            return NumberParser.format2D.format((double) volts / 1000D) + " kV";
        }
        return NumberParser.format1D.format((double) volts / 1000D) + " kV";
    }

    /**
     * Same thresholds as the int overload, for fractional volts.
     */
    public static String kiloVolts(double volts) {
        if (volts < 10000) {
            return NumberParser.format2D.format(volts / 1000D) + " kV";
        }
        return NumberParser.format1D.format(volts / 1000D) + " kV";
    }

    public static String dischargeVoltage(double volts) {
        // At or below 100 V the value is never shown, only the bound.
        if (volts > 100) {
            return NumberParser.format2D.format(volts / 1000D) + " kV";
        }
        return "< 100 V";
    }

    /**
     * Define uma notação para a corrente configurada:
     * mA para o equipamento de 60 kV com faixa menor que 8, senão uA.<br>
     * Relação: 1 mA = 1000 uA
     */
    public static String ampsConfig(int amps, int maxDeviceVolts, int maxVoltsconfig) {
        // The number is never scaled, only the unit label changes.
        if ((maxVoltsconfig < 8) && (maxDeviceVolts == 60000)) {
            return amps + " mA";
        }
        return amps + " µA";
    }

    /**
     * Formata a corrente medida (em A) como mA ou uA,
     * conforme o equipamento, a faixa de corrente e o valor medido.<br>
     * Relação: 1 mA = 1000 uA
     */
    public static String amps(double amps, int maxDeviceVolts, int currentRange) {
        // Input is in amperes, so dividing by 0.001 gives mA, e.g. 0.0012 A gives 1.20 mA; ranges
        // 12 and up, or any device other than 60 kV, always use mA.
        if ((currentRange >= 12) || (maxDeviceVolts != 60000)) {
            return NumberParser.format2D.format(amps / 0.001D) + " mA";
        }
        if ((currentRange <= 8) && (currentRange >= 7)) {
            // For ranges 7 and 8, anything below 50 µA is hidden behind the bound.
            if (amps < 0.00005D) {
                return "< 50 µA";
            }
            // Up to 0.95 mA whole µA are shown, e.g. 0.00042 A gives 420 µA.
            if (amps <= 0.00095D) {
                return NumberParser.format0D.format(amps / 0.000001D) + " µA";
            }
            return NumberParser.format2D.format(amps / 0.001D) + " mA";
        }
        // Ranges 2 to 6 and 9 to 11 switch to mA above 0.95 mA, with no lower cutoff.
        if (((currentRange <= 11) && (currentRange >= 9)) || ((currentRange <= 6) && (currentRange >= 2))) {
            if (amps > 0.00095D) {
                return NumberParser.format2D.format(amps / 0.001D) + " mA";
            }
            return NumberParser.format0D.format(amps / 0.000001D) + " µA";
        }
        // Range 1 and below fall back to mA.
        return NumberParser.format2D.format(amps / 0.001D) + " mA";
    }
}
