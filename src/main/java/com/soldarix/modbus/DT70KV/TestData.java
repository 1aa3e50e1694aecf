/*
 * Holds one glove test record for observers: test number, date, glove class and serial, test mode,
 * result code, GPS position, report texts and a time-ordered list of Measurement samples. Many
 * setters store a value only when it differs and then call setChanged and notifyObservers with a
 * Changed tag naming the field, so observers can refresh just that part. Others, such as the ID,
 * standard, report texts, memory map, model, serial, firmware and hardware setters, store without
 * notifying. setTestResult must run before the status getters, because they read the bit array it
 * builds. The current and voltage maps are keyed by elapsed seconds.
 */
package com.soldarix.modbus.DT70KV;

import com.soldarix.modbus.MUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;

public class TestData extends com.soldarix.modbus.TestData {

    public static final int STATS_OK = 0, STATS_WAIT = 1, STATS_OVERRANGE = 2, STATS_INVALID = 4;

    /**
     * Starts false in the constructor and changes only through isIncomplete(boolean).
     */
    private boolean isIncomplete;

    private Date date;
    private String reportTitle = "", reportDescription = "", reportConclusion = "",
            gloveSerial = "";

    /**
     * All start at -1, so the first call of a guarded setter with any other value always notifies.
     */
    private long id = -1;
    private int testNumber = -1, gloveClass = -1, testResult = -1, memoryMap = -1, testMode = -1, standardId = -1;

    /**
     * Kept in arrival order; addMeasument(ArrayList) installs the caller's list object itself, so
     * later changes to that list show up here.
     */
    private ArrayList<Measurement> measurements = new ArrayList<>();

    private double GpsLatitude = 0, GpsAltitude = 0, GpsLongitude = 0, GpsAcuraccy = 0;

    /**
     * Null until setTestResult runs; getStatusSpark, getStatusOvercurrent and getPassFailResult
     * index it and throw NullPointerException before then.
     */
    private boolean[] PASS_FAIL_RESULT;

    /**
     * Observer registration and the RESET notice happen only for a non-null observer; with null
     * the object is built without any notification.
     */
    public TestData(Observer o, String model, String serial) {
        this.model = model;
        this.serial = serial;
        isIncomplete = false;

        if (o != null) {
            addObserver(o);
            setChanged();
            notifyObservers(Changed.RESET);
        }
    }


    public void isIncomplete(boolean isIncomplete) {
        this.isIncomplete = isIncomplete;
    }

    public void setFileReadyToSave() {
        // A null or empty list reports FILE_NOT_READY_TO_SAVE, otherwise FILE_READY_TO_SAVE;
        // unlike the field setters it notifies on every call, even when nothing changed.
        if (measurements == null || measurements.isEmpty() || measurements.size() <= 0) {
            setChanged();
            notifyObservers(Changed.FILE_NOT_READY_TO_SAVE);
        } else {
            setChanged();
            notifyObservers(Changed.FILE_READY_TO_SAVE);
        }
    }

    /**
     * Notifies FILE_SAVED_OR_OPENED unconditionally and changes no state.
     */
    public void setFileSaveOrOpened() {
        setChanged();
        notifyObservers(Changed.FILE_SAVED_OR_OPENED);
    }


    public void setGloveSerial(String gloveSerial) {
        // The stored value must stay non-null: equals is called on it, so once null is stored the
        // next call throws NullPointerException.
        if (!this.gloveSerial.equals(gloveSerial)) {
            this.gloveSerial = gloveSerial;
            setChanged();
            notifyObservers(Changed.GLOVE_SERIAL);
        }
    }

    public void setTestResult(int testResult) {
        if (this.testResult != testResult) {
            this.testResult = testResult;
            // The bit array is rebuilt only when the code changes; the status getters read indices
            // 0 to 3 of it.
            PASS_FAIL_RESULT = MUtils.intToBitArray(testResult);
            setChanged();
            notifyObservers(Changed.RESULT_PASS_FAIL);
        }
    }

