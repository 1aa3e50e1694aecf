/*
 * Holds the filter criteria for two kinds of items and tests items against them. Report PDFs are
 * checked by date, name and selection, and test summaries by date, type, model, serial and
 * selection. Each isMatch ANDs the relevant checks, and each check passes everything while its
 * criterion is at its default. Date filtering uses an index into the date options (all, today,
 * past 7 days, past 30 days, custom) that setDateType turns into midnight start and end dates.
 * Custom ranges come from setDateStart and setDateEnd, which must follow the choice of index 4
 * because that choice clears both dates.
 */
package com.soldarix.bluelogg.filesmanager;

import android.content.Context;

import com.soldarix.bluelogg.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterOptions {

    /**
     * Labels whose positions are the date type indices 0 to 4 used by setDateType and checkDate.
     */
    private final String[] mDateOptions;
    /**
     * Labels whose positions are the type numbers compared in checkType; index 0 means any type.
     */
    private final String[] mTypeOptions;

    private int     mDateType   = 0;
    private int     mType       = 0;
    private Date    mDateStart;
    private Date    mDateEnd;
    private String  mName       = "";
    private String  mModel      = "";
    private String  mSerial     = "";
    /**
     * When true, only items flagged as selected pass.
     */
    private boolean mShowSelected;

    /**
     * Fixed US-locale pattern, so display does not depend on the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public FilterOptions(Context context){
        mDateOptions = new String[]{
                context.getString(R.string.filter_date_all),
                context.getString(R.string.filter_date_today),
                context.getString(R.string.filter_date_past_7_days),
                context.getString(R.string.filter_date_past_30_days),
                context.getString(R.string.filter_date_custom_period)
        };

        mTypeOptions = new String[]{
                context.getString(R.string.All),
                context.getString(R.string.insulation_tester),
                context.getString(R.string.micro_ohmmeter),
                context.getString(R.string.earth_ground_tester),
                context.getString(R.string.insulating_gloves_sleeves_tester),
                context.getString(R.string.hipot)
        };
    }

    public String[] getDateOptions(){
        return mDateOptions;
    }

    public String[] getTypeOptions(){
        return mTypeOptions;
    }

    /**
     * The dates computed here are fixed at the moment of the call and do not move if the filter is
     * used on a later day.
     */
    public void setDateType(int dateType){

        // Choosing the current type again returns early, so existing dates, including custom ones,
        // are kept.
        if (mDateType == dateType) return;

        // Out-of-range indices are ignored and leave the previous filter in place.
        if(dateType >= mDateOptions.length || dateType < 0) return;

        mDateType = dateType;

        // All and custom clear both dates; for custom, checkDate rejects every item until both
        // setDateStart and setDateEnd have been called.
        if (dateType == 0 || dateType == 4) {

            mDateStart = mDateEnd = null;

        }else if(dateType == 1){

            // Today: the start is today's midnight and the end stays null, because checkDate for
            // type 1 compares days for equality.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            mDateStart = startCalendar.getTime();

            mDateEnd = null;

        }else if(dateType == 2){

            // The end is today's midnight; items are also truncated to midnight, so anything dated
            // today still falls inside the inclusive range.
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            mDateEnd = endCalendar.getTime();

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            // Going back 6 days gives a 7-day inclusive window: on the 10th it runs from the 4th
            // to the 10th. Calendar is lenient, so a day below 1 rolls into the previous month: on
            // the 3rd, after a 31-day month, the window starts on the 28th.
            startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH) - 6);
            mDateStart = startCalendar.getTime();

        }else if(dateType == 3){

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            mDateEnd = endCalendar.getTime();

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            // Going back 29 days gives a 30-day inclusive window, e.g. from the 1st to the 30th.
            startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH) - 29);
            mDateStart = startCalendar.getTime();

        }
    }

    public int getDateType(){
        return mDateType;
    }

    /**
     * Truncates to midnight in the default time zone to match the items normalized in checkDate;
     * the date type is left unchanged.
     */
    public void setDateStart(Date date){
        Calendar auxCalendar = Calendar.getInstance();
        auxCalendar.setTime(date);
        auxCalendar.set(Calendar.HOUR_OF_DAY, 0);
        auxCalendar.set(Calendar.MINUTE, 0);
        auxCalendar.set(Calendar.SECOND, 0);
        auxCalendar.set(Calendar.MILLISECOND, 0);
        mDateStart = auxCalendar.getTime();
    }

    public Date getDateStart(){
        return mDateStart;
    }

    public String getDateStartAsString(){
        // Unset dates display as a placeholder instead of a formatted date.
        if(mDateStart == null)
            return "- - -";

        return formatDate(mDateStart);
    }

    public void setDateEnd(Date date){
        Calendar auxCalendar = Calendar.getInstance();
        auxCalendar.setTime(date);
        auxCalendar.set(Calendar.HOUR_OF_DAY, 0);
        auxCalendar.set(Calendar.MINUTE, 0);
        auxCalendar.set(Calendar.SECOND, 0);
        auxCalendar.set(Calendar.MILLISECOND, 0);
        mDateEnd = auxCalendar.getTime();
    }

    public Date getDateEnd(){
        return mDateEnd;
    }

    public String getDateEndAsString(){
        if(mDateEnd == null)
            return "- - -";

        return formatDate(mDateEnd);
    }

    /**
     * Not range-checked; any non-zero value is compared directly with TestSummary.getType().
     */
    public void setType(int type){
        mType = type;
    }

    public int getType(){ return mType; }

    /**
     * Trimmed so surrounding spaces neither enable the filter nor break the substring match.
     */
    public void setName(String name){ mName = name.trim(); }

    public String getName(){ return mName; }

    public void setModel(String model){ mModel = model.trim(); }

    public String getModel(){ return mModel; }

    public void setSerial(String serial){ mSerial = serial.trim(); }

    public String getSerial(){ return mSerial; }

    public String formatDate(Date date){
        return dateFormat.format(date);
    }

    /**
     * Truncates the report's date to midnight. For type 1 it then requires the same day as
     * mDateStart; for other types it needs both bounds and accepts days between them.
     */
    private boolean checkDate(ReportPdfSummary reportPdfSummary){
        if(mDateType == 0)
            return true;

        if(mDateType == 1){
            if(mDateStart == null)
                return false;

            Date reportDate = reportPdfSummary.getDate();
            Calendar auxCalendar = Calendar.getInstance();
            auxCalendar.setTime(reportDate);
            auxCalendar.set(Calendar.HOUR_OF_DAY, 0);
            auxCalendar.set(Calendar.MINUTE, 0);
            auxCalendar.set(Calendar.SECOND, 0);
            auxCalendar.set(Calendar.MILLISECOND, 0);
            reportDate = auxCalendar.getTime();

            // Exact millisecond equality works because both sides have hour, minute, second and
            // millisecond zeroed.
            return mDateStart.getTime() == reportDate.getTime();
        }

        if(mDateStart == null || mDateEnd == null)
            return false;

        Date reportDate = reportPdfSummary.getDate();
        Calendar auxCalendar = Calendar.getInstance();
        auxCalendar.setTime(reportDate);
        auxCalendar.set(Calendar.HOUR_OF_DAY, 0);
        auxCalendar.set(Calendar.MINUTE, 0);
        auxCalendar.set(Calendar.SECOND, 0);
        auxCalendar.set(Calendar.MILLISECOND, 0);
        reportDate = auxCalendar.getTime();

        long time = reportDate.getTime();

        // Inclusive on both ends, so a report dated exactly mDateStart or mDateEnd passes.
        return !(time < mDateStart.getTime() || time > mDateEnd.getTime());
    }

    /**
     * Same rules as the report overload, applied to the test's date.
     */
    private boolean checkDate(TestSummary testSummary){
        if(mDateType == 0)
            return true;

        if(mDateType == 1){
            if(mDateStart == null)
                return false;

            Date testSummaryDate = testSummary.getDate();
            Calendar auxCalendar = Calendar.getInstance();
            auxCalendar.setTime(testSummaryDate);
            auxCalendar.set(Calendar.HOUR_OF_DAY, 0);
            auxCalendar.set(Calendar.MINUTE, 0);
            auxCalendar.set(Calendar.SECOND, 0);
            auxCalendar.set(Calendar.MILLISECOND, 0);
            testSummaryDate = auxCalendar.getTime();

            return mDateStart.getTime() == testSummaryDate.getTime();
        }

        if(mDateStart == null || mDateEnd == null)
            return false;

        Date testSummaryDate = testSummary.getDate();
        Calendar auxCalendar = Calendar.getInstance();
        auxCalendar.setTime(testSummaryDate);
        auxCalendar.set(Calendar.HOUR_OF_DAY, 0);
        auxCalendar.set(Calendar.MINUTE, 0);
        auxCalendar.set(Calendar.SECOND, 0);
        auxCalendar.set(Calendar.MILLISECOND, 0);
        testSummaryDate = auxCalendar.getTime();

        long time = testSummaryDate.getTime();

        return !(time < mDateStart.getTime() || time > mDateEnd.getTime());
    }

    private boolean checkType(TestSummary testSummary){
        if(mType == 0)
            return true;

        return testSummary.getType() == mType;
    }

    private boolean checkName(ReportPdfSummary reportPdfSummary){
        if(mName.isEmpty())
            return true;

        // Case-insensitive substring match, e.g. the filter "abc" matches "XABCY".
        return reportPdfSummary.getName().toUpperCase().contains(mName.toUpperCase());
    }

    private boolean checkModel(TestSummary testSummary){
        if(mModel.isEmpty())
            return true;

        return testSummary.getModel().toUpperCase().contains(mModel.toUpperCase());
    }

    private boolean checkSerial(TestSummary testSummary){
        if(mSerial.isEmpty())
            return true;

        return testSummary.getSerial().toUpperCase().contains(mSerial.toUpperCase());
    }

    private boolean checkSelected(TestSummary testSummary){
        if(!mShowSelected)
            return true;

        return testSummary.isSelected();
    }

    private boolean checkSelected(ReportPdfSummary reportPdfSummary){
        if(!mShowSelected)
            return true;

        return reportPdfSummary.isSelected();
    }

    /**
     * Reports ignore type, model and serial.
     */
    public boolean isMatch(ReportPdfSummary reportPdfSummary){
        return checkDate(reportPdfSummary) && checkName(reportPdfSummary) && checkSelected(reportPdfSummary);
    }

    /**
     * Tests ignore the name.
     */
    public boolean isMatch(TestSummary testSummary){
        return checkDate(testSummary) && checkType(testSummary) && checkModel(testSummary) && checkSerial(testSummary) && checkSelected(testSummary);
    }

    public void setOnlyChecked(boolean onlyChecked){
        mShowSelected = onlyChecked;
    }

    public boolean isOnlyChecked(){ return mShowSelected; }

    /**
     * True when any criterion used by the report isMatch is active; type, model and serial are not
     * counted.
     */
    public boolean isFilterReportEnabled(){
        return mDateType != 0 || !mName.isEmpty() || mShowSelected;
    }

    /**
     * Counterpart for test summaries; the name is not counted.
     */
    public boolean isFilterEnabled(){
        return mDateType != 0 || mType != 0 || !mModel.isEmpty() || !mSerial.isEmpty() || mShowSelected;
    }

    /**
     * Dates are reset through setDateType, which nulls them only when the type actually changes;
     * at type 0 checkDate ignores dates anyway.
     */
    public void clear(){
        setDateType(0);
        mType   = 0;
        mName   = "";
        mModel  = "";
        mSerial = "";
        mShowSelected = false;
    }
}
