package com.soldarix.bluelogg.dummy;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

// Override the contains(object) method, to test if the filename contains the string
public class FileNameList<E> extends ArrayList<E> {
    @Override
    public boolean contains(Object o) {
        // Every element must be a File and the argument a String, or this throws
        // ClassCastException; a null argument throws NullPointerException.
        String str = (String)Objects.requireNonNull(o);
        for (int i = 0; i < size(); i++) {
            if (((File)get(i)).getName().contains(str))
                return true;
        }
        return false;
    }
}