    /**
     * Stored with no change check and no notification, like the standard ID, model, serial, report
     * texts and memory map.
     */
    public void setID(long id) {
        this.id = id;
    }

    @Override
    public void setTestNumber(int testNumber) {
        if (this.testNumber != testNumber) {
            this.testNumber = testNumber;
            setChanged();
            notifyObservers(Changed.TEST_NUMBER);
        }
    }

    @Override
    public void setDate(Date date) {
        // Compares references, so a different Date object holding the same time still replaces the
        // value and notifies.
        if (this.date != date) {
            this.date = date;
            setChanged();
            notifyObservers(Changed.DATE);
        }
    }

    public void addMeasument(Measurement measurement) {
        // only positive multiples of 5 seconds are kept; a repeated time replaces the last entry
        if (measurement.getElapsedTotal() > 0) {
            if (measurement.getElapsedTotal() % 5 == 0) {
                // Only the last entry is compared: with times 5 and 10 held, a new 10 replaces the
                // second entry, but a new 5 is appended after 10 because it differs from the last
                // time.
                if (!measurements.isEmpty()) {
                    int count = measurements.size() - 1;

                    int lastElapsedTotal = measurements.get(count).getElapsedTotal();
                    if (measurement.getElapsedTotal() == lastElapsedTotal)
                        measurements.remove(count);
                    measurements.add(measurement);
                } else measurements.add(measurement);
                // Notification happens only when a sample is kept; a sample at 0 or at 12 seconds
                // is dropped without any notice.
                setChanged();
                notifyObservers(Changed.MEASUREMENT);
            }
        }
    }

    public void addMeasument(ArrayList<Measurement> measuments) {
        // Reference comparison: passing the list already held does nothing, while any other list,
        // even with equal contents, replaces it and notifies MEASUREMENT_ARRAY.
        if (this.measurements != measuments) {
            this.measurements = measuments;
            setChanged();
            notifyObservers(Changed.MEASUREMENT_ARRAY);
        }
    }

    public void setTestMode(int testMode) {
        if (this.testMode != testMode) {
            this.testMode = testMode;
            setChanged();
            notifyObservers(Changed.TEST_MODE);
        }
    }

    public void setStandardId(int standardId) {
        this.standardId = standardId;
    }

    public int getStandardId() {
        return standardId;
    }

    public void setGloveClass(int gloveClass) {
        if (this.gloveClass != gloveClass) {
            this.gloveClass = gloveClass;
            setChanged();
            notifyObservers(Changed.GLOVE_CLASS);
        }
    }

    @Override
    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    public void setReportConclusion(String reportConclusion) {
        this.reportConclusion = reportConclusion;
    }

    public void setGpsLatitude(double gpsLatitude) {
        // Values compare with !=, so NaN, which never equals itself, notifies on every call; the
        // other three GPS setters work the same way.
        if (GpsLatitude != gpsLatitude) {
            GpsLatitude = gpsLatitude;
            setChanged();
            notifyObservers(Changed.GPS_LATITUDE);
        }
    }

    public void setGpsAltitude(double gpsAltitude) {
        if (GpsAltitude != gpsAltitude) {
            GpsAltitude = gpsAltitude;
            setChanged();
            notifyObservers(Changed.GPS_ALTITUDE);
        }
    }

    public void setGpsLongitude(double gpsLongitude) {
        if (GpsLongitude != gpsLongitude) {
            GpsLongitude = gpsLongitude;
            setChanged();
            notifyObservers(Changed.GPS_LONGITUDE);
        }
    }

    public void setGpsAcuraccy(double gpsAcuraccy) {
        if (GpsAcuraccy != gpsAcuraccy) {
            GpsAcuraccy = gpsAcuraccy;
            setChanged();
            notifyObservers(Changed.GPS_ACURACCY);
        }
    }

    public boolean isComplete() {
        // Returns the inverse of isIncomplete().
        return !isIncomplete;
    }

    public boolean isIncomplete() {
        return isIncomplete;
    }

