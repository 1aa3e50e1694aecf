/*
 * Observable wrapper around one boolean tagged with a fixed ID. set notifies observers only when
 * the value actually changes; update always stores the value and notifies, even when it is
 * unchanged.
 */
package com.soldarix.bluelogg.extended;

import java.util.Observable;

public class BooleanObservable extends Observable {
    public final int ID;
    private boolean Boolean;

    public BooleanObservable(int id, boolean value) {
        super();
        this.ID = id;
        this.Boolean = value;
    }

    public void set(boolean value) {
        if (this.Boolean != value) {
            this.Boolean = value;
            // Without setChanged, java.util.Observable.notifyObservers sends nothing.
            this.setChanged();
            this.notifyObservers();
        }
    }

    public void update(boolean value) {
        this.Boolean = value;
        this.setChanged();
        this.notifyObservers();
    }

    public boolean get() { return this.Boolean; }
}
