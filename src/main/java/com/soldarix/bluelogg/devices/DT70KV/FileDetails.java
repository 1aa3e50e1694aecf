/*
 * One FILE_LIST row as built by getSavedFilesList, with DATE already formatted as text.
 */
package com.soldarix.bluelogg.devices.DT70KV;

/**
 * File details.
 */
public class FileDetails {
    public long FILE_NAME;  //TestData ID
    public String GLOVE_SERIAL;
    public int TEST_NUMBER;
    public String DATE;
    public boolean checked = false;
}