    public long getID() {
        return id;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public int getTestNumber() {
        return testNumber;
    }

    @Override
    public Date getDate() {
        return date;
    }
    public Measurement getMeasurementAt(int position) {
        return measurements.get(position);
    }
    public Measurement getMeasurementLast() {
        // Throws IndexOutOfBoundsException when no measurement is held.
        return measurements.get(measurements.size()-1);
    }

    public int size() {
        return measurements.size();
    }

    /**
     * Returns the held list, not a copy, so changes made through it skip the 5-second filter and
     * send no notification.
     */
    public ArrayList<Measurement> getMeasurement() {
        return measurements;
    }

    /**
     * LinkedHashMap keeps list order; if two samples share an elapsed time, the later current
     * value overwrites the earlier one at the first key's position.
     */
    public Map<Integer, Double> getAmpMap() {
        Map<Integer, Double> amp = new LinkedHashMap<>();

        for (Measurement m : measurements)
            amp.put(m.getElapsedTotal(), m.getAmpRT());

        return amp;
    }

    /**
     * Built the same way as getAmpMap, pairing each elapsed time with the sample's voltage.
     */
    public Map<Integer, Double> getVoltMap() {
        Map<Integer, Double> volt = new LinkedHashMap<>();

        for (Measurement m : measurements)
            volt.put(m.getElapsedTotal(), m.getVolt());

        return volt;
    }

    public int getTestMode() {
        return testMode;
    }

    public int getGloveClass() {
        return gloveClass;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public String getReportConclusion() {
        return reportConclusion;
    }

    public double getGpsLatitude() {
        return GpsLatitude;
    }

    public double getGpsAltitude() {
        return GpsAltitude;
    }

    public double getGpsLongitude() {
        return GpsLongitude;
    }

    public double getGpsAcuraccy() {
        return GpsAcuraccy;
    }

    public boolean getStatusSpark() {
        // Reads index 0 of the array MUtils.intToBitArray built from testResult.
        return PASS_FAIL_RESULT[0];
    }

    public boolean getStatusOvercurrent() {
        return PASS_FAIL_RESULT[1];
    }

    public int getPassFailResult() {
        // Combines indices 2 and 3 into one code: 2 alone gives 1, 3 alone gives 2, both give 3
        // and neither gives 0, that is index 2 plus twice index 3.
        if (PASS_FAIL_RESULT[2] && PASS_FAIL_RESULT[3])
            return 3;
        else if (PASS_FAIL_RESULT[2])
            return 1;
        else if (PASS_FAIL_RESULT[3])
            return 2;
        else
            return 0;
    }

    public int getTestResult() {
        return testResult;
    }

    public String getGloveSerial() {
        return gloveSerial;
    }

    public void updateLastMeasument(Measurement m) {
        // Replaces the last sample, or appends when the list is empty, without the 5-second filter
        // of addMeasument and without notifying observers.
        int lastIndex = measurements.size();
        if (lastIndex > 0)
            measurements.remove(lastIndex - 1);

        measurements.add(m);
    }

    /**
     * Tags passed to notifyObservers so an observer can tell which field changed.
     */
    public enum Changed {
        RESET,
        TEST_NUMBER,
        DATE,
        GLOVE_CLASS,
        GLOVE_SERIAL,
        MEASUREMENT,
        MEASUREMENT_ARRAY,
        RESULT_PASS_FAIL,
        GPS_LATITUDE,
        GPS_ALTITUDE,
        GPS_LONGITUDE,
        GPS_ACURACCY,
        STATUS,

        TEST_MODE, FILE_READY_TO_SAVE, FILE_NOT_READY_TO_SAVE, FILE_SAVED_OR_OPENED
    }
    public int getMemoryMap() {
        return memoryMap;
    }

    public void setMemoryMap(int memoryMap) {
        this.memoryMap = memoryMap;
    }


    @Override
    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    @Override
    public void setHardware(int hardware) {
        this.hardware = hardware;
    }
    /**
     * Sends the same RESET notice as the constructor without clearing any field.
     */
    public void terminate() {
        setChanged();
        notifyObservers(Changed.RESET);
    }
    @Override
    public void notifyAllFields() {
    }

}
