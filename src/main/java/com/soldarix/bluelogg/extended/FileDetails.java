/*
 * Plain holder of six public string fields, each starting as empty.
 */
package com.soldarix.bluelogg.extended;

public class FileDetails {
    public String INDEX = "";
    public String DATE  = "";
    public String TIME  = "";
    public String SERIAL= "";
    public String MODEL = "";
    public String FILENAME = "";
}
