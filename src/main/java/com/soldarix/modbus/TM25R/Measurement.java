/*
 * Holds one test result as already formatted strings plus an audio file, and reports each change
 * through java.util.Observable. Every setter stores its value, marks the object changed and
 * notifies with one of the ID_ constants, so an observer can tell which field to refresh. Getters
 * do not notify.
 */
package com.soldarix.modbus.TM25R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class Measurement extends Observable {
    /**
     * These ids are passed as the notifyObservers argument, boxed as Integer.
     */
    public static final int ID_RESET = -1;
    public static final int ID_TEST_NUMBER = 0;
    public static final int ID_CAPACITANCE = 1;
    public static final int ID_INDUCTANCE = 2;
    public static final int ID_RESISTANCE = 3;
    public static final int ID_RESISTANCE_C = 4;
    public static final int ID_DATE = 5;
    public static final int ID_AUDIO_FILE = 6;

    private String testNumber, capacitance, inductance, resistance, resistanceCompensated, date;
    private File audio;

    /**
     * No observer is registered, so setters notify nobody until addObserver is called.
     */
    public Measurement(){}

    /**
     * The observer gets ID_RESET right away, before any field is set, so it can clear what it
     * shows while all fields are still null.
     */
    public Measurement(Observer observer) {
        addObserver(observer);
        // Without setChanged, notifyObservers does nothing; the same pairing appears in every
        // setter.
        setChanged();
        notifyObservers(ID_RESET);
    }

    //region Getters
    public String getTestNumber(){ return testNumber; }
    public String getCapacitance(){ return capacitance; }
    public String getInductance(){ return inductance; }
    public String getResistance(){ return resistance; }
    public String getResistanceCompensated(){ return resistanceCompensated; }
    public String getDate(){ return date; }
    //endregion

    //region Setters
    public void setTestNumber(String str){
        testNumber = str;
        setChanged();
        notifyObservers(ID_TEST_NUMBER);
    }
    public void setCapacitance(String str){
        capacitance  = str;
        setChanged();
        notifyObservers(ID_CAPACITANCE);
    }
    public void setInductance(String str){
        inductance = str;
        setChanged();
        notifyObservers(ID_INDUCTANCE);
    }
    public void setResistance(String str){
        resistance = str;
        setChanged();
        notifyObservers(ID_RESISTANCE);
    }
    public void setResistanceCompensated(String str){
        resistanceCompensated = str;
        setChanged();
        notifyObservers(ID_RESISTANCE_C);
    }
    public void setDate(String str){
        date = str;
        setChanged();
        notifyObservers(ID_DATE);
    }


    public File getAudio(){ return audio; }
    public void setAudio(File f) {
        audio = f;
        setChanged();
        notifyObservers(ID_AUDIO_FILE);
    }
    //endregion
}
