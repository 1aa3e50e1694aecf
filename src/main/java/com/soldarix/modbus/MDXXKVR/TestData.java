/*
 * Holds one test record: device identity, id, number, date, mode, report texts, GPS fix,
 * capacitance, SVT and DD indices, PI and DAI results, and two time series, measurements and
 * dielectric discharge points. The single-item add methods filter by elapsed time and replace a
 * trailing point that has the same elapsed time. The list-taking add methods replace a whole
 * series instead. The map getters turn each series into a LinkedHashMap keyed by elapsed time, in
 * list order, for later use.
 */
package com.soldarix.modbus.MDXXKVR;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.NumberParser;
import com.soldarix.modbus.common.DielectricDischarge;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TestData {

    private final DeviceInfo deviceModel;
    private int id;
    private Date date;
    private int testNumber;
    private int mode;

    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    /**
     * These three start at -15, -1 and -1 and keep those values until their setters run. The
     * AsString methods pass the raw value to NumberParser, including these starting values.
     */
    private int capacitance = -15;
    private double svt = -1d;
    private double dd = -1d;

    /**
     * Both lists are returned live by their getters, and the list-taking add methods store the
     * caller's list itself, so changes made outside show up here.
     */
    private ArrayList<DielectricDischarge> dielectricDischarge = new ArrayList<>();
    private ArrayList<Measure> measurements = new ArrayList<>();
    /**
     * Final objects: setDAI and setPI copy result, timeA and timeB into them, so references
     * already handed out by getDAI and getPI see the new values.
     */
    private final ResultDAI dai;
    private final ResultPI pi;

    // GPS
    private double GpsLatitude = 0d;
    private double GpsAltitude = 0d;
    private double GpsLongitude = 0d;
    private double GpsAcuraccy = 0d;

    public TestData(DeviceInfo deviceModel) {
        this.deviceModel = deviceModel;
        dai = new ResultDAI();
        pi = new ResultPI();
    }

    /**
     * Builds the DeviceInfo here, taking its id from DeviceList's lookup of the model name.
     */
    public TestData(String model, String serialNumber) {
        deviceModel = new DeviceInfo(DeviceList.getIdByModel(model), model, serialNumber);
        dai = new ResultDAI();
        pi = new ResultPI();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceModel;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setTestNumber(int testNumber) {
        this.testNumber = testNumber;
    }

    public int getTestNumber() {
        return this.testNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString(String dateTimeFormat) {
        return NumberParser.getDateTimeAsString(date, dateTimeFormat);
    }

    public void addDielectricDischarge(DielectricDischarge dielectricDischarge) {
        int size;
        // Points with elapsed below 1 are dropped. Only the last point is checked for a repeat:
        // adding 1, 2, then another 2 leaves 1 and the newer 2. A point older than the last one is
        // still appended.
        if (dielectricDischarge.getElapsed() < 1) {
            return;
        }
        if (this.dielectricDischarge.size() > 0) {
            size = this.dielectricDischarge.size();
            int lastElapsedTime = this.dielectricDischarge.get(size - 1).getElapsed();
            if (dielectricDischarge.getElapsed() == lastElapsedTime) {
                this.dielectricDischarge.remove(size - 1);
            }
            this.dielectricDischarge.add(dielectricDischarge);
        } else {
            this.dielectricDischarge.add(dielectricDischarge);
        }
    }
    
    /**
     * Replaces the whole discharge series without the elapsed checks, so duplicates or points
     * below 1 can enter.
     */
    public void addDielectricDischarge(ArrayList<DielectricDischarge> dielectricDischarge) {
        this.dielectricDischarge = dielectricDischarge;
    }

    public void addMeasure(Measure measure) {
        int size;
        // Keeps only samples at 10 s or later whose elapsed time is a multiple of 5. For example,
        // 9 and 12 are dropped, 15 is kept, and a second 15 replaces the first.
        if (measure.getElapsed() < 10) {
            return;
        }
        // amostras a partir de 10 s, a cada 5 s
        if(measure.getElapsed()%5 != 0) {
            return;
        }
        if (measurements.size() > 0) {
            size = measurements.size();
            int lastElapsedTime = measurements.get(size - 1).getElapsed();
            if (measure.getElapsed() == lastElapsedTime) {
                measurements.remove(size - 1);
            }
            measurements.add(measure);
        } else {
            measurements.add(measure);
        }
    }

    /**
     * Swaps in the given list without the 10 s and 5 s filter.
     */
    public void addMeasument(ArrayList<Measure> listaMeasuraments) {
        measurements = listaMeasuraments;
    }

    /**
     * The argument must be non-null, since its getters are called; its fields are copied, not its
     * reference.
     */
    public void setDAI(ResultDAI dai) {
        this.dai.setResult(dai.getResult());
        this.dai.setTimeA(dai.getTimeA());
        this.dai.setTimeB(dai.getTimeB());
    }

    public void setPI(ResultPI pi) {
        this.pi.setResult(pi.getResult());
        this.pi.setTimeA(pi.getTimeA());
        this.pi.setTimeB(pi.getTimeB());
    }

    public int getID() {
        return id;
    }

    public DielectricDischarge getDielectricDischargeAt(int index) {
        return this.dielectricDischarge.get(index);
    }

    public int getDielectricDischargeSize() {
        return dielectricDischarge.size();
    }

    public ArrayList<DielectricDischarge> getDielectricDischarge() {
        return dielectricDischarge;
    }
    
    public Measure getMeasureAt(int index) {
        return measurements.get(index);
    }

    public Measure getMeasureLast() {
        // On an empty list size()-1 is -1, so ArrayList.get throws IndexOutOfBoundsException.
        return measurements.get(measurements.size()-1);
    }
    
    public int size() {
        return measurements.size();
    }

    public ArrayList<Measure> getMeasure() {
        return measurements;
    }

    public Map<Integer, Double> getOhmMap() {
        // Overrange measures map to positive infinity instead of the stored ohms. If elapsed times
        // repeat, which can happen after addMeasument, the later value overwrites the earlier one
        // but keeps the first key position.
        Map<Integer, Double> map = new LinkedHashMap<>();
        measurements.forEach((measure) -> {
            map.put(measure.getElapsed(), measure.isOverrange() ? Double.POSITIVE_INFINITY : measure.getOhms());
        });
        return map;
    }

    public Map<Integer, Double> getAmpMap() {
        // Overrange measures map to 0, which matches the "0 A" text Measure gives them.
        Map<Integer, Double> map = new LinkedHashMap<>();
        measurements.forEach((measure) -> {
            map.put(measure.getElapsed(), measure.isOverrange() ? 0d : measure.getAmps());
        });
        return map;
    }

    public Map<Integer, Double> getVoltMap() {
        Map<Integer, Double> map = new LinkedHashMap<>();
        measurements.forEach((e) -> {
            map.put(e.getElapsed(), (double) e.getVolts());
        });
        return map;
    }

    public Map<Integer, Double> getIDDMap() {
        // Discharge currents keyed by elapsed time, with the same overwrite rule for repeated
        // times as the measurement maps.
        Map<Integer, Double> map = new LinkedHashMap<>();
        dielectricDischarge.forEach((e) -> {
            map.put(e.getElapsed(), e.getAmps());
        });
        return map;
    }

    public ResultDAI getDAI() {
        return dai;
    }

    public ResultPI getPI() {
        return pi;
    }

    /**
     * Atualiza o último ponto de medida. O último ponto existente, se houver, é
     * removido e a nova medida é adicionada no seu lugar.
     *
     * @param measure nova medida a ser atualizada.
     */
    public void updateLastMeasure(Measure measure) {
        // Unlike addMeasure, this applies no elapsed-time filter and does not compare times, so it
        // replaces whatever sample is last.
        int size = this.measurements.size();
        if (size > 0) {
            this.measurements.remove(size - 1);
        }
        this.measurements.add(measure);
    }

    public int getCapacitance() {
        return capacitance;
    }

    public String getCapacitanceAsString() {
        return NumberParser.getCapacitanceAsString(capacitance);
    }

    public void setCapacitance(int capacitance) {
        this.capacitance = capacitance;
    }

    public double getSVT() {
        return svt;
    }

    public String getSVTString() {
        return NumberParser.getIndexAsString(svt);
    }

    public void setSVT(double svt) {
        this.svt = svt;
    }

    public double getDD() {
        return dd;
    }

    public String getDDString() {
        return NumberParser.getIndexAsString(dd);
    }

    public void setDD(double dd) {
        this.dd = dd;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return the GpsLatitude
     */
    public double getGpsLatitude() {
        return GpsLatitude;
    }

    /**
     * @return the GPSAltitude
     */
    public double getGpsAltitude() {
        return GpsAltitude;
    }

    /**
     * @return the GpsLongitude
     */
    public double getGpsLongitude() {
        return GpsLongitude;
    }

    /**
     * @return the GpsAcuraccy
     */
    public double getGpsAcuraccy() {
        return GpsAcuraccy;
    }

    public String getGpsLongitudeAsString() {
        // All four GPS strings are empty whenever accuracy is exactly 0, even if coordinates were
        // set.
        return GpsAcuraccy != 0d ? GpsLongitude+"" : "";
    }
    public String getGpsLatitudeAsString() {
        return GpsAcuraccy != 0d ? GpsLatitude+"" : "";
    }

    public String getGpsAltitudeAsString() {
        return GpsAcuraccy != 0d ? String.format("%.1f m", GpsAltitude) : "";
    }
    public String getGpsAccuracyAsString() {
        // String.format uses the default locale, so an accuracy of 2.0 may show as "± 2.0 m" or
        // with a comma.
        return GpsAcuraccy != 0d ? String.format("± %.1f m", GpsAcuraccy) : "";
    }

    /**
     * @param GpsLatitude the GpsLatitude to set
     */
    public void setGpsLatitude(double GpsLatitude) {
        this.GpsLatitude = GpsLatitude;
    }

    /**
     * @param GpsAltitude the GPSAltitude to set
     */
    public void setGpsAltitude(double GpsAltitude) {
        this.GpsAltitude = GpsAltitude;
    }

    /**
     * @param GpsLongitude the GpsLongitude to set
     */
    public void setGpsLongitude(double GpsLongitude) {
        this.GpsLongitude = GpsLongitude;
    }

    /**
     * @param GpsAcuraccy the GpsAcuraccy to set
     */
    public void setGpsAcuraccy(double GpsAcuraccy) {
        this.GpsAcuraccy = GpsAcuraccy;
    }

    public String getReportTitle() {
        return this.reportTitle;
    }
    public String getReportDescription() {
        return this.reportDescription;
    }
    public String getReportConclusion() {
        return this.reportConclusion;
    }
    public void setReportTitle(String title) {
        this.reportTitle = title;
    }
    public void setReportDescription(String desc) {
        this.reportDescription = desc;
    }
    public void setReportConclusion(String conc) {
        this.reportConclusion = conc;
    }
}
