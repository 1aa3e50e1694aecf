/*
 * Keeps the records of test sessions in XML files on device storage and answers queries on them.
 * Under the storage folder, lib holds company.xml (company details and operators) and
 * testsites.xml (known sites), and data holds one folder per session containing an XML file of the
 * same name plus picture and audio files. createFolder must run first because it sets the lib and
 * data paths that every other file method builds on; New or loadDataFile then selects the session
 * folder and file that the write methods and the no-argument readers use. Each edit of an existing
 * file parses it into a DOM, changes it and writes the whole document back with a Transformer, and
 * most failures are logged and turned into null, blank or false results. Many readers find fields
 * by child position, so they depend on the element order the writers here produce.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.soldarix.modbus.MUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.devices.TM25R.ListSites;
import com.soldarix.bluelogg.extended.StorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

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

/**
 * Holds the storage paths and the current session (site, operator, object, last test number) as
 * mutable fields, so one instance serves one session at a time; clear resets the session part
 * between sessions.
 */
public class Database {

    private final String TAG = "Database";
    /**
     * Fixed names of the two library files kept in dirlib, shared by every company, operator and
     * site method.
     */
    private final String fileCompany = "company.xml";
    private final String fileTestsites = "testsites.xml";
    /**
     * Name of the current session XML, which is the session folder name plus .xml; empty until New
     * or loadDataFile sets it, and clear empties it again.
     */
    private String fileData;

    /**
     * dirlib and dirdata are set only by createFolder; dirsite is set by setDataFile and
     * loadDataFile and set to null by clear.
     */
    private File dirlib;
    private File dirsite;
    private File dirdata;

    /**
     * Built once in the constructor and reused by every parse and newDocument call; it stays null
     * if the factory cannot configure a builder.
     */
    private DocumentBuilder docBuilder;
    private final Activity activity;
    private final StorageManager storage;

    /**
     * Session state: testSite and testOperator go into the file through Save, currentObject picks
     * the object that receives readings, and currentTestNumber records the number of the last
     * reading added.
     */
    private String testSite = "";
    private String testOperator = "";
    private String model = "";
    private String serial = "";
    private String currentObject = "";
    private String currentTestNumber = "";
    /**
     * In-memory list only; nothing in this class writes it to a file.
     */
    private final ArrayList<MeasureAndroid> measuredValues;

    /**
     * Only prepares state and the XML builder; no folders or files are touched until createFolder
     * runs.
     */
    public Database(Activity activity, String folderName) {
        fileData = "";
        measuredValues = new ArrayList<>();
        this.activity = activity;
        storage = new StorageManager(activity, folderName);

        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilder = dbfactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

    }

    /**
     * Appends a fresh entry with the given test number; getLastMeasuredValues returns it until
     * another one is added.
     */
    public void addNewMeasuredValues(int number) {
        measuredValues.add(new MeasureAndroid(number));
    }

    /**
     * Returns null instead of throwing when no values were added yet.
     */
    public MeasureAndroid getLastMeasuredValues() {
        if (measuredValues.size() > 0)
            return measuredValues.get(measuredValues.size() - 1);
        else return null;
    }

    /**
     * Resets only the per-session fields; model, serial, the measured values and the lib and data
     * paths survive, so createFolder need not run again before the next New.
     */
    public void clear() {
        dirsite = null;
        fileData = "";
        testSite = "";
        testOperator = "";
        currentObject = "";
        currentTestNumber = "";
    }

    /**
     * Must run before any other file method, since it is the only place dirlib and dirdata are
     * set. mkdir creates only lib and data, not missing parents, and the result reports only
     * whether the base storage folder exists, not whether either subfolder was created.
     */
    public boolean createFolder() {
        dirlib = new File(storage.getFileDir() + "/lib");
        dirdata = new File(storage.getFileDir() + "/data");
        if (!dirlib.exists()) {
            dirlib.mkdir();
        }
        if (!dirdata.exists()) {
            dirdata.mkdir();
        }
        return storage.getFileDir().exists();
    }

    /**
     * Starts a new session: stores site and operator, then derives and creates the session folder.
     * Save must follow to write the initial XML, because the add and update methods parse an
     * existing file.
     */
    public void New(String testsite, String operator) {
        this.testSite = testsite;
        this.testOperator = operator;
        setDataFile();
    }

    /**
     * Builds the session name as the cleaned site name, an underscore and a timestamp in the
     * pattern yyyy-MM-dd_HHmm, creates data/<name>, and leaves fileData as <name>.xml.
     */
    private void setDataFile() {
        //init testsite
        if (testSite.equals("")) {
            // A blank site becomes testsite, which getSiteDetails answers with seven blank fields
            // instead of a library lookup.
            testSite = "testsite";
        }

        fileData = MUtils.removeSpecialChars(testSite);

        //init date
        SimpleDateFormat f;
        // Minute resolution: two sessions for the same site started within the same minute get the
        // same name, so the existing folder is reused and the next Save writes over its XML.
        f = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault());

        fileData = fileData + "_" + f.format(new Date());

        // The folder and the XML inside it share one base name; every reader that takes a filename
        // rebuilds both paths from that single name.
        dirsite = new File(dirdata + "/" + fileData);

        if (!dirsite.exists()) {
            dirsite.mkdir();
        }

