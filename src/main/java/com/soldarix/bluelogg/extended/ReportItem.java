/*
 * Wraps one report file with a selection flag and readable size and date strings for the list.
 */
package com.soldarix.bluelogg.extended;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportItem {

    private final File mFile;
    private boolean mIsSelected = false;
    private final String[] mUnits = {"", " KB", " MB", " GB", " TB"};
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public ReportItem(File file) {
        this.mFile = file;
    }

    public File getFile(){
        return mFile;
    }

    /**
     * Divides by 1024 while the value is above 1000. For example, 1,500,000 bytes becomes 1464 KB
     * and then 1 MB, and 900 bytes prints as "900".
     */
    public String getSize() {
        if (mFile == null)
            return "";

        long size = mFile.length();
        int i = 0;

        while (size > 1000) {
            size /= 1024;
            i++;
        }

        return size + mUnits[i];
    }

    public String getDate() {
        if (mFile == null)
            return "";
        return mDateFormat.format(new Date(mFile.lastModified()));
    }

    public boolean isSelected(){
        return mIsSelected;
    }

    public void setSelected(boolean selected){
        mIsSelected = selected;
    }
}
