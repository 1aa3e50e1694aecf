/*
 * An int value tagged with a fixed ID that notifies its observers on change. set notifies only
 * when the new value differs from the current one, while update always notifies. Each calls
 * setChanged first, since Observable skips notifyObservers otherwise.
 */
package com.soldarix.modbus;

import java.util.Observable;

public class IntegerObservable extends Observable {

    public final int ID;

    private int integer;

    public IntegerObservable(int id){
        this.ID = id;
    }

    public IntegerObservable(int id,int integer){
        this.ID = id;
        this.integer = integer;
    }

    public void set(int value){
        if(integer != value){
            integer = value;
            setChanged();
            notifyObservers();
        }
    }

    public void update(int value){
        integer = value;
        setChanged();
        notifyObservers();
    }

    public int get(){ return integer; }
}
