package com.soldarix.bluelogg.devices.EM40XX;

/**
 * One EM4058 test reading: the EM4050 reading plus the five results of a frequency scan, all as
 * display text.
 */
public class MeasureAndroid extends com.soldarix.bluelogg.devices.EM4050.MeasureAndroid {

    private String result270Hz = "";
    private String result570Hz = "";
    private String result870Hz = "";
    private String result1170Hz = "";
    private String result1470Hz = "";

    public MeasureAndroid(int testNumber) {
        super(testNumber);
    }

    public String getResult270Hz() {
        return result270Hz;
    }

    public void setResult270Hz(String result270Hz) {
        this.result270Hz = result270Hz;
    }

    public String getResult570Hz() {
        return result570Hz;
    }

    public void setResult570Hz(String result570Hz) {
        this.result570Hz = result570Hz;
    }

    public String getResult870Hz() {
        return result870Hz;
    }

    public void setResult870Hz(String result870Hz) {
        this.result870Hz = result870Hz;
    }

    public String getResult1170Hz() {
        return result1170Hz;
    }

    public void setResult1170Hz(String result1170Hz) {
        this.result1170Hz = result1170Hz;
    }

    public String getResult1470Hz() {
        return result1470Hz;
    }

    public void setResult1470Hz(String result1470Hz) {
        this.result1470Hz = result1470Hz;
    }

    /**
     * The eleven columns of the report table: number, date, type, distance, frequency, result
     * and the five scan results.
     */
    @Override
    public String[] getAll() {
        return new String[]{getTestNumber() + "", getTestDate(), getTestType(), getDistance(), getFrequency(), getResult(),
                result270Hz, result570Hz, result870Hz, result1170Hz, result1470Hz};
    }
}
