package com.soldarix.bluelogg.filesmanager;

import java.util.Date;

/**
 * One saved test as the files manager lists it: the instrument (device id, model, serial), where
 * the test is stored (database name or data folder, data id, identifier), its type (the index of
 * FilterOptions' types: 1 insulation, 2 micro-ohm, 3 ground, 4 gloves, 5 hipot), subgroup, number
 * and date, whether it is checked in the list, and its first page in a PDF report.
 */
public class TestSummary {
    private int mType;
    private int mDeviceId;
    private String mModel;
    private String mSerial;
    private String mDatabaseName;
    private long mDataId;
    private String mIdentifier;
    private String mSubgroup;
    private int mNumber;
    private Date mDate;
    private String mDateAsString;
    private String mTimeAsString;
    private boolean mIsSelected = false;
    private int mPageNumber;

    public int getType() { return mType; }

    public void setType(int type) { mType = type; }

    public int getDeviceId() { return mDeviceId; }

    public void setDeviceId(int deviceId) { mDeviceId = deviceId; }

    public String getModel() { return mModel; }

    public void setModel(String model) { mModel = model; }

    public String getSerial() { return mSerial; }

    public void setSerial(String serial) { mSerial = serial; }

    public String getDatabaseName() { return mDatabaseName; }

    public void setDatabaseName(String databaseName) { mDatabaseName = databaseName; }

    public long getDataId() { return mDataId; }

    public void setDataId(long dataId) { mDataId = dataId; }

    public String getIdentifier() { return mIdentifier; }

    public void setIdentifier(String identifier) { mIdentifier = identifier; }

    public String getSubgroup() { return mSubgroup; }

    public void setSubgroup(String subgroup) { mSubgroup = subgroup; }

    public int getNumber() { return mNumber; }

    public void setNumber(int number) { mNumber = number; }

    public Date getDate() { return mDate; }

    public void setDate(Date date) { mDate = date; }

    public String getDateAsString() { return mDateAsString; }

    public void setDateAsString(String dateAsString) { mDateAsString = dateAsString; }

    public String getTimeAsString() { return mTimeAsString; }

    public void setTimeAsString(String timeAsString) { mTimeAsString = timeAsString; }

    public boolean isSelected() { return mIsSelected; }

    public void setSelected(boolean selected) { mIsSelected = selected; }

    public int getPageNumber() { return mPageNumber; }

    public void setPageNumber(int pageNumber) { mPageNumber = pageNumber; }
}
