/*
 * Holds one reading as plain fields, each with a getter and setter and no checks: resistance,
 * current, compensated resistance, temperature, current range, elapsed time, status and id.
 * FormatData can turn these values into display text.
 */
package com.soldarix.modbus.MPK257;

public class Measurement {
    private double resistance;
    private double current;
    /**
     * -1 marks a compensated resistance or temperature that was never set.
     * FormatData.formatResistance shows a negative resistance as "- - -".
     */
    private double resistanceCompensated = -1;
    private float temperature = -1;
    private boolean compensationEnabled;
    private short currentRange;
    /**
     * Stored as a short, matching the parameter type of FormatData.formatElapsedTime, which prints
     * it as minutes and seconds.
     */
    private short elapsedTime;
    private int status;
    private int id;

    public Measurement() {
    }

    public int getID() {
        return id;
    }

    public short getElapsedTime() {
        return elapsedTime;
    }

    public short getCurrentRange() {
        return currentRange;
    }

    public double getResistance() {
        return resistance;
    }

    public double getCurrent() {
        return current;
    }

    public double getResistanceCompensated() {
        return resistanceCompensated;
    }

    public float getTemperature() {
        return temperature;
    }

    public boolean isCompensationEnabled() {
        return compensationEnabled;
    }

    public int getStatus() {
        return status;
    }

    public void setElapsedTime(short elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setCurrentRange(short currentRange) {
        this.currentRange = currentRange;
    }

    public void setResistance(double resistance) {
        this.resistance = resistance;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public void setResistanceCompensated(double resistanceCompensated) {
        this.resistanceCompensated = resistanceCompensated;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setCompensationEnabled(boolean compensationEnabled) {
        this.compensationEnabled = compensationEnabled;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setID(int id) { this.id = id; }
}
