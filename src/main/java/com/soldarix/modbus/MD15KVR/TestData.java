/*
 * Holds the readings of one insulation test: a list of measurements, a list of dielectric
 * discharge samples, DAI and PI results, and capacitance, SVT, DD and mode values, along with GPS
 * and report text. Setters that change test data call setChanged() and then notifyObservers with
 * one of the CHANGED_ codes, so observers can tell which part changed and re-read it through the
 * getters. The single-item add methods keep the lists free of consecutive entries that share an
 * elapsed time. GPS and report setters send no notification.
 */
package com.soldarix.modbus.MD15KVR;

import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.util.ArrayList;

public class TestData extends com.soldarix.modbus.TestData {

    private int id;
    private Device device;
    /**
     * Replaced wholesale by the list overload of addDielectricDischarge, so it can be a list the
     * caller still holds.
     */
    private ArrayList<DielectricDischarge> dielectricDischarge;
    private ArrayList<Measurement> measurements;
    
    /**
     * Final, so setDAI and setPI copy values into these objects and references returned by getDAI
     * and getPI stay current.
     */
    private final ResultDAI dai;
    private final ResultPI pi;
    protected FormatData formatData;

    /**
     * These starting values remain until the matching setter is called.
     */
    private int capacitance=-15;
    private double svt=-0.1;
    private double dd=-0.1;
    private int mode;

    /**
     * GPS and report fields change without notifying observers.
     */
    private double GpsLatitude=0.0;
    private double GpsAltitude=0.0;
    private double GpsLongitude=0.0;
    private double GpsAcuraccy=0.0;

    private String reportTitle="";
    private String reportDescription="";
    private String reportConclusion="";

    /**
     * Integer codes passed to notifyObservers (autoboxed) to say what changed; values 0 to 9 are
     * distinct.
     */
    public final static int CHANGED_MEASUREMENT_LIST    = 0;
    public final static int CHANGED_MEASUREMENT_ADDED   = 1;
    public final static int CHANGED_DAI                 = 2;
    public final static int CHANGED_PI                  = 3;
    public final static int CHANGED_SVT                 = 4;
    public final static int CHANGED_CAP                 = 5;
    public final static int CHANGED_DD                  = 6;
    public final static int CHANGED_MODE                = 7;
    public final static int CHANGED_IDD_LAST            = 8;
    public final static int CHANGED_IDD_LIST            = 9;

    public TestData(){
        super();
        this.firmwareFull="1";
        dielectricDischarge = new ArrayList<DielectricDischarge>();
        measurements = new ArrayList<Measurement>();
        dai = new ResultDAI();
        pi = new ResultPI();
        this.formatData = new FormatData();
    }

    public TestData(String model, String serial){
        // Runs the no-argument constructor first, so the lists, results and formatData exist
        // before model and serial are set.
        this();
        this.model = model;
        this.serial = serial;
    }

    public void setID(int id){
        this.id = id;
    }

    public void setDevice(Device d){
        // Builds a new Device and copies nine properties from d instead of storing d itself, so
        // later changes to d do not show here; d must not be null.
        this.device = new Device();
        this.device.setDate(d.getDate());
        this.device.setDateFormat(d.getDateFormat());
        this.device.setOperationMode(d.getOperationMode());
        this.device.setParamManual(d.getParamManual());
        this.device.setParamRamp(d.getParamRamp());
        this.device.setParamSVT(d.getParamSVT());
        this.device.setParamTimer(d.getParamTimer());
        this.device.setTestVoltage(d.getTestVoltage());
        this.device.setTimeFormat(d.getTimeFormat());
    }

    public void addDielectricDischarge(DielectricDischarge item){

        // Samples with elapsed 0 or negative are dropped and no notification is sent.
        if (item.getElapsed() < 1)  // Ignore entries with elapsed < 1
            return;

        // Only the last entry is compared: with elapsed values [1, 2], adding elapsed 2 removes
        // the old 2 and appends the new one, giving [1, 2]; adding 3 gives [1, 2, 3].
        if (this.dielectricDischarge.size() > 0){
            int index = this.dielectricDischarge.size()-1;
            int ts = this.dielectricDischarge.get(index).getElapsed();
            if(item.getElapsed() == ts){
                this.dielectricDischarge.remove(index);
            }

            this.dielectricDischarge.add(item);

        } else {
            this.dielectricDischarge.add(item);
        }

        setChanged();
        notifyObservers(CHANGED_IDD_LAST);
    }

    public void addDielectricDischarge(ArrayList<DielectricDischarge> btnData) {
        // Stores the caller's list by reference, so later single-item adds modify that same list.
        this.dielectricDischarge = btnData;
        setChanged();
        notifyObservers(CHANGED_IDD_LIST);
    }

    public void addMeasument(Measurement item){

        // Same replace-last-on-equal-elapsed rule as the discharge list, but with no filter on
        // elapsed, so 0 or negative values are kept.
        if (this.measurements.size() > 0){
            int i = this.measurements.size()-1;
            int ts = this.measurements.get(i).getElapsed();
            if(item.getElapsed() == ts){
                this.measurements.remove(i);
            }
            this.measurements.add(item);
        }else {
            this.measurements.add(item);
        }

        setChanged();
        notifyObservers(CHANGED_MEASUREMENT_ADDED);
    }

    public void addMeasument(ArrayList<Measurement> btnData){
        this.measurements=btnData;
        setChanged();
        notifyObservers(CHANGED_MEASUREMENT_LIST);
    }

