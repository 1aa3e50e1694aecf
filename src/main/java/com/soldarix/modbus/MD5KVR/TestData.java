/*
 * Holds the results of one test run and reports each change to observers with an integer code.
 * Measurements and discharge readings arrive one at a time or as whole lists. A single reading
 * replaces the last entry when its elapsed time repeats. DAI, PI, capacitance, SVT, DD and mode
 * each have a setter that stores the value and then notifies with its own code. ID, device copy,
 * GPS position and report text are stored without notification, and notifyAllFields sends every
 * code in turn.
 */
package com.soldarix.modbus.MD5KVR;

import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;
import com.soldarix.modbus.MD15KVR.Measurement;

import java.util.ArrayList;

public class TestData extends com.soldarix.modbus.TestData
{
    /**
     * Codes passed to notifyObservers to tell which part changed. These are all non-negative,
     * while notifyAllFields uses -1 to -7 for base class fields.
     */
    public static final int CHANGED_MEASUREMENT_LIST = 0;
    public static final int CHANGED_MEASUREMENT_ADDED = 1;
    public static final int CHANGED_DAI = 2;
    public static final int CHANGED_PI = 3;
    public static final int CHANGED_SVT = 4;
    public static final int CHANGED_CAP = 5;
    public static final int CHANGED_DD = 6;
    public static final int CHANGED_MODE = 7;
    public static final int CHANGED_IDD_LAST = 8;
    public static final int CHANGED_IDD_LIST = 9;

    private int id;
    private Device device;
    private ArrayList<Measurement> measurements; // Measurement List for Basic Information
    private int capacitance = -15; // -15 Means Not Measured Yet
    private double svt = -0.1; // -0.1  Means Not Measured Yet
    private double dd = -0.1; // -0.1  Means Not Measured Yet
    private int mode;
    private ArrayList<DielectricDischarge> dielectricDischarge;
    private double GpsLatitude = 0.0;
    private double GpsAltitude = 0.0;
    private double GpsLongitude = 0.0;
    private double GpsAcuraccy = 0.0;
    
    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    /**
     * Final and never replaced: setDAI and setPI copy values into them, so a reference from getDAI
     * or getPI keeps showing the latest result.
     */
    private final ResultDAI dai;
    private final ResultPI pi;

    protected FormatData formatData;

    public TestData()
    {
    	this.firmwareFull = "1";
    	
    	this.measurements = new ArrayList<Measurement>();
    	this.dielectricDischarge = new ArrayList<DielectricDischarge>();

        this.dai = new ResultDAI();
        this.pi = new ResultPI();
        
        // Same-package FormatData, so formatting here uses OVERRANGE 5.
        this.formatData = new FormatData();
    }

    public TestData(String model, String serial)
    {
    	// Runs the no-argument constructor first so the lists, results and formatter exist before
    	// model and serial are set.
    	this();

        this.model = model;
        this.serial = serial;
    }
    
    public void setID(int id)
    {
    	this.id = id;
    }

    public void setDevice(Device d)
    {
    	// Builds a fresh Device and copies selected fields from d one by one. d itself is not
    	// kept, and any Device field not copied here keeps a new Device's value.
    	this.device = new Device();
    	
    	this.device.setDate(d.getDate());
    	this.device.setDateFormat(d.getDateFormat());
    	this.device.setOperationMode(d.getOperationMode());

    	this.device.setParamManual(d.getParamManual());
    	this.device.setParamRamp(d.getParamRamp());
    	this.device.setParamSVT(d.getParamSVT());
    	this.device.setParamTimer(d.getParamTimer());

    	this.device.setManualVoltage(d.getManualVoltage());
    	this.device.setTimeFormat(d.getTimeFormat());
    }

    public void addDielectricDischarge(DielectricDischarge dd)
    {
    	// Readings with elapsed below 1 are dropped without any notification.
    	if(dd.getElapsed() < 1)
    		return;
    	
    	if(dielectricDischarge.size() > 0)
    	{
    		// Only the last entry is compared. With elapsed 1,2,3 a new 3 replaces the old 3, but
    		// a new 2 is appended after it.
    		int index = dielectricDischarge.size() - 1;
    		int lastElapsed = ((DielectricDischarge)dielectricDischarge.get(index)).getElapsed();
    		// Same elapsed time replaces the last entry
    		if (dd.getElapsed() == lastElapsed)
    			dielectricDischarge.remove(index);
    		
    		dielectricDischarge.add(dd);
    	}
    	else
    	{
    		dielectricDischarge.add(dd);
    	}

    	setChanged();
        // CHANGED_IDD_LAST tells observers that only the last entry changed, unlike
        // CHANGED_IDD_LIST for a whole new list.
        notifyObservers(CHANGED_IDD_LAST);
    }

    public void addDielectricDischarge(ArrayList<DielectricDischarge> dd)
    {
    	// Stores the caller's list itself, so later changes to it show here. It must not be null,
    	// since the size and get methods call into it.
    	this.dielectricDischarge = dd;

    	setChanged();
        notifyObservers(CHANGED_IDD_LIST);
    }

    public void addMeasument(Measurement m)
    {
    	// Same replace-last rule as discharge readings, but with no minimum elapsed, so elapsed 0
    	// is kept.
    	if(measurements.size() > 0)
    	{
    		int index = measurements.size() - 1;
    		int lastElapsed = ((Measurement)measurements.get(index)).getElapsed();
    		// Same elapsed time replaces the last entry
    		if (m.getElapsed() == lastElapsed)
    			measurements.remove(index);
    		measurements.add(m);
    	}
    	else
    	{
    		measurements.add(m);
    	}

    	setChanged();
        notifyObservers(CHANGED_MEASUREMENT_ADDED);
    }

