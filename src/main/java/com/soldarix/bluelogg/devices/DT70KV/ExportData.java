/*
 * Bundles what one export needs: the test data, the volt and current time charts, and the picture
 * and map snapshot files. It only stores and returns references, and each field stays null until
 * its setter is called.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.modbus.DT70KV.TestData;

import java.io.File;

public class ExportData {

    private TestData mTestData;
    private TimeChartView mVoltTimeChart;
    private TimeChartView mAmpTimeChart;
    private File mFilePicture;
    private File mFileMapSnapshot;

    public TestData getTestData() {
        return mTestData;
    }

    public void setTestData(TestData testData) {
        mTestData = testData;
    }

    public TimeChartView getVoltTimeChart() {
        return mVoltTimeChart;
    }

    public void setVoltTimeChart(TimeChartView timeChart) {
        mVoltTimeChart = timeChart;
    }

    public TimeChartView getAmpTimeChart() {
        return mAmpTimeChart;
    }

    public void setAmpTimeChart(TimeChartView timeChart) {
        mAmpTimeChart = timeChart;
    }

    public File getFilePicture() {
        return mFilePicture;
    }

    public void setFilePicture(File filePicture) {
        mFilePicture = filePicture;
    }

    public File getFileMapSnapshot() {
        return mFileMapSnapshot;
    }

    public void setFileMapSnapshot(File mFileMapSnapshot) {
        this.mFileMapSnapshot = mFileMapSnapshot;
    }
}
