/*
 * Groups several TestData runs under one device and one group name, together with report title,
 * description and conclusion text. The device is fixed at construction, either given directly or
 * built from a model name looked up in DeviceList. Tests are appended in arrival order.
 * getTestDataLast returns the newest test, or null when there are none. The group name and report
 * fields start as empty strings.
 */
package com.soldarix.legacy.MPKXX5x;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;

import java.util.ArrayList;

public class GroupData {

    private final DeviceInfo deviceModel;

    private String groupName = "";
    private String reportTitle = "";
    private String reportDescription = "";
    private String reportConclusion = "";

    private ArrayList<TestData> testDatas;

    public GroupData(DeviceInfo DeviceInfo) {
        this.testDatas = new ArrayList<TestData>();
        this.deviceModel = DeviceInfo;
    }

    public GroupData(String modelName, String serialNumber) {
        this.testDatas = new ArrayList<TestData>();
        // The device ID is looked up from the model name; the serial number is kept as given.
        this.deviceModel = new DeviceInfo(DeviceList.getIdByModel(modelName), modelName, serialNumber);
    }

    public DeviceInfo info() {
        return deviceModel;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
    
    public void addTestData(TestData tD) {
        testDatas.add(tD);
    }

    public void addTestData(ArrayList<TestData> testDatas) {
        // Replaces the list with the caller's own list object instead of adding to it, so later
        // single adds go into that object.
        this.testDatas = testDatas;
    }

    public ArrayList<TestData> getTestDatas() {
        // The live list is returned, so edits made through it change this group.
        return testDatas;
    }

    public TestData getTestDataAt(int index) {
        return testDatas.get(index);
    }

    public TestData getTestDataLast() {
        // Returns null for an empty group, whereas getTestDataAt throws for an index out of range.
        if (testDatas.isEmpty()) {
            return null;
        }
        return testDatas.get(testDatas.size() - 1);
    }

    /**
     * @param reportTitle the reportTitle to set
     */
    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    /**
     * @return the reportTitle
     */
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * @param reportDescription the reportDescription to set
     */
    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    /**
     * @return the reportDescription
     */
    public String getReportDescription() {
        return reportDescription;
    }

    /**
     * @param reportConclusion the reportConclusion to set
     */
    public void setReportConclusion(String reportConclusion) {
        this.reportConclusion = reportConclusion;
    }

    /**
     * @return the reportConclusion
     */
    public String getReportConclusion() {
        return reportConclusion;
    }
}