    public void setDAI(ResultDAI item){
        // Copies result and both times into the existing dai object instead of replacing it; item
        // must not be null.
        this.dai.setResult(item.getResult());
        this.dai.setTimeA(item.getTimeA());
        this.dai.setTimeB(item.getTimeB());

        setChanged();
        notifyObservers(CHANGED_DAI);
    }

    public void setPI(ResultPI item){
        this.pi.setResult(item.getResult());
        this.pi.setTimeA(item.getTimeA());
        this.pi.setTimeB(item.getTimeB());

        setChanged();
        notifyObservers(CHANGED_PI);
    }

    public int getID(){
        return this.id;
    }

    public Device getDevice(){
        return this.device;
    }

    public DielectricDischarge getDielectricDischargeAt(int index){
        return this.dielectricDischarge.get(index);
    }

    public int getDielectricDischargeSize(){
        return this.dielectricDischarge.size();
    }

    public ArrayList<DielectricDischarge> getDielectricDischarge(){
        return this.dielectricDischarge;
    }

    public Measurement getMeasurementAt(int index){
        return this.measurements.get(index);
    }

    public Measurement getMeasurementLast(){
        // Throws IndexOutOfBoundsException when no measurement has been added.
        return this.measurements.get(this.measurements.size()-1);
    }

    /**
     * Counts measurements only, not dielectric discharge samples.
     */
    public int size(){
        return this.measurements.size();
    }

    public ArrayList<Measurement> getMeasurement(){
        // Returns the live list; changes made through it send no notification.
        return this.measurements;
    }

    public ResultDAI getDAI(){
        return this.dai;
    }

    public ResultPI getPI(){
        return this.pi;
    }

    public void updateLastMeasument(Measurement item){

        // Replaces the last measurement regardless of its elapsed time; on an empty list the item
        // is simply appended.
        int index = this.measurements.size();
        if (index > 0){
            this.measurements.remove(index-1);
        }
        this.measurements.add(item);
        setChanged();
        // Sends the same code as addMeasument, so observers treat a replacement like an addition.
        notifyObservers(CHANGED_MEASUREMENT_ADDED);
    }

    public int getCapacitance(){
        return this.capacitance;
    }

    public void setCapacitance(int cap){
        this.capacitance=cap;
        setChanged();
        notifyObservers(CHANGED_CAP);
    }

    public double getSVT(){
        return this.svt;
    }

    public void setSVT(double svt){
        this.svt=svt;
        setChanged();
        notifyObservers(CHANGED_SVT);
    }

    public double getDD(){
        return this.dd;
    }

    public void setDD(double dd){
        this.dd=dd;
        setChanged();
        notifyObservers(CHANGED_DD);
    }

    public int getMode(){
        return this.mode;
    }

    public void setMode(int mode){
        this.mode=mode;
        setChanged();
        notifyObservers(CHANGED_MODE);
    }


    public double getGpsLatitude(){
        return this.GpsLatitude;
    }

    public double getGpsAltitude(){
        return this.GpsAltitude;
    }

    public double getGpsLongitude(){
        return this.GpsLongitude;
    }

    public double getGpsAcuraccy(){ return this.GpsAcuraccy; }

    public void setGpsLatitude(double latitude){
        this.GpsLatitude=latitude;
    }

    public void setGpsAltitude(double altitude){
        this.GpsAltitude=altitude;
    }

    public void setGpsLongitude(double longitude){
        this.GpsLongitude=longitude;
    }

    public void setGpsAcuraccy(double acuraccy) {
        this.GpsAcuraccy=acuraccy;
    }

    public String getReportTitle(){

        return this.reportTitle;
    }

    public String getReportDescription(){
        return this.reportDescription;
    }

    public String getReportConclusion(){
        return this.reportConclusion;
    }

    public void setReportTitle(String title){
        this.reportTitle=title;
    }

    public void setReportDescription(String description){
        this.reportDescription=description;
    }

    public void setReportConclusion(String conclusion){
        this.reportConclusion=conclusion;
    }

    @Override
    public void notifyAllFields() {
        // Sends seven negative codes first, before the class's own codes.
        setChanged();
        notifyObservers(Integer.valueOf(-1));

        setChanged();
        notifyObservers(Integer.valueOf(-2));

        setChanged();
        notifyObservers(Integer.valueOf(-3));

        setChanged();
        notifyObservers(Integer.valueOf(-4));

        setChanged();
        notifyObservers(Integer.valueOf(-5));

        setChanged();
        notifyObservers(Integer.valueOf(-6));

        setChanged();
        notifyObservers(Integer.valueOf(-7));

        setChanged();
        // Resends list and value codes but not CHANGED_MEASUREMENT_ADDED or CHANGED_IDD_LAST, so
        // observers rebuild from whole lists instead of single entries.
        notifyObservers(CHANGED_MEASUREMENT_LIST);

        setChanged();
        notifyObservers(CHANGED_IDD_LIST);

        setChanged();
        notifyObservers(CHANGED_DAI);

        setChanged();
        notifyObservers(CHANGED_PI);

        setChanged();
        notifyObservers(CHANGED_SVT);

        setChanged();
        notifyObservers(CHANGED_CAP);

        setChanged();
        notifyObservers(CHANGED_DD);

        setChanged();
        notifyObservers(CHANGED_MODE);

    }
}