    public void addMeasument(ArrayList<Measurement> m)
    {
    	// Keeps the caller's list itself, as the discharge overload does, and it must not be null.
    	measurements = m;

    	setChanged();
        notifyObservers(CHANGED_MEASUREMENT_LIST);
    }

    public void setDAI(ResultDAI dai)
    {
    	// Copies the result and both times rather than keeping the argument; setPI does the same.
    	this.dai.setResult(dai.getResult());
    	this.dai.setTimeA(dai.getTimeA());
    	this.dai.setTimeB(dai.getTimeB());
    	
        setChanged();
        notifyObservers(CHANGED_DAI);
    }
    
    public void setPI(ResultPI pi)
    {
    	this.pi.setResult(pi.getResult());
    	this.pi.setTimeA(pi.getTimeA());
    	this.pi.setTimeB(pi.getTimeB());
    	
        setChanged();
        notifyObservers(CHANGED_PI);
    }

    public int getID()
    {
        return this.id;
    }
    
    public Device getDevice()
    {
    	return device;
    }
    
    public DielectricDischarge getDielectricDischargeAt(int index)
    {
        return this.dielectricDischarge.get(index);
    }

    public int getDielectricDischargeSize()
    {
    	return this.dielectricDischarge.size();
    }
    
    public ArrayList<DielectricDischarge> getDielectricDischarge()
    {
        return this.dielectricDischarge;
    }
    
    public Measurement getMeasurementAt(int index)
    {
        return this.measurements.get(index);
    }
    
    public Measurement getMeasurementLast()
    {
    	// Needs at least one measurement; on an empty list get(-1) throws
    	// IndexOutOfBoundsException.
    	return this.measurements.get(this.measurements.size() - 1);
    }
    
    public int size()
    {
    	return this.measurements.size();
    }
    
    public ArrayList<Measurement> getMeasurement()
    {
    	return this.measurements;
    }

    public ResultDAI getDAI()
    {
    	return dai;
    }

    public ResultPI getPI()
    {
    	return pi;
    }

    public void updateLastMeasument(Measurement m)
    {
    	// Replaces the last entry whatever its elapsed time, or just adds when the list is empty.
    	// It reports with the same code as addMeasument.
    	int lastSize = measurements.size();
    	if(lastSize > 0)
        	measurements.remove(lastSize - 1);
    	
    	measurements.add(m);

    	setChanged();
        notifyObservers(CHANGED_MEASUREMENT_ADDED);
    }
    
    public int getCapacitance()
    {
    	return this.capacitance;
    }
    
    /**
     * Each of the capacitance, SVT, DD and mode setters stores its value unchecked and notifies
     * with its own code. Storing the not-measured sentinels (-15, -0.1) notifies too.
     */
    public void setCapacitance(int cap)
    {
    	this.capacitance = cap;

	    setChanged();
	    notifyObservers(CHANGED_CAP);
    }
    
    public double getSVT()
    {
    	return this.svt;
    }
    
    public void setSVT(double svt)
    {
    	this.svt = svt;

	    setChanged();
	    notifyObservers(CHANGED_SVT);
    }
    
    public double getDD()
    {
    	return this.dd;
    }
    
    public void setDD(double dd)
    {
    	this.dd = dd;

	    setChanged();
	    notifyObservers(CHANGED_DD);
    }
    
    public int getMode()
    {
    	return this.mode;
    }
    
    public void setMode(int mode)
    {
    	this.mode = mode;

	    setChanged();
	    notifyObservers(CHANGED_MODE);
    }
    
    public double getGpsLatitude()
    {
    	return GpsLatitude;
    }
    
    public double getGpsAltitude()
    {
    	return GpsAltitude;
    }
    
    public double getGpsLongitude()
    {
    	return GpsLongitude;
    }
    
    public double getGpsAcuraccy()
    {
    	return GpsAcuraccy;
    }
    
    /**
     * GPS and report setters only store the value; no code tells observers of them.
     */
    public void setGpsLatitude(double GpsLatitude)
    {
    	this.GpsLatitude = GpsLatitude;
    }
    
    public void setGpsAltitude(double GpsAltitude)
    {
    	this.GpsAltitude = GpsAltitude;
    }
    
    public void setGpsLongitude(double GpsLongitude)
    {
    	this.GpsLongitude = GpsLongitude;
    }
    
    public void setGpsAcuraccy(double GpsAcuraccy)
    {
    	this.GpsAcuraccy = GpsAcuraccy;
    }
    
    public String getReportTitle()
    {
    	return this.reportTitle;
    }
    
    public String getReportDescription()
    {
    	return this.reportDescription;
    }
    
    public String getReportConclusion()
    {
    	return this.reportConclusion;
    }
    
    public void setReportTitle(String reportTitle)
    {
    	this.reportTitle = reportTitle;
    }
    
    public void setReportDescription(String reportDescription)
    {
    	this.reportDescription = reportDescription;
    }
    
    public void setReportConclusion(String reportConclusion)
    {
    	this.reportConclusion = reportConclusion;
    }
    
    /**
     * Sends -1 to -7 first, then the list and result codes, each with its own setChanged as every
     * notification here has. CHANGED_MEASUREMENT_ADDED and CHANGED_IDD_LAST are not sent, so
     * observers get the whole-list codes instead.
     */
    @Override
    public void notifyAllFields()
    {
    	// Negative codes cover the base class fields
		setChanged();
	    notifyObservers(-1);
	    
		setChanged();
	    notifyObservers(-2);
	    
		setChanged();
	    notifyObservers(-3);
	    
		setChanged();
	    notifyObservers(-4);
	    
		setChanged();
	    notifyObservers(-5);
	    
		setChanged();
	    notifyObservers(-6);
	    
		setChanged();
	    notifyObservers(-7);
	    
		setChanged();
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
