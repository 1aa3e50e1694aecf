/*
 * Describes a surveyed object by name and location strings, all empty by default, and keeps the
 * list of Measurement results taken on it.
 */
package com.soldarix.modbus.TM25R;

import java.util.ArrayList;

public class Objects {
    private String name = "", altitude = "", accuracy = "", longitude = "", latitude = "";
    private ArrayList<Measurement> measurements = new ArrayList<>();

    public String getObjectName(){ return name; }
    public String getAltitude(){ return altitude; }
    public String getAccuracy(){ return accuracy; }
    public String getLongitude(){ return longitude; }
    public String getLatitude(){ return latitude; }
    public ArrayList<Measurement> getMeasurements() { return this.measurements; }
    /**
     * Matches by test number; when several share it the last match is removed, and with no match
     * the list is unchanged. The argument must not be null, since equals is called on it.
     */
    public void removeMeasurement(String measurementToRemove){
        int index = -1;
        for(int i=0; i<measurements.size(); i++)
            if(measurementToRemove.equals(measurements.get(i).getTestNumber()))
                index = i;
        if(index > -1)
            measurements.remove(index);
    }

    public void setObjectName(String name){ this.name = name; }
    public void setAltitude(String altitude){ this.altitude = altitude; }
    public void setAccuracy(String accuracy){ this.accuracy = accuracy; }
    public void setLongitude(String longitude){ this.longitude = longitude; }
    public void setLatitude(String latitude){ this.latitude = latitude; }
    /**
     * Keeps the given list by reference.
     */
    public void setMeasurements(ArrayList<Measurement> measurements){ this.measurements = measurements; }
    public void addMeasurement(Measurement measurement) { this.measurements.add(measurement); }
    /**
     * Throws for an index outside the list.
     */
    public Measurement getMeasurement(int index) { return measurements.get(index); }
    public Measurement getLastMeasurement() {
        Measurement measurement;
        // On an empty list get(-1) throws, and the catch turns that into null.
        try { measurement = measurements.get(measurements.size() - 1); }
        catch (Exception e) { measurement = null; }
        return measurement;
    }

}
