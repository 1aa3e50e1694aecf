/*
 * Delegates everything but the reads to an EM40XX store object, which owns the folders, the
 * current object and the company, site and operator files, and handles the reads itself by parsing
 * the current or a saved data file with one DocumentBuilder, then walking or appending read
 * elements by position. addTestResult writes the whole document back with a Transformer; the two
 * read paths only parse. currentTestNumber remembers the last read written and is blanked whenever
 * the object changes, that test is removed or the open test is cleared. Failures are logged and
 * swallowed, so callers see null or no change rather than an exception.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import android.app.Activity;
import android.util.Log;

import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.devices.TM25R.ListSites;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The same XML store as the EM40XX one (data/<name>/<name>.xml, lib/company.xml,
 * lib/testsites.xml), which does all the work except the readings: an earth tester's read holds
 * number, date, mode, type, distance, rodDeep, voltage, result and rho, in that order, and its
 * number is a long (the Controller stores the test date in epoch milliseconds).
 */
public class Database {
    private final String TAG = "Database";

    private final com.soldarix.bluelogg.devices.EM40XX.Database store;
    /**
     * Stays null when the parser cannot be configured; each parse then throws NullPointerException
     * inside a try, so writes are skipped and reads return null.
     */
    private DocumentBuilder documentBuilder;
    /**
     * Empty means no read has been written for the current object yet.
     */
    private String currentTestNumber = "";

    /**
     * List of measured values
     */
    private final ArrayList<MeasureAndroid> measuredValues = new ArrayList<>();

