/*
 * Records a PDF file's display name, size, last-modified date and formatted date and time once, at
 * construction, and keeps a mutable selection flag for the filter's selected-only check. Later
 * changes to the file are not picked up.
 */
package com.soldarix.bluelogg.filesmanager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportPdfSummary {
    private final String mName;
    private final long   mSize;
    private final File   mFile;
    private final Date   mDate;
    private final String mDateAsString;
    private final String mTimeAsString;
    private final long KILO = 1024;
    private final long MEGA = KILO * KILO;
    private final long GIGA = MEGA * KILO;
    private boolean    mIsSelected = false;
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public ReportPdfSummary(File file){
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        mFile = file;
        // Removes every ".pdf" or ".PDF" occurrence, not only the suffix, so "a.pdf.pdf" becomes
        // "a"; mixed case such as ".Pdf" stays.
        mName = file.getName().replace(".pdf", "").replace(".PDF", "");
        mDate = new Date(file.lastModified());
        mSize = file.length();

        mDateAsString = dateSdf.format(mDate);
        mTimeAsString = timeSdf.format(mDate);
    }

    public String getName(){ return mName; }

    public long getSize() { return mSize; }

    /**
     * Uses 1024-based units and never shows bytes: 512 bytes gives "0.5 KB" and 1572864 gives "1.5
     * MB".
     */
    public String getSizeAsString(){
        String sizeString;
        if(mSize >= GIGA){
            sizeString = decimalFormat.format((double)mSize / GIGA) + " GB";
        }else if (mSize >= MEGA){
            sizeString = decimalFormat.format((double)mSize / MEGA) + " MB";
        }else{
            sizeString = decimalFormat.format((double)mSize / KILO) + " KB";
        }

        return sizeString;
    }

    public String getDateAsString(){ return mDateAsString; }

    public String getTimeAsString(){ return mTimeAsString; }

    public File getFile(){ return mFile; }

    public Date getDate() { return mDate; }

    public void setSelected(boolean selected){ mIsSelected = selected; }

    public boolean isSelected(){ return mIsSelected; }
}
