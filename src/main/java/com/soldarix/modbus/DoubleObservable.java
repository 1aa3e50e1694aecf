package com.soldarix.modbus;

import java.util.Objects;
import java.util.Observable;

public class DoubleObservable extends Observable {

    public final int ID;

    private Double value;

    public DoubleObservable(int id){
        this.ID = id;
    }

    public DoubleObservable(int id,Double value){
        this.ID = id;
        this.value = value;
    }

    public void set(Double val){
        // Compares Double values, so an equal number held in another Double object does not
        // count as a change and does not notify.
        if(!Objects.equals(value, val)){
            value = val;
            setChanged();
            notifyObservers();
        }
    }

    public void update(Double val){
        // Always notifies, even when the value is unchanged.
        value = val;
        setChanged();
        notifyObservers();
    }

    public Double get(){ return value; }
}
