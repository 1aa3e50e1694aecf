/*
 * Holds one string value with a fixed ID and notifies java.util.Observable observers when it
 * changes. set notifies only when the new value differs, treating two nulls as equal, while update
 * always notifies.
 */
package com.soldarix.bluelogg.extended;

import java.util.Observable;

public class StringObservable extends Observable {
    private String string;
    public final int ID;

    public StringObservable(int id) {
        ID = id;
    }

    public StringObservable(int id, String string) {
        ID = id;
        this.string = string;
    }

    public void set(String string) {
        if (this.string == null ? string != null : !this.string.equals(string)) {
            this.string = string;
            setChanged();
            notifyObservers();
        }
    }

    public void update(String string) {
        this.string = string;
        setChanged();
        notifyObservers();
    }

    public String get() {
        return string;
    }
}