    public Database(Activity activity, String usrbackupfolder) {
        // All file locations and the current object come from this store, so both classes see the
        // same open test.
        store = new com.soldarix.bluelogg.devices.EM40XX.Database(activity, usrbackupfolder);

        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Logged only; the object is still built, with a null documentBuilder.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Add newly measured values to the array of measured values.
     */
    public void addNewMeasuredValues(int testNumber) {
        // Appended at the end, so getLastMeasuredValues returns this new reading until another is
        // added.
        measuredValues.add(new MeasureAndroid(testNumber));
    }

    /**
     * @return The last measured value, or null when nothing has been measured yet.
     */
    public MeasureAndroid getLastMeasuredValues() {
        // The size check guards get(size() - 1), which would be get(-1) on an empty list.
        if (measuredValues.size() > 0) {
            return measuredValues.get(measuredValues.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * The data file of the open test: the store names it after its folder.
     */
    private File getDataFile() {
        // For a data folder named site1 this gives site1/site1.xml inside that folder.
        return new File(getDataFolder(), getDataFolder().getName() + ".xml");
    }

    /**
     * The data file of a saved test, in the folder that holds its snapshot.
     */
    private File getDataFile(String fullname) {
        // For fullname abc the file is abc.xml next to the snapshot file the store names for abc.
        return new File(store.getSnapshotFile(fullname).getParentFile(), fullname + ".xml");
    }

    /**
     * Add test result to a file.
     *
     * @param measure Measured value to add to the file
     */
    public void addTestResult(MeasureAndroid measure) {
        try {
            // With no object chosen, reads go to an object named "object", created on first use,
            // before the file is parsed, because addTestObject writes that file.
            if (getCurrentObject().equals("")) {
                // The literal name object is checked first, so repeated reads with no object
                // chosen all land in one object.
                if (objectExists("object")) {
                    store.setCurrentObject("object");
                } else {
                    addTestObject("object");
                }
            }

            File datafilename = getDataFile();

            Document document = documentBuilder.parse(datafilename);

            Node readings = getReadings(document, getCurrentObject());

            // If the current object is not in the file, no read is added, as in the EM40XX store.
            if (readings != null) {
                // The nine children are written in the order readTestResults reads them back by
                // position, so any change to this order must be made there as well; a read with
                // fewer than nine children makes that reader fail.
                Element read = document.createElement("read");
                readings.appendChild(read);
                read.appendChild(setNode("number", "" + measure.getTestNumber(), document));
                read.appendChild(setNode("date", measure.getTestDate(), document));
                read.appendChild(setNode("mode", "" + measure.getMode(), document));
                read.appendChild(setNode("type", measure.getTestType(), document));
                read.appendChild(setNode("distance", measure.getDistance(), document));
                read.appendChild(setNode("rodDeep", measure.getRodDeep(), document));
                read.appendChild(setNode("voltage", measure.getVoltage(), document));
                read.appendChild(setNode("result", measure.getResult(), document));
                read.appendChild(setNode("rho", measure.getRho(), document));
            }

            // The file is written back even when no read was added, in which case the same
            // document is written again.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // try-with-resources closes the stream even if the transform throws, after which the
            // exception goes to the outer catch and the test number is not updated.
            try (FileOutputStream fos = new FileOutputStream(datafilename)) {
                transformer.transform(new DOMSource(document), new StreamResult(fos)); // - Write the XML to the file.
            }

            // Set only after the file was written, including the case where the object was missing
            // and nothing was added.
            this.currentTestNumber = "" + measure.getTestNumber();
        } catch (Exception e) {
            // Any failure, including a missing data file or objects element, is only logged; the
            // caller is not told.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns the readings element (the last child) of the first object with the given name, or
     * null.
     */
    private Node getReadings(Document document, String objectname) {
        // item(0) is the first objects element; if there is none this throws, which addTestResult
        // logs.
        NodeList objects = document.getElementsByTagName("objects").item(0).getChildNodes();
        for (int j = 0; j < objects.getLength(); j++) {
            Node node = objects.item(j);
            // Each object's first child is taken as its name and its last child as its readings,
            // and the first name match wins, so with duplicate names reads only go to the first.
            if (objectname.equals(node.getFirstChild().getTextContent())) {
                return node.getLastChild();
            }
        }
        return null;
    }

    /**
     * Reads of the object in the open test. Returns null on failure and an empty list when no
     * object matches.
     */
    public ArrayList<MeasureAndroid> getTestResults(String objectselected) {
        try {
            return readTestResults(getDataFile(), objectselected);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    /**
     * Same as getTestResults, for a saved test chosen by name.
     */
    public ArrayList<MeasureAndroid> getTestResultsFromFile(String fullname, String objectselected) {
        try {
            return readTestResults(getDataFile(fullname), objectselected);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    /**
     * Walks each read's children by position, in the order addTestResult writes them. The number
     * must parse as a long, or the whole read fails.
     */
    private ArrayList<MeasureAndroid> readTestResults(File datafilename, String objectselected) throws Exception {
        // Each call parses the file afresh, so reads added since the last call are included.
        Document document = documentBuilder.parse(datafilename);

        ArrayList<MeasureAndroid> ListMeasure = new ArrayList<>();

        NodeList childobjects = document.getElementsByTagName("objects").item(0).getChildNodes();

        // Unlike getReadings, every object whose name matches is visited, so duplicate names give
        // the reads of all of them in file order.
        for (int i = 0; i < childobjects.getLength(); i++) {
            Node item = childobjects.item(i);
            // An object with no children throws here, because getFirstChild returns null.
            String nameobj = item.getFirstChild().getTextContent();

            if (objectselected.equals(nameobj)) {
                NodeList childreads = item.getLastChild().getChildNodes();

                for (int j = 0; j < childreads.getLength(); j++) {
                    // Each child of the readings element is taken as a read; a missing sibling
                    // gives null and a NullPointerException that discards the whole list.
                    Node number = childreads.item(j).getFirstChild();
                    Node date = number.getNextSibling();
                    Node mode = date.getNextSibling();
                    Node type = mode.getNextSibling();
                    Node distance = type.getNextSibling();
                    Node rodDeep = distance.getNextSibling();
                    Node voltage = rodDeep.getNextSibling();
                    Node result = voltage.getNextSibling();
                    Node rho = result.getNextSibling();

                    // The audio path stays empty when no annotation was recorded.
                    File audioName = computeNewAudioFile(nameobj, number.getTextContent());

                    MeasureAndroid singlemeasure = new MeasureAndroid(Long.parseLong(number.getTextContent()));
                    // The requested name, which equals nameobj here because of the match above.
                    singlemeasure.setObjectName(objectselected);
                    singlemeasure.setAudioPath(audioName.exists() ? audioName.toString() : "");
                    singlemeasure.setTestDate(date.getTextContent());
                    // The mode must parse as an int; text such as an empty string throws and, like
                    // a bad number, loses the whole list.
                    singlemeasure.setMode(Integer.parseInt(mode.getTextContent()));
                    singlemeasure.setTestType(type.getTextContent());
                    singlemeasure.setDistance(distance.getTextContent());
                    singlemeasure.setRodDeep(rodDeep.getTextContent());
                    singlemeasure.setVoltage(voltage.getTextContent());
                    singlemeasure.setResult(result.getTextContent());
                    singlemeasure.setRho(rho.getTextContent());
                    ListMeasure.add(singlemeasure);
                }
            }
        }
        return ListMeasure;
    }

    /**
     * The value becomes a text node, so characters such as < and & are escaped when the
     * Transformer writes the file and come back unchanged from getTextContent.
     */
    private Element setNode(String name, String dataValue, Document document) {
        Element element = document.createElement(name);
        Text text_node = document.createTextNode(dataValue);
        element.appendChild(text_node);
        return element;
    }

    /**
     * Empty after a change of object, a clear, or removal of this test.
     */
    public String getCurrentTestNumber() {
        return currentTestNumber;
    }

    /**
     * Changing the object resets the test number, because test numbers belong to one object.
     */
    public void setCurrentObject(String selectObject) {
        store.setCurrentObject(selectObject);
        currentTestNumber = "";
    }

    public void removeTest(String objectname, String testnumber) {
        store.removeTest(objectname, testnumber);
        // Compared as text: with the current number "12", removing test "12" blanks it and
        // removing "7" leaves it.
        if (currentTestNumber.equals(testnumber)) {
            currentTestNumber = "";
        }
    }

    /**
     * Resets only the open test; the measured values are kept.
     */
    public void clear() {
        store.clear();
        currentTestNumber = "";
    }

    /**
     * Each method from here to the end passes its arguments straight to the EM40XX store and
     * returns its result unchanged, touching no local state.
     */
    public boolean createFolder() { return store.createFolder(); }

    public void New(String testSite, String testOperator, Date gmt_date) { store.New(testSite, testOperator, gmt_date); }

    public void New(String testSite, String testOperator) { store.New(testSite, testOperator); }

    public void Save() { store.Save(); }

    public String[] getOperatorFromFile(String fullname) { return store.getOperatorFromFile(fullname); }

    public String[] getOperatorFromFile() { return store.getOperatorFromFile(); }

    public String[] getTestsiteFromFile(String fullname) { return store.getTestsiteFromFile(fullname); }

    public DeviceInfo getEquipmentInfo(String fullname) { return store.getEquipmentInfo(fullname); }

    public String[] getObjectsFromFile(String fullname) { return store.getObjectsFromFile(fullname); }

    public void loadDataFile(String fullname) { store.loadDataFile(fullname); }

    public String[] getDataFileDetails(String file) { return store.getDataFileDetails(file); }

    public boolean deleteDataFile(String file) { return store.deleteDataFile(file); }

    public String getCurrentTestSiteName() { return store.getCurrentTestSiteName(); }

    public File getTemporaryFolder() { return store.getTemporaryFolder(); }

    public File getDataFolder() { return store.getDataFolder(); }

    /**
     * Also used by readTestResults to find a read's audio file.
     */
    public File computeNewAudioFile(String objectname, String numberread) { return store.computeNewAudioFile(objectname, numberread); }

    public void addTestObject(String object) { store.addTestObject(object); }

    public void addComments(String comment) { store.addComments(comment); }

    public String getComments(String file) { return store.getComments(file); }

    public String getComments() { return store.getComments(); }

    public void addGpsData(String[] gps) { store.addGpsData(gps); }

    public String[] getGpsData(String objectname) { return store.getGpsData(objectname); }

    public String[] getGpsDataFromFile(String objectname, String fullname) { return store.getGpsDataFromFile(objectname, fullname); }

    /**
     * addTestResult treats an empty current object as none chosen.
     */
    public String getCurrentObject() { return store.getCurrentObject(); }

    public String getCurrentObjectClean() { return store.getCurrentObjectClean(); }

    public String[] getObjects() { return store.getObjects(); }

    /**
     * addTestResult uses this to reuse an existing object named object instead of adding another.
     */
    public boolean objectExists(String objectName) { return store.objectExists(objectName); }

    public boolean operatorExists(String operator) { return store.operatorExists(operator); }

    public boolean testsiteExists(String testsite) { return store.testsiteExists(testsite); }

    public List<String> getObjectsList() { return store.getObjectsList(); }

    public ArrayList<ListSites> getSavedFiles() { return store.getSavedFiles(); }

    public File getPictureFile() { return store.getPictureFile(); }

    public File getPictureFile(String object) { return store.getPictureFile(object); }

    public File getSnapshotFile(String file) { return store.getSnapshotFile(file); }

    public File getPictureFileFromFile(String file, String object) { return store.getPictureFileFromFile(file, object); }

    public void setEquipmentModel(String model, String serial) { store.setEquipmentModel(model, serial); }

    public String getEquipmentModel() { return store.getEquipmentModel(); }

    public void createCompanyFile() { store.createCompanyFile(); }

    public void createSitesFile() { store.createSitesFile(); }

    public void addSite(String sitename, String contact, String address, String city, String state, String zipcode, String phone, String fax) {
        store.addSite(sitename, contact, address, city, state, zipcode, phone, fax);
    }

    public void updateSiteInFile(String contact, String address, String city, String state, String zipcode, String phone, String fax, String opname, String exten, String email) {
        store.updateSiteInFile(contact, address, city, state, zipcode, phone, fax, opname, exten, email);
    }

    public void updateCompany(String companyname, String address, String city, String state, String zipcode, String phone, String fax) {
        store.updateCompany(companyname, address, city, state, zipcode, phone, fax);
    }

    public String[] getCompany() { return store.getCompany(); }

    public void addOperator(String name, String extension, String email) { store.addOperator(name, extension, email); }

    public boolean removeOperator(String name) { return store.removeOperator(name); }

    public void removeObject(String objectname) { store.removeObject(objectname); }

    public void removeTestAudio(String objectname, String testnumber) { store.removeTestAudio(objectname, testnumber); }

    public String[] getOperators() { return store.getOperators(); }

    public String[] getOperatorsOrderByDefault() { return store.getOperatorsOrderByDefault(); }

    public List<String> getSites() { return store.getSites(); }

    public String[] getSitesForSpinner() { return store.getSitesForSpinner(); }

    public String[] getOperatorDetails(String op) { return store.getOperatorDetails(op); }

    public String[] getSiteDetails(String site) { return store.getSiteDetails(site); }

    public String[] getFileSiteDetails() { return store.getFileSiteDetails(); }

    public void updateOperator(String opname, String extension, String email) { store.updateOperator(opname, extension, email); }

    public void removeSite(String site) { store.removeSite(site); }

    public void setDefaultOperator(String opname) { store.setDefaultOperator(opname); }

    public String getDefaultOperator() { return store.getDefaultOperator(); }
}
