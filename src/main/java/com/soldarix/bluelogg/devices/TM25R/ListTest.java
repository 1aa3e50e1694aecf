/*
 * Holds one test's readings as display strings: object name, test number, date, R, Rc, C, L and an
 * audio reference. All but the audio reference are fixed at construction.
 */
package com.soldarix.bluelogg.devices.TM25R;

public class ListTest {

    private final String objectName;
    private final String testNum;
    private final String testDate;
    private final String r;
    private final String rc;
    private final String c;
    private final String l;
    private String audio;

    public ListTest(String objectName, String testNum, String testDate, String r, String rc, String c, String l, String audio) {
        this.objectName = objectName;
        this.testNum = testNum;
        this.testDate = testDate;
        this.r = r;
        this.rc = rc;
        this.c = c;
        this.l = l;
        this.audio = audio;
    }

    public String getObjectName() {
        return this.objectName;
    }

    public String getR() {
        return this.r;
    }

    public String getRc() {
        return this.rc;
    }

    public String getC() {
        return this.c;
    }

    public String getL() {
        return this.l;
    }

    public String getAudio() {
        return this.audio;
    }

    public void setAudio(String s) {
        this.audio = s;
    }

    /**
     * Joins with single spaces the same six values as getAll, leaving out object name and audio.
     */
    @Override
    public String toString() {
        return this.testNum + " " + this.testDate + " " + this.r + " " + this.rc + " " + this.c + " " + this.l;
    }

    /**
     * Returns a new array each call in the order number, date, R, Rc, C, L, so callers can change
     * it without touching this object.
     */
    public String[] getAll() {
        return new String[] { this.testNum, this.testDate, this.r, this.rc, this.c, this.l };
    }

}
