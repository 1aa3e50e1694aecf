/*
 * Holds one named map point: longitude and latitude as numbers, plus altitude and accuracy kept as
 * strings exactly as given. The constructor sets all five values, and the getters only read them
 * back.
 */
package com.soldarix.bluelogg.extended;

public class MapData {
    private String name;
    private double longitude;
    private double latitude;
    private String altitude;
    private String accuracy;

    public MapData(String name, double longitude, double latitude, String altitude, String accuracy){
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public String getName() {
        return name;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