        // The .xml suffix is added only after the folder is named, so the folder itself has no
        // suffix.
        fileData = fileData + ".xml";
    }

    /**
     * Writes a fresh session file, replacing any existing one, with children of test in this
     * order: operator, optional equipment, testsite, objects, comments. Positional readers such as
     * getFileSiteDetails and the tag lookups in updateSiteInFile depend on this layout.
     */
    public void Save() {
        try {
            File file = new File(dirsite, fileData);

            Document doc = docBuilder.newDocument();
            Element rootElement;
            Element operator;
            Element equipment;
            Element testsite;

            rootElement = doc.createElement("test");
            doc.appendChild(rootElement);

            //operator
            if (!testOperator.equals("")) {
                // getOperatorDetails gives extension and email at indices 0 and 1, or blanks when
                // the operator is the literal name operator or is not in the library.
                String[] string = getOperatorDetails(testOperator);

                operator = doc.createElement("operator");
                rootElement.appendChild(operator);
                operator.appendChild(setNode("opname", testOperator, doc));
                operator.appendChild(setNode("extension", string[0], doc));
                operator.appendChild(setNode("email", string[1], doc));
            } else {
                // The operator block is written even with no operator, so opname, extension and
                // email exist for updateSiteInFile and the operator readers.
                operator = doc.createElement("operator");
                rootElement.appendChild(operator);
                operator.appendChild(setNode("opname", "", doc));
                operator.appendChild(setNode("extension", "", doc));
                operator.appendChild(setNode("email", "", doc));
            }

            //equipment
            if (!model.equals("") || !serial.equals("")) {
                equipment = doc.createElement("equipment");
                rootElement.appendChild(equipment);
                equipment.appendChild(setNode("model", model, doc));
                equipment.appendChild(setNode("serial", serial, doc));
            }

            //testsite
            if (!testSite.equals("")) {
                // Indices 0 to 6 are contact, address, city, state, zipcode, phone and fax as
                // getSiteDetails returns them; for a site missing from the library getSiteDetails
                // returns null.
                String[] string = getSiteDetails(testSite);

                testsite = doc.createElement("testsite");
                rootElement.appendChild(testsite);
                testsite.appendChild(setNode("sitename", testSite, doc));
                testsite.appendChild(setNode("contact", string[0], doc));
                testsite.appendChild(setNode("address", string[1], doc));
                testsite.appendChild(setNode("city", string[2], doc));
                testsite.appendChild(setNode("state", string[3], doc));
                testsite.appendChild(setNode("zipcode", string[4], doc));
                testsite.appendChild(setNode("phone", string[5], doc));
                testsite.appendChild(setNode("fax", string[6], doc));
            }

            // Empty containers that addTestObject and addComments fill later; the
            // getElementsByTagName(...).item(0) lookups elsewhere need them to exist.
            rootElement.appendChild(doc.createElement("objects"));
            rootElement.appendChild(doc.createElement("comments"));

            // No indentation is requested, so no whitespace text nodes are written between
            // elements, and the positional child lookups in this class see only elements.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource domsource = new DOMSource(doc);

            // try-with-resources closes the stream even when the transform throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                transformer.transform(domsource, new StreamResult(out));
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Reads opname, extension and email of a saved session by name from
     * data/<filename>/<filename>.xml. Missing tags give blank strings; a parse failure gives null.
     */
    public String[] getOperatorFromFile(String filename) {
        File dir = new File(dirdata + "/" + filename);
        String fname = filename + ".xml";
        File file = new File(dir, fname);

        String[] details = new String[3];
        try {
            Document doc = docBuilder.parse(file);
            // item(0) returns null when a tag is absent, which the conditionals below turn into
            // blanks.
            Node opname = doc.getElementsByTagName("opname").item(0);
            Node extension = doc.getElementsByTagName("extension").item(0);
            Node email = doc.getElementsByTagName("email").item(0);

            details[0] = opname != null ? opname.getTextContent() : "";
            details[1] = extension != null ? extension.getTextContent() : "";
            details[2] = email != null ? email.getTextContent() : "";

            return details;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;
    }

    /**
     * Same as the named variant but for the current session file; on failure it returns three
     * blanks instead of null, so callers can index the result directly.
     */
    public String[] getOperatorFromFile() {
        File dir = dirsite;
        File file = new File(dir, fileData);
        String[] details = new String[3];
        try {
            Document doc = docBuilder.parse(file);
            Node opname = doc.getElementsByTagName("opname").item(0);
            Node extension = doc.getElementsByTagName("extension").item(0);
            Node email = doc.getElementsByTagName("email").item(0);

            details[0] = opname != null ? opname.getTextContent() : "";
            details[1] = extension != null ? extension.getTextContent() : "";
            details[2] = email != null ? email.getTextContent() : "";

            return details;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            return new String[]{"", "", ""};
        }
    }

    /**
     * Returns the text of every child of the first testsite element in document order, so for a
     * file written by Save index 0 is sitename followed by the seven contact fields. The array
     * length equals the number of child nodes found.
     */
    public String[] getTestsiteFromFile(String filename) {
        File dir = new File(dirdata + "/" + filename);
        String fname = filename + ".xml";
        File file = new File(dir, fname);

        try {
            Document doc = docBuilder.parse(file);

            // item(0) is null when the file has no testsite element; the resulting exception is
            // caught below and the method returns null.
            NodeList nlist = doc.getElementsByTagName("testsite").item(0).getChildNodes();

            String[] details = new String[nlist.getLength()];

            for (int i = 0; i < nlist.getLength(); i++) {
                details[i] = nlist.item(i).getTextContent();
            }

            return details;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;

    }

    /**
     * Lists the object names of a saved session; each object's first child is its name element, as
     * written by addTestObject. Returns null when the file cannot be read.
     */
    public String[] getObjectsFromFile(String filename) {
        try {
            File dir = new File(dirdata + "/" + filename);
            String fname = filename + ".xml";
            File file = new File(dir, fname);

            Document doc = docBuilder.parse(file);

            NodeList nlist = doc.getElementsByTagName("objects").item(0).getChildNodes();

            String[] objects = new String[nlist.getLength()];

            for (int i = 0; i < nlist.getLength(); i++) {
                objects[i] = nlist.item(i).getFirstChild().getTextContent();
            }

            return objects;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;

    }

    /**
     * Collects the readings of one object from a saved session. The object is matched by its name
     * element, its readings element is taken as its last child, and each read's seven fields are
     * taken by sibling position in the order addTestResult writes them: number, date, type,
     * distance, frequency, voltage, result.
     */
    public ArrayList<MeasureAndroid> getEM4058TestResultsFromFile(String filename, String object) {
        try {
            File dir = new File(dirdata + "/" + filename);
            String fname = filename + ".xml";
            File file = new File(dir, fname);

            Document doc = docBuilder.parse(file);

            ArrayList<MeasureAndroid> results = new ArrayList<>();
            MeasureAndroid result;
            Node objectsNode = doc.getElementsByTagName("objects").item(0);
            NodeList objectNodes = objectsNode.getChildNodes();

            Node objectNode, tempNode;
            String objName;

            for (int i = 0; i < objectNodes.getLength(); i++) {

                objectNode = objectNodes.item(i);
                objName = objectNode.getFirstChild().getTextContent();

                // Every object with a matching name contributes, so two objects sharing a name
                // would have their readings merged in one list.
                if (object.equals(objName)) {
                    // The last child is the readings element because addTestObject appends it last
                    // and addGpsData only changes text inside existing children.
                    NodeList nodes = objectNode.getLastChild().getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node node = nodes.item(j);

                        // Fields are read by sibling position, not by tag name, so their order
                        // must match what addTestResult writes.
                        tempNode = node.getFirstChild();
                        String number = tempNode.getTextContent();

                        tempNode = tempNode.getNextSibling();
                        String date = tempNode.getTextContent();

                        tempNode = tempNode.getNextSibling();
                        String type = tempNode.getTextContent();

                        tempNode = tempNode.getNextSibling();
                        String distance = tempNode.getTextContent();

                        tempNode = tempNode.getNextSibling();
                        String frequency = tempNode.getTextContent();

                        tempNode = tempNode.getNextSibling();
                        String voltage = tempNode.getTextContent();

                        tempNode = tempNode.getNextSibling();
                        String resultStr = tempNode.getTextContent();

                        // Same naming as computeNewAudioFile, so an annotation recorded for this
                        // object and test is found here; if the cleaned name is pump and the
                        // number is 3, the file is object_pump_test-3_annotation.3gp.
                        String fAudioPath = "object_" + MUtils.removeSpecialChars(objName) + "_test-" + number + "_annotation.3gp";
                        File file_ = new File(dir, fAudioPath);
                        String audiopath = "";
                        // audiopath stays blank when no recording exists, so a blank path marks a
                        // reading without audio.
                        if (file_.exists()) {
                            audiopath = file_.toString();
                        }

                        // The number field must hold an integer; anything else throws and the
                        // whole call returns null.
                        int testNumber = Integer.parseInt(number);

                        result = new MeasureAndroid(testNumber);
                        result.setObjectName(objName);
                        result.setAudioPath(audiopath);
                        result.setTestDate(date);
                        result.setTestType(type);
                        result.setDistance(distance);
                        result.setFrequency(frequency);
                        result.setVoltage(voltage);
                        result.setResult(resultStr);
                        results.add(result);
                    }
                }
            }
            return results;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;

    }

    /**
     * Switches the current session to a saved one. dirsite and fileData are set before parsing, so
     * they change even if the file cannot be read; testSite and testOperator keep their old values
     * when their tags are missing, and currentObject and currentTestNumber are not reset.
     */
    public void loadDataFile(String filename) {
        dirsite = new File(dirdata + "/" + filename);

        fileData = filename + ".xml";

        File file = new File(dirsite, fileData);

        try {
            Document doc = docBuilder.parse(file);

            Node sitename = doc.getElementsByTagName("sitename").item(0);
            Node opname = doc.getElementsByTagName("opname").item(0);

            if (sitename != null) {
                testSite = sitename.getTextContent();
            }

            if (opname != null) {
                testOperator = opname.getTextContent();
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Summarises a saved session into six strings: total folder size, audio file count, image
     * count, operator name, object count and reading count.
     */
    public String[] getDataFileDetails(String filename) {
        File dir;
        File fin;

        try {
            // The File(parent, child) form yields the same path as the string concatenation used
            // by the other readers.
            dir = new File(dirdata, filename);
            fin = new File(dir, filename + ".xml");

            String[] details = new String[6];
            String object = "";
            String read = "";
            String op = "";

            Document doc = docBuilder.parse(fin);

            Node opname = doc.getElementsByTagName("opname").item(0);
            if (opname != null) op = opname.getTextContent();

            // Counts every object and read element in the file; getElementsByTagName returns an
            // empty list when there are none, which gives 0.
            NodeList obj = doc.getElementsByTagName("object");
            if (obj != null) object = object + obj.getLength();

            NodeList re = doc.getElementsByTagName("read");
            if (re != null) read = read + re.getLength();

            // Counts go by substring of the file name: a name containing .3gp is audio, one
            // containing .jpg is an image unless it also contains snapshot. size adds the length
            // of every direct child, the XML included.
            int voiceCont = 0;
            int imageCont = 0;
            long size = 0;
            if (dir.isDirectory()) {
                // Only files directly in the folder are counted; listFiles returns null for an
                // unreadable folder, which requireNonNull turns into an exception caught below.
                for (File f : Objects.requireNonNull(dir.listFiles())) {
                    if (f.getName().contains(".3gp")) {
                        voiceCont++;
                    }
                    if (f.getName().contains(".jpg") && !f.getName().contains("snapshot")) {
                        imageCont++;
                    }
                    size += f.length();
                }

                details[0] = sizeFormater(size);
                details[1] = String.valueOf(voiceCont);
                details[2] = String.valueOf(imageCont);
                details[3] = op;
                details[4] = object;
                details[5] = read;
            }

            // When the folder check fails, all six entries of the returned array stay null.
            return details;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;
    }

    /**
     * Picks the largest binary unit the size reaches. 1536 bytes gives 1536 / 1024 = 1.5, shown as
     * 1.5 KB; 500 gives 500 bytes; 3145728 gives 3 MB. The #.## pattern drops trailing zeros,
     * rounds to two decimals and uses the default locale's decimal separator.
     */
    private String sizeFormater(float size) {
        DecimalFormat df = new DecimalFormat("#.##");

        float sizeKb = 1024.0f;
        float sizeMg = sizeKb * sizeKb;
        float sizeGb = sizeMg * sizeKb;
        // This first value is always replaced by one of the branches below.
        String sizeFinal = df.format(size);

        if (size >= sizeGb)
            sizeFinal = df.format(size / sizeGb) + " GB";
        else if (size >= sizeMg)
            sizeFinal = df.format(size / sizeMg) + " MB";
        else if (size >= sizeKb)
            sizeFinal = df.format(size / sizeKb) + " KB";
        else
            sizeFinal = df.format(size) + " bytes";
        return sizeFinal;
    }

    /**
     * Deletes a saved session: every direct child, then the folder. File.delete removes a folder
     * only when it is empty, so a nested folder would leave the session folder in place.
     */
    public void deleteDataFile(String filename) {
        File dir = new File(dirdata + "/" + filename);
        try {
            if (dir.isDirectory()) {
                for (File f : Objects.requireNonNull(dir.listFiles())) {
                    f.delete();
                }
            }
            dir.delete();
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    //*****************
    //*****************
    //Measure functions
    //*****************
    //*****************

    public String getCurrentTestSiteName() {
        // Holds testsite when New was called with a blank site name.
        return this.testSite;
    }

    public File getTemporaryFolder() {
        return storage.getTempDir();
    }

    public File getDataFolder() {
        // Null after clear until New or loadDataFile sets it again.
        return dirsite;
    }

    /**
     * Builds the annotation path that getTestResults, getEM4058TestResultsFromFile,
     * removeTestAudio and removeObject expect, so a recording saved there is listed and removed
     * with its test. The file itself is not created here.
     */
    public File computeNewAudioFile(String objectName, String testNumber) {
        String AudioFilePath = "object_" + MUtils.removeSpecialChars(objectName) + "_test-" + testNumber + "_annotation.3gp";
        return new File(getDataFolder(), AudioFilePath);
    }

    public String getCurrentTestNumber() {
        return currentTestNumber;
    }

    /**
     * Appends an object element whose id attribute and name child both hold the object name,
     * followed by empty longititude, latitude, altitude, accuracy and readings children. That
     * fixed order is what addGpsData and getGpsData (indices 1 to 4) and getObject (last child)
     * rely on. currentObject is set before parsing, so it changes even if the write fails; no
     * duplicate check is made here, callers use objectExists.
     */
    public void addTestObject(String object) {
        try {
            currentObject = object;
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            Node objects = doc.getElementsByTagName("objects").item(0);

            Element newObject;

            newObject = doc.createElement("object");
            objects.appendChild(newObject);

            newObject.setAttribute("id", currentObject);
            newObject.appendChild(setNode("name", currentObject, doc));
            // Readers in this class reach the coordinate elements by position, not by tag name.
            newObject.appendChild(setNode("longititude", "", doc));
            newObject.appendChild(setNode("latitude", "", doc));
            newObject.appendChild(setNode("altitude", "", doc));
            newObject.appendChild(setNode("accuracy", "", doc));
            newObject.appendChild(setNode("readings", "", doc));

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            DOMSource domsource = new DOMSource(doc);
            try (FileOutputStream out = new FileOutputStream(file)) {
                transformer.transform(domsource, new StreamResult(out));
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Replaces the whole comments text with the given string instead of appending to it.
     */
    public void addComments(String comments) {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            Node commente = doc.getElementsByTagName("comments").item(0);
            commente.setTextContent(comments);

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();

            DOMSource domsource = new DOMSource(doc);
            try (FileOutputStream out = new FileOutputStream(file)) {
                transformer.transform(domsource, new StreamResult(out));
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Returns a blank string when the saved file or its comments element cannot be read, so
     * callers never get null.
     */
    public String getComments(String filename) {
        try {
            File dir = new File(dirdata + "/" + filename);
            String fname = filename + ".xml";
            File file = new File(dir, fname);

            Document doc = docBuilder.parse(file);
            Node commente = doc.getElementsByTagName("comments").item(0);

            return commente.getTextContent();

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return "";
    }

    /**
     * Current-session counterpart of getComments(filename), with the same blank result on failure.
     */
    public String getComments() {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            Node commente = doc.getElementsByTagName("comments").item(0);
            return commente.getTextContent();

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return "";
    }

    /**
     * Appends a read element to the current object's readings and records its number as
     * currentTestNumber. With no current object it falls back to an object named object, creating
     * it on first use; addTestObject writes the file itself, which is why the file is parsed again
     * below.
     */
    public void addTestResult(MeasureAndroid measureAndroid) {
        try {
            if (currentObject.equals("")) {
                if (objectExists("object")) {
                    currentObject = "object";
                } else {
                    addTestObject("object");
                }
            }

            // Parsed after the optional addTestObject so the new object element is present in this
            // DOM.
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            // getObject returns the readings element of the object whose name equals
            // currentObject, or null when none matches.
            Node object = getObject(doc);
            Element readings;

            readings = doc.createElement("read");
            // When no object matches, nothing is appended, but the file is still rewritten and
            // currentTestNumber is still updated.
            if (object != null && readings != null) {
                object.appendChild(readings);
                // The child order here defines the positions the readers walk: number, date, type,
                // distance, frequency, voltage, result.
                readings.appendChild(setNode("number", measureAndroid.getTestNumber() + "", doc));
                readings.appendChild(setNode("date", measureAndroid.getTestDate(), doc));
                readings.appendChild(setNode("type", measureAndroid.getTestType(), doc));
                readings.appendChild(setNode("distance", measureAndroid.getDistance(), doc));
                readings.appendChild(setNode("frequency", measureAndroid.getFrequency(), doc));
                readings.appendChild(setNode("voltage", measureAndroid.getVoltage(), doc));
                readings.appendChild(setNode("result", measureAndroid.getResult(), doc));
            }

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            DOMSource domsource = new DOMSource(doc);
            try (FileOutputStream out = new FileOutputStream(file)) {
                transformer.transform(domsource, new StreamResult(out));
            }

            // Set only after the write returns; removeTest clears it again when this test is
            // removed.
            currentTestNumber = measureAndroid.getTestNumber() + "";

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Expects gps as [object id, longitude, latitude, altitude, accuracy] and writes the last four
     * into children 1 to 4 of the object element found through the id that addTestObject sets;
     * child 0 is the name.
     */
    public void addGpsData(String[] gps) {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            Element element = doc.getElementById(gps[0]);

            NodeList nodes = element.getChildNodes();

            // The separator is forced to a dot so stored coordinates do not depend on the device
            // locale and can be read back with Double.parseDouble.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator('.');

            // Six decimals, truncated toward zero by RoundingMode.DOWN: 12.3456789 becomes
            // 12.345678 and -12.3456789 becomes -12.345678. The # integer part lets 0.5 be written
            // as .500000.
            DecimalFormat decimal = new DecimalFormat("#.000000", symbols);
            decimal.setRoundingMode(RoundingMode.DOWN);

            double temp;

            //Longitude
            temp = Double.parseDouble(gps[1]);

            nodes.item(1).setTextContent(decimal.format(temp));

            //latitude
            temp = Double.parseDouble(gps[2]);

            nodes.item(2).setTextContent(decimal.format(temp));

            //altitude
            if (gps[3].contains("m")) {
                // A value that already contains m is taken as formatted and stored unchanged, so
                // writing back a value read through getGpsData does not add a second unit.
                nodes.item(3).setTextContent(gps[3]);
            } else {
                // Otherwise the number is cut to whole metres by the int cast: 123.9 becomes 123
                // m.
                temp = Double.parseDouble(gps[3]);
                nodes.item(3).setTextContent((int) temp + " m");
            }

            //accuracy
            if (gps[4].contains("m")) {
                // Same rule for accuracy, but a bare value is not parsed: 5 becomes ±5 m.
                nodes.item(4).setTextContent(gps[4]);
            } else {
                nodes.item(4).setTextContent("±" + gps[4] + " m");
            }

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            DOMSource domsource = new DOMSource(doc);
            try (FileOutputStream out = new FileOutputStream(file)) {
                transformer.transform(domsource, new StreamResult(out));
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Returns [longitude, latitude, altitude, accuracy] for an object of the current session, or
     * four blanks when the object element has two children or fewer; objects written by
     * addTestObject have six, so they take the first branch. Any lookup failure, such as an
     * unknown id, returns null.
     */
    public String[] getGpsData(String object) {
        try {
            File file = new File(dirsite, fileData);

            Document doc = docBuilder.parse(file);
            Element element = doc.getElementById(object);
            NodeList nodes = element.getChildNodes();
            String[] gps;

            if (nodes.getLength() > 2) {
                gps = new String[]{nodes.item(1).getTextContent(), nodes.item(2).getTextContent(),
                        nodes.item(3).getTextContent(), nodes.item(4).getTextContent()};
            } else {
                gps = new String[]{"", "", "", ""};
            }
            return gps;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            return null;
        }
    }

    /**
     * Same as getGpsData but for a saved session named by filename.
     */
    public String[] getGpsDataFromFile(String object, String filename) {
        try {
            File dir = new File(dirdata + "/" + filename);
            String fname = filename + ".xml";
            File file = new File(dir, fname);

            Document doc = docBuilder.parse(file);
            Element element = doc.getElementById(object);
            NodeList nodes = element.getChildNodes();
            String[] gps;

            if (nodes.getLength() > 2) {
                gps = new String[]{nodes.item(1).getTextContent(), nodes.item(2).getTextContent(),
                        nodes.item(3).getTextContent(), nodes.item(4).getTextContent()};
            } else {
                gps = new String[]{"", "", "", ""};
            }
            return gps;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            return null;
        }
    }

    public String getCurrentObject() {
        return currentObject;
    }

    /**
     * Cleaned form used to build picture and audio file names.
     */
    public String getCurrentObjectClean() {
        return MUtils.removeSpecialChars(currentObject);
    }

    /**
     * Choosing another object clears currentTestNumber, because the last test number belonged to
     * the previous object.
     */
    public void setCurrentObject(String object) {
        currentObject = object;
        currentTestNumber = "";
    }

    /**
     * Names of the current session's objects in file order; null when the file cannot be read.
     */
    public String[] getObjects() {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);

            NodeList nlist = doc.getElementsByTagName("objects").item(0).getChildNodes();

            String[] objects = new String[nlist.getLength()];

            for (int i = 0; i < nlist.getLength(); i++) {
                objects[i] = nlist.item(i).getFirstChild().getTextContent();
            }

            return objects;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;
    }

    /**
     * True when an element with this id exists in the current session file; a read failure also
     * gives false, so a missing file looks like a missing object.
     */
    public boolean objectExists(String object) {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            Element objectele = doc.getElementById(object);
            return objectele != null;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return false;
    }

    /**
     * getOperators marks the default operator with a localized suffix, so both the plain name and
     * the suffixed form count as a match.
     */
    public boolean operatorExists(String operator) {
        String suffix = " " + activity.getResources().getString(R.string.defaults);
        for (String op : getOperators()) {
            if (op.equals(operator) || op.equals(operator + suffix)) return true;
        }
        return false;
    }

    /**
     * The spinner list starts with a blank entry, so an empty site name also counts as existing
     * whenever the sites file can be read.
     */
    public boolean testsiteExists(String site) {
        for (String s : getSitesForSpinner()) {
            if (s.equals(site)) return true;
        }
        return false;
    }

    /**
     * Unlike getObjects, a read failure yields a list with one blank entry instead of null.
     */
    public List<String> getObjectsList() {
        List<String> array = new ArrayList<>();
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            Node objects = doc.getElementsByTagName("objects").item(0);
            NodeList nodes = objects.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node currentItem = nodes.item(i);
                array.add(currentItem.getFirstChild().getTextContent());
            }
            return array;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        array.add("");
        return array;
    }

    /**
     * Lists every entry of the data folder sorted by name. Session names are the cleaned site name
     * followed by the timestamp, so the sort groups sessions by site and, within a site, orders
     * them by start time.
     */
    public ArrayList<ListSites> getSavedFiles() {
        try {
            ArrayList<ListSites> files = new ArrayList<>();
            // list returns null when the data folder is missing or unreadable, which leaves the
            // result empty.
            String[] sitesList = dirdata.list();
            if (sitesList != null) {
                Arrays.sort(sitesList);
                for (String s : sitesList) {
                    files.add(new ListSites(s));
                }
            }
            return files;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return null;
    }

    /**
     * Returns picture file for current object
     *
     * @return picture file
     */
    public File getPictureFile() {
        // The picture is the cleaned current object name plus .jpg inside the session folder;
        // removeObject deletes the same path.
        String picFilePath = MUtils.removeSpecialChars(currentObject) + ".jpg";
        return new File(dirsite, picFilePath);
    }

    /**
     * Same path rule as the no-argument form, for any object of the current session.
     */
    public File getPictureFile(String object) {
        String picFilePath = MUtils.removeSpecialChars(object) + ".jpg";
        return new File(dirsite, picFilePath);
    }

    public File getSnapshotFile(String object) {
        // The argument is used as a session folder name under data, and the picture name is built
        // from snapshot; getDataFileDetails leaves names containing snapshot out of its image
        // count.
        String picFilePath = MUtils.removeSpecialChars("snapshot") + ".jpg";
        return new File(dirdata + "/" + object, picFilePath);
    }

    /**
     * Same naming as getPictureFile(object), but inside a saved session named by filename.
     */
    public File getPictureFileFromFile(String filename, String object) {
        File dir = new File(dirdata + "/" + filename);
        String filePath = MUtils.removeSpecialChars(object) + ".jpg";
        return new File(dir, filePath);
    }

    /**
     * Current-session counterpart of getEM4058TestResultsFromFile, with the same positional
     * reading of each read element and the same audio lookup, here in dirsite.
     */
    public ArrayList<MeasureAndroid> getTestResults(String object) {
        try {
            File df = new File(dirsite, fileData);
            Document doc = docBuilder.parse(df);

            ArrayList<MeasureAndroid> results = new ArrayList<>();
            MeasureAndroid result;
            Node objects = doc.getElementsByTagName("objects").item(0);
            NodeList object_list = objects.getChildNodes();

            Node objectNode, temp;
            String nobject;

            for (int i = 0; i < object_list.getLength(); i++) {

                objectNode = object_list.item(i);
                nobject = objectNode.getFirstChild().getTextContent();

                if (object.equals(nobject)) {
                    NodeList nodes = objectNode.getLastChild().getChildNodes();
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node node = nodes.item(j);

                        temp = node.getFirstChild();
                        String number = temp.getTextContent();

                        temp = temp.getNextSibling();
                        String date = temp.getTextContent();

                        temp = temp.getNextSibling();
                        String type = temp.getTextContent();

                        temp = temp.getNextSibling();
                        String distance = temp.getTextContent();

                        temp = temp.getNextSibling();
                        String frequency = temp.getTextContent();

                        temp = temp.getNextSibling();
                        String voltage = temp.getTextContent();

                        temp = temp.getNextSibling();
                        String resultStr = temp.getTextContent();

                        String fAudioPath = "object_" + MUtils.removeSpecialChars(nobject) + "_test-" + number + "_annotation.3gp";
                        File file = new File(dirsite, fAudioPath);
                        String audiopath = "";
                        if (file.exists()) {
                            audiopath = file.toString();
                        }

                        int testNumb = Integer.parseInt(number);
                        result = new MeasureAndroid(testNumb);
                        result.setObjectName(nobject);
                        result.setAudioPath(audiopath);
                        result.setTestDate(date);
                        result.setTestType(type);
                        result.setDistance(distance);
                        result.setFrequency(frequency);
                        result.setVoltage(voltage);
                        result.setResult(resultStr);
                        results.add(result);
                    }
                }
            }

            return results;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;
    }

    /**
     * Finds the object whose first child (its name) has text equal to currentObject and returns
     * that object's last child, the readings element, or null when no object matches.
     */
    private Node getObject(Document doc) {
        Node objects = doc.getElementsByTagName("objects").item(0);
        NodeList thenodes = objects.getChildNodes();
        for (int i = 0; i < thenodes.getLength(); i++) {
            Node currentNode = thenodes.item(i);
            Node childNode = currentNode.getFirstChild();
            if (currentObject.equals(childNode.getTextContent())) {
                return currentNode.getLastChild();
            }
        }
        return null;
    }

    /**
     * Both values are kept only in memory until Save writes them; an empty pair keeps the
     * equipment element out of the file.
     */
    public void setEquipmentModel(String model, String serial) {
        this.model = model;
        this.serial = serial;
    }

    /**
     * With nothing set this yields a dash between two spaces.
     */
    public String getEquipmentModel() {
        return model + " - " + serial;
    }

    /**
     * createCompanyFile
     *
     * To create the lib which holds the company and operator information
     */
    public void createCompanyFile() {
        // Returns early when the file exists, so company details and operators already saved are
        // never reset.
        try {
            File file = new File(dirlib, fileCompany);
            if (file.exists()) return;
            Document doc = docBuilder.newDocument();

            //create root element
            Element rootElement = doc.createElement("companydata");
            doc.appendChild(rootElement);

            //create company details element
            Element element = doc.createElement("companydetails");

            rootElement.appendChild(element);

            //append company details element
            element.appendChild(setNode("company", "", doc));
            element.appendChild(setNode("address", "", doc));
            element.appendChild(setNode("city", "", doc));
            element.appendChild(setNode("state", "", doc));
            element.appendChild(setNode("zipcode", "", doc));
            element.appendChild(setNode("phone", "", doc));
            element.appendChild(setNode("fax", "", doc));

            //create operators element
            rootElement.appendChild(doc.createElement("operators"));

            // The root element is first serialized to a string and then written as bytes in the
            // platform default charset.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource domsource = new DOMSource(doc.getDocumentElement());

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);

            transformer.transform(domsource, result);
            String xml = output.toString();

            FileOutputStream out = new FileOutputStream(file);
            out.write(xml.getBytes());
            out.close();

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * createSitesFile
     *
     * To create the lib which holds the test sites
     */
    public void createSitesFile() {
        // Creates an empty testsites root only when the file is missing; addSite does nothing
        // without this file.
        try {
            File file = new File(dirlib, fileTestsites);
            if (file.exists()) return;
            Document doc = docBuilder.newDocument();

            //create root element
            Element rootElement = doc.createElement("testsites");
            doc.appendChild(rootElement);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            DOMSource domsource = new DOMSource(doc);
            transformer.transform(domsource, new StreamResult(new FileOutputStream(file)));

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Adds a site unless the file is missing or a site of the same name exists. detail0 is the
     * site name and detail1 to detail7 are contact, address, city, state, zipcode, phone and fax,
     * which getSiteDetails reads back at positions 1 to 7.
     */
    public void addSite(String detail0, String detail1, String detail2, String detail3, String detail4, String detail5, String detail6, String detail7) {
        try {
            File file = new File(dirlib, fileTestsites);
            if (!file.exists()) return;
            Document doc = docBuilder.parse(file);
            Node sites = doc.getElementsByTagName("testsites").item(0);
            NodeList nodelist = sites.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                // A site's first child is sitename, and its first child is the text node holding
                // the name.
                if (detail0.equals(nodelist.item(i).getFirstChild().getFirstChild().getNodeValue()))
                    return;
            }

            //create site element
            Element site;
            site = doc.createElement("site");
            sites.appendChild(site);
            site.appendChild(setNode("sitename", detail0, doc));
            site.appendChild(setNode("contact", detail1, doc));
            site.appendChild(setNode("address", detail2, doc));
            site.appendChild(setNode("city", detail3, doc));
            site.appendChild(setNode("state", detail4, doc));
            site.appendChild(setNode("zipcode", detail5, doc));
            site.appendChild(setNode("phone", detail6, doc));
            site.appendChild(setNode("fax", detail7, doc));

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            DOMSource domsource = new DOMSource(doc);
            transformer.transform(domsource, new StreamResult(new FileOutputStream(file)));

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Overwrites the site contact fields and operator fields of the current session file. Each tag
     * is taken at its first occurrence; in a file written by Save, address, city and the rest
     * appear only under testsite, and opname, extension and email only under operator. The
     * sitename is not changed.
     */
    public void updateSiteInFile(String contact, String address, String city, String state, String zipcode, String phone, String fax, String opname, String extension, String email) {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);

            Node contactele = doc.getElementsByTagName("contact").item(0);
            Node addresstele = doc.getElementsByTagName("address").item(0);
            Node citytele = doc.getElementsByTagName("city").item(0);
            Node statetele = doc.getElementsByTagName("state").item(0);
            Node zipcodetele = doc.getElementsByTagName("zipcode").item(0);
            Node phonetele = doc.getElementsByTagName("phone").item(0);
            Node faxtele = doc.getElementsByTagName("fax").item(0);

            Node opnametele = doc.getElementsByTagName("opname").item(0);
            Node extensiontele = doc.getElementsByTagName("extension").item(0);
            Node emailtele = doc.getElementsByTagName("email").item(0);

            contactele.setTextContent(contact);
            addresstele.setTextContent(address);
            citytele.setTextContent(city);
            statetele.setTextContent(state);
            zipcodetele.setTextContent(zipcode);
            phonetele.setTextContent(phone);
            faxtele.setTextContent(fax);

            opnametele.setTextContent(opname);
            extensiontele.setTextContent(extension);
            emailtele.setTextContent(email);

            Transformer transfomer = TransformerFactory.newInstance().newTransformer();
            DOMSource domsource = new DOMSource(doc);

            file = new File(dirsite, fileData);
            transfomer.transform(domsource, new StreamResult(new FileOutputStream(file)));
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Edits the company block of company.xml. companydetails comes before operators, and operator
     * entries have no address or city children, so the first occurrence of each tag belongs to the
     * company.
     */
    public void updateCompany(String company, String address, String city, String state, String zipcode, String phone, String fax) {
        try {

            File file = new File(dirlib, fileCompany);
            Document doc = docBuilder.parse(file);

            Node companytele = doc.getElementsByTagName("company").item(0);
            Node addresstele = doc.getElementsByTagName("address").item(0);
            Node citytele = doc.getElementsByTagName("city").item(0);
            Node statetele = doc.getElementsByTagName("state").item(0);
            Node zipcodetele = doc.getElementsByTagName("zipcode").item(0);
            Node phonetele = doc.getElementsByTagName("phone").item(0);
            Node faxtele = doc.getElementsByTagName("fax").item(0);

            companytele.setTextContent(company);
            addresstele.setTextContent(address);
            citytele.setTextContent(city);
            statetele.setTextContent(state);
            zipcodetele.setTextContent(zipcode);
            phonetele.setTextContent(phone);
            faxtele.setTextContent(fax);

            Transformer transfomer = TransformerFactory.newInstance().newTransformer();
            DOMSource domsource = new DOMSource(doc);

            file = new File(dirlib, fileCompany);
            transfomer.transform(domsource, new StreamResult(new FileOutputStream(file)));

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Returns company, address, city, state, zipcode, phone and fax in that order, or null when
     * any of them cannot be read.
     */
    public String[] getCompany() {
        try {
            String[] details = new String[7];
            File file = new File(dirlib, fileCompany);
            Document doc = docBuilder.parse(file);

            Node company = doc.getElementsByTagName("company").item(0);
            details[0] = company.getTextContent();
            Node address = doc.getElementsByTagName("address").item(0);
            details[1] = address.getTextContent();
            Node city = doc.getElementsByTagName("city").item(0);
            details[2] = city.getTextContent();
            Node state = doc.getElementsByTagName("state").item(0);
            details[3] = state.getTextContent();
            Node zipcode = doc.getElementsByTagName("zipcode").item(0);
            details[4] = zipcode.getTextContent();
            Node phone = doc.getElementsByTagName("phone").item(0);
            details[5] = phone.getTextContent();
            Node fax = doc.getElementsByTagName("fax").item(0);
            details[6] = fax.getTextContent();

            return details;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return null;
    }

    /**
     * addOperator
     *
     * add a new operator to the company.xml
     */
    public void addOperator(String opname, String extension, String email) {
        // Skips an operator whose name already exists, so names stay unique; a new entry is
        // appended with name, extension and email children, the positions getOperatorDetails
        // reads.
        try {

            File file = new File(dirlib, fileCompany);
            Document doc = docBuilder.parse(file);
            Node operators = doc.getElementsByTagName("operators").item(0);
            NodeList nodelist = operators.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                // Compares against the text of each operator's first child, the name element.
                if (opname.equals(nodelist.item(i).getFirstChild().getFirstChild().getNodeValue()))
                    return;
            }

            //create operator element
            Element operator;
            operator = doc.createElement("operator");
            operators.appendChild(operator);
            operator.appendChild(setNode("name", opname, doc));
            operator.appendChild(setNode("extension", extension, doc));
            operator.appendChild(setNode("email", email, doc));

            Transformer transfomer = TransformerFactory.newInstance().newTransformer();
            DOMSource domsource = new DOMSource(doc);
            file = new File(dirlib, fileCompany);
            try (FileOutputStream out = new FileOutputStream(file)) {
                transfomer.transform(domsource, new StreamResult(out));
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Removes operators with this name and rewrites the file. It returns true whenever the rewrite
     * completes, including when no operator matched, and false only when an exception was caught.
     */
    public boolean removeOperator(String opname) {
        try {
            File file = new File(dirlib, fileCompany);
            Document doc = docBuilder.parse(file);

            Node operators = doc.getElementsByTagName("operators").item(0);
            NodeList nodelist = operators.getChildNodes();
            Node temp;
            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i);
                if (opname.equals(temp.getFirstChild().getFirstChild().getNodeValue())) {
                    operators.removeChild(temp);
                }
            }

            Transformer transfomer = TransformerFactory.newInstance().newTransformer();
            DOMSource domsource = new DOMSource(doc);
            file = new File(dirlib, fileCompany);
            try (FileOutputStream out = new FileOutputStream(file)) {
                transfomer.transform(domsource, new StreamResult(out));
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        return false;
    }

    public void removeObject(String object) {
        final String prefix = "object_";
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);
            doc.getElementsByTagName("objects").item(0).removeChild(doc.getElementById(object));

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            DOMSource domsource = new DOMSource(doc);

            transformer.transform(domsource, new StreamResult(new FileOutputStream(file)));

            //Delete picture file
            File picFile = getPictureFile(object);
            if (picFile.exists()) {
                picFile.delete();
            }

            //Delete audio files that exist for this object
            String fAudioPath = MUtils.removeSpecialChars(object);
            if (dirsite.isDirectory()) {
                for (File f : Objects.requireNonNull(dirsite.listFiles())) {
                    String name_file = f.getName();
                    if (name_file.startsWith(prefix + fAudioPath + "_test-")) {
                        File fAudio = new File(dirsite, name_file);
                        if (fAudio.exists()) {
                            fAudio.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    public void removeTestAudio(String object, String test_number) {
        final String postfix = "_annotation.3gp";
        final String prefix = "object_";
        String fAudioPath = prefix + MUtils.removeSpecialChars(object) + "_test-" + test_number + postfix;
        File fAudio = new File(dirsite, fAudioPath);
        if (fAudio.exists()) {
            fAudio.delete();
        }
    }

    public void removeTest(String object, String test_number) {
        try {
            //Delete audio file
            removeTestAudio(object, test_number);

            //Delete test from database
            File file = new File(dirsite, fileData);

            Document doc = docBuilder.parse(file);
            Node objectele = doc.getElementById(object);
            Node readingsele = objectele.getLastChild();
            NodeList nodelist = readingsele.getChildNodes();
            Node temp;

            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i);
                if (test_number.equals(temp.getFirstChild().getTextContent())) {
                    readingsele.removeChild(temp);
                }
            }

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            DOMSource domsource = new DOMSource(doc);

            transformer.transform(domsource, new StreamResult(new FileOutputStream(file)));

            if (currentTestNumber.equals(test_number)) {
                currentTestNumber = "";
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Lists operator names in file order with the localized defaults label appended to the default
     * operator; operatorExists accepts both forms. Returns null on a read failure.
     */
    public String[] getOperators() {
        try {
            File file = new File(dirlib, fileCompany);
            Document doc = docBuilder.parse(file);
            Node operators = doc.getElementsByTagName("operators").item(0);
            NodeList nodelist = operators.getChildNodes();

            String[] ops = new String[nodelist.getLength()];
            for (int i = 0; i < nodelist.getLength(); i++) {
                Node temp = nodelist.item(i).getFirstChild().getFirstChild();
                // getDefaultOperator reads the preferences again on each pass of the loop.
                if (temp.getNodeValue().equals(getDefaultOperator())) {
                    ops[i] = temp.getNodeValue() + " " + activity.getResources().getString(R.string.defaults);
                } else {
                    ops[i] = temp.getNodeValue();
                }
            }

            return ops;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return null;
    }

    /**
     * Returns operator names with the default first. With operators A, B, C and default B this
     * gives [B, A, C]. With no default it gives ["", A, B, C], where the leading blank stands for
     * no choice. A default name that is not in the list is treated as no default.
     */
    public String[] getOperatorsOrderByDefault() {
        try {
            File file = new File(dirlib, fileCompany);

            Document doc = docBuilder.parse(file);
            Node operators = doc.getElementsByTagName("operators").item(0);
            NodeList nodelist = operators.getChildNodes();
            Node temp;
            String[] ops;

            //moves the default operator to index 0
            if (!getDefaultOperator().equals("") && hasOperator(nodelist, getDefaultOperator())) {
                // With a valid default the array has exactly one slot per operator, because the
                // loop below skips the default; otherwise one extra slot holds the blank entry.
                ops = new String[nodelist.getLength()];
                ops[0] = getDefaultOperator();
            } else {
                ops = new String[nodelist.getLength() + 1];
                ops[0] = "";
            }

            int index = 1;
            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i).getFirstChild().getFirstChild();
                // Slot 0 is already filled, so the remaining names go from index 1 in file order,
                // and the bound keeps writes inside the array.
                if (!temp.getNodeValue().equals(getDefaultOperator()) && index < ops.length) {
                    ops[index++] = temp.getNodeValue();
                }
            }

            return ops;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        // A read failure gives a single blank entry, the same as the no-choice slot.
        return new String[]{""};
    }

    /**
     * Compares names by the text of each operator's first child, as addOperator writes it.
     */
    private boolean hasOperator(NodeList nodelist, String name) {
        for (int i = 0; i < nodelist.getLength(); i++) {
            if (name.equals(nodelist.item(i).getFirstChild().getFirstChild().getNodeValue()))
                return true;
        }
        return false;
    }

    /**
     * Site names in file order without a blank entry; null on a read failure.
     */
    public List<String> getSites() {
        try {
            File file = new File(dirlib, fileTestsites);
            Document doc = docBuilder.parse(file);

            Node sites = doc.getElementsByTagName("testsites").item(0);
            NodeList nodelist = sites.getChildNodes();
            List<String> ops = new ArrayList<>();
            Node temp;

            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i).getFirstChild().getFirstChild();
                ops.add(temp.getNodeValue());
            }

            return ops;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return null;
    }

    /**
     * Site names with a blank entry at index 0 for a no-choice option, so entry i + 1 is site i.
     * An empty array is returned on failure, which makes testsiteExists return false.
     */
    public String[] getSitesForSpinner() {
        try {
            File file = new File(dirlib, fileTestsites);
            Document doc = docBuilder.parse(file);

            Node sites = doc.getElementsByTagName("testsites").item(0);
            NodeList nodelist = sites.getChildNodes();
            String[] ops = new String[nodelist.getLength() + 1];
            ops[0] = "";
            Node temp;

            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i).getFirstChild().getFirstChild();
                ops[i + 1] = temp.getNodeValue();
            }

            return ops;

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return new String[0];
    }

    /**
     * Returns [extension, email] of the named operator. The literal name operator gives two blanks
     * without reading the file, and an unknown name or read failure gives three blanks.
     */
    public String[] getOperatorDetails(String opname) {
        try {
            if (opname.equals("operator")) return new String[]{"", ""};

            File file = new File(dirlib, fileCompany);
            Document doc = docBuilder.parse(file);

            Node operators = doc.getElementsByTagName("operators").item(0);
            NodeList nodelist = operators.getChildNodes();
            Node temp;
            NodeList operator;
            String[] ops = new String[2];
            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i).getFirstChild().getFirstChild();
                if (opname.equals(temp.getNodeValue())) {
                    // company.xml has operator elements only under operators, so the i-th operator
                    // element is the i-th child; its children 1 and 2 are extension and email.
                    operator = doc.getElementsByTagName("operator").item(i).getChildNodes();
                    ops[0] = operator.item(1).getTextContent();
                    ops[1] = operator.item(2).getTextContent();
                    return ops;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return new String[]{"", "", ""};
    }

    /**
     * Returns the seven fields after sitename for a named site. The name testsite, which
     * setDataFile substitutes for a blank site, gives seven blanks; an unknown site or a read
     * failure gives null.
     */
    public String[] getSiteDetails(String site) {
        try {
            if (site.equals("testsite")) return new String[]{"", "", "", "", "", "", ""};

            File file = new File(dirlib, fileTestsites);
            Document doc = docBuilder.parse(file);

            Node sites = doc.getElementsByTagName("testsites").item(0);
            NodeList nodelist = sites.getChildNodes();
            Node temp;
            NodeList element;
            String[] sitess = new String[7];
            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i).getFirstChild().getFirstChild();
                if (site.equals(temp.getNodeValue())) {
                    // site elements appear only under testsites, so the i-th site element is the
                    // i-th child; items 1 to 7 skip the sitename at 0.
                    element = doc.getElementsByTagName("site").item(i).getChildNodes();
                    sitess[0] = element.item(1).getTextContent();
                    sitess[1] = element.item(2).getTextContent();
                    sitess[2] = element.item(3).getTextContent();
                    sitess[3] = element.item(4).getTextContent();
                    sitess[4] = element.item(5).getTextContent();
                    sitess[5] = element.item(6).getTextContent();
                    sitess[6] = element.item(7).getTextContent();
                    return sitess;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return null;
    }

    /**
     * Reads the seven fields after sitename from the current session's testsite block, in the
     * order Save writes them; null when the block is missing.
     */
    public String[] getFileSiteDetails() {
        try {
            File file = new File(dirsite, fileData);
            Document doc = docBuilder.parse(file);

            Node sites = doc.getElementsByTagName("testsite").item(0);
            NodeList nodelist = sites.getChildNodes();
            return new String[]{nodelist.item(1).getTextContent(), nodelist.item(2).getTextContent(), nodelist.item(3).getTextContent(), nodelist.item(4).getTextContent(), nodelist.item(5).getTextContent(), nodelist.item(6).getTextContent(), nodelist.item(7).getTextContent()};
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return null;
    }

    /**
     * Replaces an operator by removing and re-adding it, so it moves to the end of the list.
     * Nothing is added when the removal reports an error.
     */
    public void updateOperator(String opname, String extension, String email) {
        if (!removeOperator(opname))
            return;
        addOperator(opname, extension, email);
    }

    /**
     * Removes sites with this name from testsites.xml and rewrites it; session files keep the copy
     * of the site details Save wrote into them.
     */
    public void removeSite(String site) {
        try {
            File file = new File(dirlib, fileTestsites);
            Document doc = docBuilder.parse(file);

            Node testsites = doc.getElementsByTagName("testsites").item(0);
            NodeList nodelist = testsites.getChildNodes();
            Node temp;
            for (int i = 0; i < nodelist.getLength(); i++) {
                temp = nodelist.item(i);
                if (site.equals(temp.getFirstChild().getFirstChild().getNodeValue())) {
                    testsites.removeChild(temp);
                }
            }

            Transformer transfomer = TransformerFactory.newInstance().newTransformer();
            DOMSource domsource = new DOMSource(doc);

            transfomer.transform(domsource, new StreamResult(new FileOutputStream(file)));

        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Creates an element holding a single text node; readers that call
     * getFirstChild().getFirstChild() on a site or operator reach this text node.
     */
    private Element setNode(String node, String value, Document doc) {
        Element newNode = doc.createElement(node);
        newNode.appendChild(doc.createTextNode(value));
        return newNode;
    }

    /**
     * Toggles: passing the current default clears it, and any other name becomes the new default.
     * The value is stored under default_op in this activity's private preferences, and apply
     * writes it in the background.
     */
    public void setDefaultOperator(String op) {
        String def = "";
        if (!op.equals(getDefaultOperator())) {
            def = op;
        }
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("default_op", def);
        editor.apply();
    }

    /**
     * Empty when no default has been set.
     */
    public String getDefaultOperator() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getString("default_op", "");
    }

}
