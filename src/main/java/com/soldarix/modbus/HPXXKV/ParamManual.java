/*
 * Holds manual-mode limits for maximum voltage and maximum current, both starting at zero.
 * getMaxAmpsAsString passes its second argument to ampsConfig as the range. For example, 5 with
 * device 60000 and range 7 gives "5 mA", while device 80000 gives "5 µA".
 */
package com.soldarix.modbus.HPXXKV;

public class ParamManual {

    private int maxVolts = 0;
    private int maxAmps = 0;

    public int getMaxVolts() {
        return maxVolts;
    }

    public String getMaxKiloVoltsAsString() {
        return FormatData.kiloVolts(maxVolts);
    }

    public String getMaxVoltsAsString() {
        return maxVolts + " V";
    }

    public int getMaxAmps() {
        return maxAmps;
    }

    public String getMaxAmpsAsString(int maxDeviceVolts, int maxVoltsAutorange) {
        return FormatData.ampsConfig(maxAmps, maxDeviceVolts, maxVoltsAutorange);
    }

    public void setMaxVolts(int maxOutVolts) {
        this.maxVolts = maxOutVolts;
    }

    public void setMaxAmps(int maxAmps) {
        this.maxAmps = maxAmps;
    }

}
