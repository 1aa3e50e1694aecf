/*
 * Wraps an int with a fixed id and notifies java.util.Observable observers when it changes. Both
 * set methods notify only when the new value differs, and the Enum overload stores the ordinal.
 * update always notifies, even when the value is the same.
 */
package com.soldarix.bluelogg.extended;

import java.util.Observable;

public class IntegerObservable extends Observable {
    public final int ID;
    private int value;

    public IntegerObservable(int id) {
        ID = id;
    }

    public IntegerObservable(int id, int value) {
        ID = id;
        this.value = value;
    }

    public void set(int status) {
        if (this.value != status) {
            this.value = status;
            setChanged();
            notifyObservers();
        }
    }

    public void set(Enum status) {
        if (this.value != status.ordinal()) {
            this.value = status.ordinal();
            setChanged();
            notifyObservers();
        }
    }

    public void update(int value) {
        this.value = value;
        setChanged();
        notifyObservers();
    }

    public int get() {
        return value;
    }
}
