/*
 * Keeps the records of EM40XX test sessions as XML files on device storage and reads them back. A
 * company file and a test-site list live in a lib folder, and each session gets its own folder
 * under data that holds one XML file plus photos and audio notes. Nearly every method re-parses
 * its file, edits the DOM and writes the whole document back, so no parsed tree is kept between
 * calls. The expected order is createFolder, then createCompanyFile and createSitesFile, then New
 * and Save (or loadDataFile), before objects, readings, GPS data and comments are added. Methods
 * that take a folder name read other saved sessions without touching the current one.
 */
package com.soldarix.bluelogg.devices.EM40XX;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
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
import org.w3c.dom.Text;

/**
 * One instance carries the current-session state: dirsite and fileData point at the open XML file,
 * currentObject picks which object new readings attach to, and currentTestNumber remembers the
 * last reading written. Most methods log and swallow their errors, so callers see null, blank
 * arrays or an unchanged file instead of an exception.
 */
public class Database {
    private final String TAG = "Database";

    /**
     * Set only by createFolder, so it must run before any method that builds a path from these
     * folders.
     */
    private File dirlib, dirdata;
    /**
     * Folder of the open session, dirdata/<name>. It is set by setDataFile and loadDataFile and
     * cleared to null by clear.
     */
    private File dirsite;
    private final String fileCompany = "company.xml";
    private final String fileTestsites = "testsites.xml";
    /**
     * Base name plus ".xml" of the open session file. It matches the folder name, so the file sits
     * at dirdata/X/X.xml.
     */
    private String fileData = "";

    /**
     * Names written into the session header by Save; setDataFile replaces an empty site with
     * "testsite".
     */
    private String testSite = "", testOperator = "";

    private final Activity activity;
    private final StorageManager storage;
    private DocumentBuilder documentBuilder;
    /**
     * Written into the equipment block by Save only when at least one of them is non-empty.
     */
    private String model = "", serial = "";
    /**
     * currentObject is the object name that new readings go under. currentTestNumber is the number
     * of the last reading stored by addTestResult, kept as text, or "" after setCurrentObject or
     * once that reading is removed.
     */
    private String currentObject = "", currentTestNumber = "";

    /**
     * List of measured values
     */
    private final ArrayList<MeasureAndroid> measuredValues = new ArrayList<>();

    /**
     * Stored for callers only; nothing in this class reads it apart from its getter.
     */
    private int selectedFrequency = 0;


    /**
     * StorageManager gets the backup folder name and supplies the base and temp directories. If
     * the factory cannot make a builder, documentBuilder stays null, and the methods that parse or
     * build documents end in their catch blocks.
     */
    public Database(Activity activity, String usrbackupfolder) {
        this.activity = activity;
        storage = new StorageManager(activity, usrbackupfolder);

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Add newly measured values to the array of measured values.
     */
    public void addNewMeasuredValues(int size) {
        // Entries are kept only in memory and nothing here writes them to the XML file. The
        // argument is passed unchanged to the MeasureAndroid constructor.
        measuredValues.add(new MeasureAndroid(size));
    }

    /**
     * @return The last measured value.
     */
    public MeasureAndroid getLastMeasuredValues() {
        // Returns null on an empty list rather than throwing, so callers must check before use.
        if (measuredValues.size() > 0) {
            return measuredValues.get(measuredValues.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Set the selected frequency.
     */
    public void setSelectedFrequency(int frequency) {
        selectedFrequency = frequency;
    }

    /**
     * @return The selected frequency.
     */
    public int getSelectedFrequency() {
        return selectedFrequency;
    }

    /**
     * Resets only the session identity. Model, serial, the selected frequency, the measured-value
     * list and the lib/data folders survive, so a new session can start with New without
     * re-creating folders.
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
     * Create the lib and data folders.
     */
    public boolean createFolder() {
        // Both folders sit under the storage base directory. mkdir creates one level only, so the
        // base must already exist for them to be made.
        dirlib = new File(storage.getFileDir() + "/lib");
        dirdata = new File(storage.getFileDir() + "/data");

        if (!dirlib.exists())
            dirlib.mkdir();

        if (!dirdata.exists())
            dirdata.mkdir();

        // The result reports on the base directory only; a failed mkdir of lib or data does not
        // show here.
        return storage.getFileDir().exists();
    }

    /**
     * Starts a session stamped with the given date. Only the in-memory names and the folder are
     * set here; the XML file is first written by Save.
     */
    public void New(String testSite, String testOperator, Date gmt_date) {
        this.testSite = testSite;
        this.testOperator = testOperator;
        setDataFile(gmt_date);
    }

    private void setDataFile(Date gmt_date) {
        // An empty site name becomes "testsite", which getSiteDetails later treats as a site with
        // no details and answers with seven blank fields.
        if (testSite.equals(""))
            testSite = "testsite";

        // The folder name is the cleaned site name, an underscore, then the date as
        // year-month-day_hourminute in the device's default time zone. Because the stamp stops at
        // minutes, two sessions for the same site started within one minute map to the same folder
        // and file.
        fileData = MUtils.removeSpecialChars(testSite) + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault()).format(gmt_date);

        dirsite = new File(dirdata + "/" + fileData);

        // An existing folder is reused as it is, with any files it already holds.
        if (!dirsite.exists()) {
            dirsite.mkdir();
        }

        // ".xml" is appended only after the folder is made, so the folder and the file share one
        // base name.
        fileData += ".xml";
    }

    /**
     * Same as the dated overload, but stamped with the current time.
     */
    public void New(String testSite, String testOperator) {
        this.testSite = testSite;
        this.testOperator = testOperator;

        setDataFile();
    }

    /**
     * Mirrors setDataFile(Date) with new Date(); a change to the naming scheme has to be made in
     * both.
     */
    private void setDataFile() {
        if (testSite.equals(""))
            testSite = "testsite";

        fileData = MUtils.removeSpecialChars(testSite) + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault()).format(new Date());

        dirsite = new File(dirdata + "/" + fileData);

        if (!dirsite.exists()) {
            dirsite.mkdir();
        }

        fileData += ".xml";
    }

    /**
     * Writes a fresh session file: a test root with operator, optional equipment and testsite
     * blocks, then empty objects and comments containers that later methods fill. An existing file
     * at that path is overwritten, which drops its objects and readings.
     */
    public void Save() {
        try {
            String[] operatordetails, sitedetails;
            File file = new File(dirsite, fileData);
            String pathcompleteXML = file.getAbsolutePath();

            Document document = documentBuilder.newDocument();

            Element rootArchive = document.createElement("test");

            document.appendChild(rootArchive); /* Append node into document structure. */

            // Details come from company.xml. getOperatorDetails puts the extension at [0] and the
            // email at [1], or blanks when the name is "operator" or is not listed.
            if (!testOperator.equals("")) {
                operatordetails = getOperatorDetails(testOperator);

                Element operator = document.createElement("operator");

                rootArchive.appendChild(operator);

                operator.appendChild(setNode("opname", testOperator, document));

                operator.appendChild(setNode("extension", operatordetails[0], document));

                operator.appendChild(setNode("email", operatordetails[1], document));
            } else {
                // The empty-operator case still writes all three children, so readers that look up
                // opname, extension and email by tag find them.
                Element operator = document.createElement("operator");

                rootArchive.appendChild(operator);

                operator.appendChild(setNode("opname", "", document));

                operator.appendChild(setNode("extension", "", document));

                operator.appendChild(setNode("email", "", document));
            }

            // Equipment is written only when it was set through setEquipmentModel;
            // getEquipmentInfo returns null for files without it.
            if (!model.equals("") || !serial.equals("")) {
                Element equipment = document.createElement("equipment");
                rootArchive.appendChild(equipment);
                equipment.appendChild(setNode("model", model, document));
                equipment.appendChild(setNode("serial", serial, document));
            }

            // The child order written here (sitename, contact, address, city, state, zipcode,
            // phone, fax) is what getFileSiteDetails and getTestsiteFromFile rely on when they
            // read children by position. sitedetails holds contact through fax at [0] to [6].
            if (!testSite.equals("")) {
                sitedetails = getSiteDetails(testSite);

                Element testsite = document.createElement("testsite");

                rootArchive.appendChild(testsite);

                testsite.appendChild(setNode("sitename", testSite, document));

                testsite.appendChild(setNode("contact", sitedetails[0], document));

                testsite.appendChild(setNode("address", sitedetails[1], document));

                testsite.appendChild(setNode("city", sitedetails[2], document));

                testsite.appendChild(setNode("state", sitedetails[3], document));

                testsite.appendChild(setNode("zipcode", sitedetails[4], document));

                testsite.appendChild(setNode("phone", sitedetails[5], document));

                testsite.appendChild(setNode("fax", sitedetails[6], document));
            }

            // objects gains one object element per addTestObject call; comments holds a single
            // text that addComments replaces.
            Element objects = document.createElement("objects");
            rootArchive.appendChild(objects);

            Element comments = document.createElement("comments");
            rootArchive.appendChild(comments);

            // The default Transformer adds no indentation, so the file holds no whitespace text
            // nodes and positional child lookups elsewhere line up with element order.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(pathcompleteXML);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); /* Write the XML to the file. */
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reads another saved session at dirdata/fullname/fullname.xml and returns opname, extension
     * and email in that order, each "" when its element is missing. Returns null if the file
     * cannot be parsed.
     */
    public String[] getOperatorFromFile(String fullname) {
        File data = new File(dirdata + "/" + fullname);
        String filename = fullname + ".xml";
        File datafilename = new File(data, filename);

        String[] op = null;

        try {
            Document document = documentBuilder.parse(datafilename);

            Node opName = document.getElementsByTagName("opname").item(0);
            Node extension = document.getElementsByTagName("extension").item(0);
            Node email = document.getElementsByTagName("email").item(0);

            op = new String[3];

            op[0] = opName != null ? opName.getTextContent() : "";

            op[1] = extension != null ? extension.getTextContent() : "";

            op[2] = email != null ? email.getTextContent() : "";
        } catch (Exception e) {
            op = null;
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return op;
    }

    /**
     * Same lookup on the open session file, but a parse failure yields three blanks instead of
     * null, so callers can fill fields directly.
     */
    public String[] getOperatorFromFile() {
        File datafilename = new File(dirsite, fileData);

        String[] op = null;

        try {
            Document document = documentBuilder.parse(datafilename);

            Node opName = document.getElementsByTagName("opname").item(0);
            Node extension = document.getElementsByTagName("extension").item(0);
            Node email = document.getElementsByTagName("email").item(0);

            op = new String[3];

            op[0] = opName != null ? opName.getTextContent() : "";

            op[1] = extension != null ? extension.getTextContent() : "";

            op[2] = email != null ? email.getTextContent() : "";
        } catch (Exception e) {
            //noinspection HardCodedStringLiteral
            op = new String[]{"", "", ""};
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return op;
    }

    /**
     * Returns every child of the first testsite element in order. For files written by Save, index
     * 0 is sitename and 1 to 7 are contact through fax. A file without a testsite element, or one
     * that cannot be read, gives null.
     */
    public String[] getTestsiteFromFile(String fullname) {
        File data = new File(dirdata + "/" + fullname);
        String filename = fullname + ".xml";
        File datafilename = new File(data, filename);

        String[] ts = null;

        try {
            Document document = documentBuilder.parse(datafilename);

            Node testsite = document.getElementsByTagName("testsite").item(0);
            NodeList childsite = testsite.getChildNodes();
            ts = new String[childsite.getLength()];
            for (int i = 0; i < childsite.getLength(); i++) {
                Node item = childsite.item(i);
                ts[i] = item.getTextContent();
            }
        } catch (Exception e) {
            ts = null;
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return ts;
    }

    /**
     * Builds a DeviceInfo from the equipment block: the model text is mapped to an id through
     * DeviceList before model and serial are set. A missing model or serial element throws, and
     * the result is null.
     */
    public DeviceInfo getEquipmentInfo(String fullname) {
        File data = new File(dirdata, fullname);
        String filename = fullname + ".xml";
        File datafilename = new File(data, filename);
        DeviceInfo deviceInfo = null;

        try {
            Document document = documentBuilder.parse(datafilename);
            String model = document.getElementsByTagName("model").item(0).getTextContent();
            String serial = document.getElementsByTagName("serial").item(0).getTextContent();
            deviceInfo = new DeviceInfo(DeviceList.getIdByModel(model));
            deviceInfo.setModel(model);
            deviceInfo.setSerial(serial);
        } catch (Exception e) {
            deviceInfo = null;
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return deviceInfo;
    }

    /**
     * Object names are the text of each object's first child, the name element written by
     * addTestObject, in file order. Returns null if the file or its objects element cannot be
     * read.
     */
    public String[] getObjectsFromFile(String fullname) {
        String[] objectFromFile = null;
        try {
            File data = new File(dirdata + "/" + fullname);
            String filename = fullname + ".xml";
            File datafilename = new File(data, filename);
            Document document = documentBuilder.parse(datafilename);

            Node objects = document.getElementsByTagName("objects").item(0);
            NodeList childsobjects = objects.getChildNodes();
            objectFromFile = new String[childsobjects.getLength()];
            // To obtain a list of objects.
            for (int i = 0; i < childsobjects.getLength(); i++) {
                Node item = childsobjects.item(i);
                objectFromFile[i] = item.getFirstChild().getTextContent();
            }
        } catch (Exception e) {
            objectFromFile = null;
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return objectFromFile;
    }

    /**
     * To get the test results from file.
     */
    public ArrayList<MeasureAndroid> getEM4058TestResultsFromFile(String fullname, String objectselected) {
        // Every object whose name equals objectselected contributes its readings, so objects
        // sharing a name end up in one list. Any malformed reading aborts the whole call and gives
        // null.
        try {
            File data = new File(dirdata + "/" + fullname);
            String filename = fullname + ".xml";
            File datafilename = new File(data, filename);

            Document document = documentBuilder.parse(datafilename);

            ArrayList<MeasureAndroid> ListMeasure = new ArrayList<>();

            NodeList objects = document.getElementsByTagName("objects");
            Node rootobjs = objects.item(0);

            NodeList childobjects = rootobjs.getChildNodes();

            // To obtain a list of objects.
            for (int i = 0; i < childobjects.getLength(); i++) {
                Node item = childobjects.item(i);
                String nameobj = item.getFirstChild().getTextContent();

                if (objectselected.equals(nameobj)) {
                    // The readings element is the last child of an object, because addTestObject
                    // appends it after name and the four GPS fields.
                    Node reads = item.getLastChild();
                    NodeList childreads = reads.getChildNodes();

                    for (int j = 0; j < childreads.getLength(); j++) {
                        Node item1 = childreads.item(j); // - read
                        Node firstChild = item1.getFirstChild(); // - number
                        Node nextSibling = firstChild.getNextSibling(); // date
                        Node nextSibling1 = nextSibling.getNextSibling(); // type
                        Node nextSibling2 = nextSibling1.getNextSibling(); // distance
                        Node nextSibling3 = nextSibling2.getNextSibling(); // frequency
                        Node nextSibling4 = nextSibling3.getNextSibling(); // voltage
                        Node nextSibling5 = nextSibling4.getNextSibling(); // result
                        Node nextSibling6 = nextSibling5.getNextSibling(); // r270Hz
                        Node nextSibling7 = nextSibling6.getNextSibling(); // r570Hz
                        Node nextSibling8 = nextSibling7.getNextSibling(); // r870Hz
                        Node nextSibling9 = nextSibling8.getNextSibling(); // r1170Hz
                        Node nextSibling10 = nextSibling9.getNextSibling(); // r1470Hz

                        // Audio notes follow the naming of computeNewAudioFile. A path is attached
                        // only when that file exists, otherwise "".
                        String measureName = "object_" + MUtils.removeSpecialChars(nameobj) + "_test-" + firstChild.getTextContent() + "_annotation.3gp";
                        File audioName = new File(dirsite, measureName);

                        String audiopath = "";
                        if (audioName.exists()) {
                            audiopath = audioName.toString();
                        }

                        // The number element must hold an integer; a non-numeric value throws
                        // NumberFormatException and the method returns null.
                        int valnumber = Integer.parseInt(firstChild.getTextContent());
                        MeasureAndroid singlemeasure = new MeasureAndroid(valnumber);
                        singlemeasure.setObjectName(objectselected);
                        singlemeasure.setAudioPath(audiopath);
                        singlemeasure.setTestDate(nextSibling.getTextContent());
                        singlemeasure.setTestType(nextSibling1.getTextContent());
                        singlemeasure.setDistance(nextSibling2.getTextContent());
                        singlemeasure.setFrequency(nextSibling3.getTextContent());
                        singlemeasure.setVoltage(nextSibling4.getTextContent());
                        singlemeasure.setResult(nextSibling5.getTextContent());
                        singlemeasure.setResult270Hz(nextSibling6.getTextContent());
                        singlemeasure.setResult570Hz(nextSibling7.getTextContent());
                        singlemeasure.setResult870Hz(nextSibling8.getTextContent());
                        singlemeasure.setResult1170Hz(nextSibling9.getTextContent());
                        singlemeasure.setResult1470Hz(nextSibling10.getTextContent());
                        ListMeasure.add(singlemeasure);
                    }
                }
            }
            return ListMeasure;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    /**
     * Reopens a saved session. dirsite and fileData are set before parsing, so they point at that
     * folder even if the file cannot be read. Site and operator keep their previous values when
     * their elements are missing, and currentObject is not reset.
     */
    public void loadDataFile(String fullname) {
        dirsite = new File(dirdata + "/" + fullname);
        fileData = fullname + ".xml";

        File datafilename = new File(dirsite, fileData);

        try {
            Document document = documentBuilder.parse(datafilename);
            Node testsite = document.getElementsByTagName("sitename").item(0);
            Node operator = document.getElementsByTagName("opname").item(0);

            if (testsite != null) {
                testSite = testsite.getTextContent();
            }

            if (operator != null) {
                testOperator = operator.getTextContent();
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Builds a summary for a saved-session list: [0] folder size text, [1] count of names
     * containing ".3gp", [2] count of ".jpg" names not containing "snapshot", [3] operator name,
     * [4] object count, [5] reading count. If the folder is not a directory, the slots stay null.
     */
    public String[] getDataFileDetails(String file) {
        try {
            File data = new File(dirdata, file);
            String datafilename = file + ".xml";
            File datafile = new File(data, datafilename);
            String[] dataInfo = new String[6];

            Document document = documentBuilder.parse(datafile);

            Node opname = document.getElementsByTagName("opname").item(0);
            String operatorname = opname != null ? opname.getTextContent() : "";
            NodeList objectsinfo = document.getElementsByTagName("object");
            // Counts cover the whole document. Two objects with three and two readings give "2"
            // objects and "5" reads.
            String numberobjects = objectsinfo != null ? "" + objectsinfo.getLength() : "";

            NodeList readsinfo = document.getElementsByTagName("read");
            String numberreads = readsinfo != null ? "" + readsinfo.getLength() : "";

            int numberaudios = 0, numberimages = 0;
            long totalsize = 0;

            if (data.isDirectory()) {
                // Only direct children are counted and sized. requireNonNull turns a null listing
                // into an exception, which makes the method return null.
                for (File child : Objects.requireNonNull(data.listFiles())) {
                    //noinspection HardCodedStringLiteral
                    if (child.getName().contains(".3gp")) {
                        numberaudios++;
                    }
                    //noinspection HardCodedStringLiteral
                    if (child.getName().contains(".jpg") && !child.getName().contains("snapshot")) {
                        numberimages++;
                    }
                    totalsize += child.length();
                }

                dataInfo[0] = sizeFormater(totalsize);
                dataInfo[1] = String.valueOf(numberaudios);
                dataInfo[2] = String.valueOf(numberimages);
                dataInfo[3] = operatorname;
                dataInfo[4] = numberobjects;
                dataInfo[5] = numberreads;
            }

            return dataInfo;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    /**
     * Takes a float, so the long total is widened, and the thresholds are powers of 1024. 1536
     * gives "1.5 KB", 3145728 gives "3 MB" and 500 gives "500 bytes"; "#.##" keeps at most two
     * decimals and drops trailing zeros.
     */
    private String sizeFormater(float bytes) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        if (bytes >= 1073741824f) {
            return decimalFormat.format(bytes / 1073741824f) + " GB";
        } else if (bytes >= 1048576f) {
            return decimalFormat.format(bytes / 1048576f) + " MB";
        } else if (bytes >= 1024f) {
            return decimalFormat.format(bytes / 1024f) + " KB";
        } else {
            return decimalFormat.format(bytes) + " bytes";
        }
    }

    /**
     * Deletes the direct children, then the folder. File.delete fails on a folder that still holds
     * anything, such as a subfolder, and false is then returned.
     */
    public boolean deleteDataFile(String file) {

        File data = new File(dirdata + "/" + file);

        try {
            if (data.isDirectory()) {
                for (File child : Objects.requireNonNull(data.listFiles())) {
                    child.delete();
                }
            }
            return data.delete();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return false;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getCurrentTestSiteName() {
        return this.testSite;
    }

    public File getTemporaryFolder() {
        return storage.getTempDir();
    }

    /**
     * Null before New or loadDataFile has run and after clear.
     */
    public File getDataFolder() {
        return this.dirsite;
    }

    /**
     * Compute the audio file name using the object and test number
     *
     * @param objectname Name of the object
     * @param numberread Test number (index)
     * @return The audio file
     */
    public File computeNewAudioFile(String objectname, String numberread) {
        // This name pattern is shared with getTestResults, getEM4058TestResultsFromFile,
        // removeTestAudio and the prefix match in removeObject, so a change here alone would
        // orphan existing notes. An object cleaned to "P1" with test "4" gives
        // "object_P1_test-4_annotation.3gp".
        String measureName = "object_" + MUtils.removeSpecialChars(objectname) + "_test-" + numberread + "_annotation.3gp";
        return new File(getDataFolder(), measureName);
    }

    public String getCurrentTestNumber() {
        return currentTestNumber;
    }

    public void addTestObject(String object) {
        try {
            // currentObject changes before the file is touched, so it is updated even when the
            // write fails. Duplicate names are not checked here; addTestResult calls objectExists
            // before it creates its fallback object.
            currentObject = object;

            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            NodeList rootobjects = document.getElementsByTagName("objects");

            Node objects = rootobjects.item(0);

            Element objectnode = document.createElement("object");

            objects.appendChild(objectnode);

            // The same name goes into the id attribute, and that name is what the getElementById
            // calls in addGpsData, getGpsData, objectExists, removeObject and removeTest are
            // given.
            objectnode.setAttribute("id", currentObject);

            // The child order is fixed: name, longititude, latitude, altitude, accuracy, readings.
            // The GPS code addresses items 1 to 4 and the reading code takes the last child, so a
            // new child must not be placed after readings or between the indexed ones.
            objectnode.appendChild(setNode("name", currentObject, document));
            objectnode.appendChild(setNode("longititude", "", document));
            objectnode.appendChild(setNode("latitude", "", document));
            objectnode.appendChild(setNode("altitude", "", document));
            objectnode.appendChild(setNode("accuracy", "", document));
            objectnode.appendChild(setNode("readings", "", document));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(datafilename);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Replaces the whole text of comments; earlier comment text is not kept.
     */
    public void addComments(String comment) {
        try {
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            NodeList comments = document.getElementsByTagName("comments");

            Node item = comments.item(0);
            item.setTextContent(comment);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(datafilename);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns "" both for an empty comment and for a session that cannot be read.
     */
    public String getComments(String file) {
        try {
            File data = new File(dirdata + "/" + file);
            String filename = file + ".xml";
            File datafilename = new File(data, filename);

            Document document = documentBuilder.parse(datafilename);

            NodeList comments = document.getElementsByTagName("comments");

            Node item = comments.item(0);
            return item.getTextContent();

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return "";
    }

    /**
     * Same as getComments(String) on the open session file.
     */
    public String getComments() {
        try {
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            NodeList comments = document.getElementsByTagName("comments");

            Node item = comments.item(0);
            return item.getTextContent();

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return "";
    }

    /**
     * Add test result to a file.
     *
     * @param measure Measured value to add to the file
     */
    public void addTestResult(MeasureAndroid measure) {
        try {
            // Without a chosen object, readings go under an object named "object", which is reused
            // if present and created otherwise; addTestObject also sets currentObject to it.
            if (currentObject.equals("")) {
                if (objectExists("object")) {
                    currentObject = "object";
                } else {
                    addTestObject("object");
                }
            }

            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            // getObject matches on currentObject. When nothing matches, obj is null and no read is
            // added, yet the file is still rewritten and currentTestNumber updated below.
            Node obj = getObject(document);

            Element read = document.createElement("read");

            if (obj != null && read != null) {
                obj.appendChild(read);
                // This child order must match the sibling walk in getTestResults: number, date,
                // type, distance, frequency, voltage, result, then the five per-frequency results.
                read.appendChild(setNode("number", "" + measure.getTestNumber(), document));
                read.appendChild(setNode("date", measure.getTestDate(), document));
                read.appendChild(setNode("type", measure.getTestType(), document));
                read.appendChild(setNode("distance", measure.getDistance(), document));
                read.appendChild(setNode("frequency", measure.getFrequency(), document));
                read.appendChild(setNode("voltage", measure.getVoltage(), document));
                read.appendChild(setNode("result", measure.getResult(), document));
                read.appendChild(setNode("r270Hz", measure.getResult270Hz(), document));
                read.appendChild(setNode("r570Hz", measure.getResult570Hz(), document));
                read.appendChild(setNode("r870Hz", measure.getResult870Hz(), document));
                read.appendChild(setNode("r1170Hz", measure.getResult1170Hz(), document));
                read.appendChild(setNode("r1470Hz", measure.getResult1470Hz(), document));
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(datafilename);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();

            // Updated only after the write succeeds, so a failure leaves the previous number.
            this.currentTestNumber = "" + measure.getTestNumber();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * gps holds [0] object id, [1] longitude, [2] latitude, [3] altitude and [4] accuracy. The
     * values go into children 1 to 4 of the object, the order addTestObject creates.
     */
    public void addGpsData(String[] gps) {
        try {
            File datafilename = new File(dirsite, fileData);
            Document document = documentBuilder.parse(datafilename);
            Node objnode = document.getElementById(gps[0]);
            NodeList childobj = objnode.getChildNodes();
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            // The decimal point is forced to '.' whatever the locale, and DOWN truncates toward
            // zero at six decimals, so -3.1234567 becomes "-3.123456".
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat df1 = new DecimalFormat("#.000000", otherSymbols);
            df1.setRoundingMode(RoundingMode.DOWN);

            double longitude = Double.parseDouble(gps[1]);
            childobj.item(1).setTextContent(df1.format(longitude));

            double latitude = Double.parseDouble(gps[2]);
            childobj.item(2).setTextContent(df1.format(latitude));

            // Values already holding "m" are taken as formatted. Otherwise altitude is cut to an
            // integer, so "123.9" becomes "123 m", and accuracy "5" becomes "±5 m".
            if (gps[3].contains("m")) {
                childobj.item(3).setTextContent(gps[3]);
            } else {
                double altitude = Double.parseDouble(gps[3]);
                childobj.item(3).setTextContent((int) altitude + " m");
            }

            if (gps[4].contains("m")) {
                childobj.item(4).setTextContent(gps[4]);
            } else {
                childobj.item(4).setTextContent("\u00b1" + gps[4] + " m");
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(datafilename);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * To obtain GPS coordinate data.
     */
    public String[] getGpsData(String objectname) {
        // Returns the four GPS texts of an object in the open session. The length check gives four
        // blanks for objects with too few children; a missing object or an unreadable file gives
        // null.
        try {
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            Node objnode = document.getElementById(objectname);

            NodeList childobj = objnode.getChildNodes();

            String[] cordinate_data = new String[4];

            if (childobj.getLength() > 2) {
                cordinate_data[0] = childobj.item(1).getTextContent();
                cordinate_data[1] = childobj.item(2).getTextContent();
                cordinate_data[2] = childobj.item(3).getTextContent();
                cordinate_data[3] = childobj.item(4).getTextContent();
            } else {
                cordinate_data[0] = "";
                cordinate_data[1] = "";
                cordinate_data[2] = "";
                cordinate_data[3] = "";
            }
            return cordinate_data;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Same as getGpsData, but for an object in the named saved session.
     */
    public String[] getGpsDataFromFile(String objectname, String fullname) {
        try {
            File data = new File(dirdata + "/" + fullname);
            String filename = fullname + ".xml";
            File datafilename = new File(data, filename);

            Document document = documentBuilder.parse(datafilename);

            Node objnode = document.getElementById(objectname);

            NodeList childobj = objnode.getChildNodes();

            String[] cordinate_data = new String[4];

            if (childobj.getLength() > 2) {
                cordinate_data[0] = childobj.item(1).getTextContent();
                cordinate_data[1] = childobj.item(2).getTextContent();
                cordinate_data[2] = childobj.item(3).getTextContent();
                cordinate_data[3] = childobj.item(4).getTextContent();
            } else {
                cordinate_data[0] = "";
                cordinate_data[1] = "";
                cordinate_data[2] = "";
                cordinate_data[3] = "";
            }
            return cordinate_data;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }

    public String getCurrentObject() {
        return currentObject;
    }

    public String getCurrentObjectClean() {
        // Cleaned form used in file names, matching getPictureFile and the audio naming.
        return MUtils.removeSpecialChars(currentObject);
    }

    public void setCurrentObject(String selectObject) {
        // Picking an object clears currentTestNumber, since the last reading number belonged to
        // the previous object.
        this.currentObject = selectObject;
        this.currentTestNumber = "";
    }

    public String[] getObjects() {
        // Same walk as getObjectsList, but returns an array, and null rather than [""] on failure.
        try {
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            NodeList objects = document.getElementsByTagName("objects");

            Node objectsItem = objects.item(0);

            NodeList childs = objectsItem.getChildNodes();

            String[] obj = new String[childs.getLength()];

            for (int i = 0; i < childs.getLength(); i++) {
                Node item = childs.item(i);
                obj[i] = item.getFirstChild().getTextContent();
            }

            return obj;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    public boolean objectExists(String objectName) {
        try {
            // Parses the open file on every call, and any read failure counts as not existing.
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            Node obj = document.getElementById(objectName);

            return obj != null;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }
    }

    public boolean operatorExists(String operator) {
        // Accepts both the plain name and the label getOperators gives the default operator: the
        // name, a space and the localised "defaults" string.
        String[] operators = getOperators();
        if (operators == null)
            return false;
        String suffix = " " + activity.getResources().getString(R.string.defaults);
        for (String op : operators) {
            if (op.equals(operator) || op.equals(operator + suffix))
                return true;
        }
        return false;
    }

    public boolean testsiteExists(String testsite) {
        // getSitesForSpinner starts with "", so "" counts as existing whenever the sites file
        // parses. On failure that method returns an empty array and the answer is false.
        for (String s : getSitesForSpinner()) if (s.equals(testsite)) return true;
        return false;
    }

    /**
     * @return A list of objects.
     */
    public List<String> getObjectsList() {
        List<String> objects = new ArrayList<String>();

        // On failure the list holds a single "", so callers always get at least one entry; an
        // empty objects element gives an empty list.
        try {
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            NodeList objectsDoc = document.getElementsByTagName("objects");

            Node objectsItem = objectsDoc.item(0);

            NodeList childs = objectsItem.getChildNodes();

            for (int i = 0; i < childs.getLength(); i++) {
                Node item = childs.item(i);
                objects.add(item.getFirstChild().getTextContent());
            }

            return objects;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        objects.add("");

        return objects;
    }

    public ArrayList<ListSites> getSavedFiles() {
        try {
            // Lists every entry under data, sorted by name. Folder names end with the timestamp,
            // so the sessions of one site come out oldest first. Returns null only if listing
            // throws.
            ArrayList<ListSites> list = new ArrayList<ListSites>();

            String[] filelist = dirdata.list();

            if (filelist != null) {
                Arrays.sort(filelist);
                for (String file : filelist) {
                    ListSites site = new ListSites(file);
                    list.add(site);
                }
            }
            return list;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    /**
     * @return The picture file of the current object.
     */
    public File getPictureFile() {
        // Photos are named by the cleaned object name in the open session folder;
        // getDataFileDetails counts them as images.
        String pictureName = MUtils.removeSpecialChars(currentObject) + ".jpg";
        return new File(dirsite, pictureName);
    }

    public File getPictureFile(String object) {
        String pictureName = MUtils.removeSpecialChars(object) + ".jpg";
        return new File(dirsite, pictureName);
    }

    public File getSnapshotFile(String file) {
        // The snapshot sits in the named session folder; getDataFileDetails leaves names
        // containing "snapshot" out of the image count.
        String snapname = MUtils.removeSpecialChars("snapshot") + ".jpg";
        return new File(dirdata + "/" + file, snapname);
    }

    @SuppressWarnings("UnusedDeclaration")
    public File getPictureFileFromFile(String file, String object) {
        // Resolves a photo inside the named saved session rather than the open one.
        File data = new File(dirdata + "/" + file);
        String pictureName = MUtils.removeSpecialChars(object) + ".jpg";

        return new File(data, pictureName);
    }

    public ArrayList<MeasureAndroid> getTestResults(String objectselected) {
        try {
            // Same parsing as getEM4058TestResultsFromFile, but on the open session. The sibling
            // walk assumes each read has all twelve children that addTestResult writes, in that
            // order.
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            ArrayList<MeasureAndroid> ListMeasure = new ArrayList<>();

            NodeList objects = document.getElementsByTagName("objects");
            Node rootobjs = objects.item(0);

            NodeList childobjects = rootobjs.getChildNodes();

            for (int i = 0; i < childobjects.getLength(); i++) {
                Node item = childobjects.item(i);
                String nameobj = item.getFirstChild().getTextContent();

                if (objectselected.equals(nameobj)) {
                    // The last child is the readings element; reads holds one read element per
                    // stored reading.
                    Node reads = item.getLastChild();
                    NodeList childreads = reads.getChildNodes();

                    for (int j = 0; j < childreads.getLength(); j++) {
                        Node item1 = childreads.item(j); // - read
                        Node firstChild = item1.getFirstChild(); // - number
                        Node nextSibling = firstChild.getNextSibling(); // date
                        Node nextSibling1 = nextSibling.getNextSibling(); // type
                        Node nextSibling2 = nextSibling1.getNextSibling(); // distance
                        Node nextSibling3 = nextSibling2.getNextSibling(); // frequency
                        Node nextSibling4 = nextSibling3.getNextSibling(); // voltage
                        Node nextSibling5 = nextSibling4.getNextSibling(); // result
                        Node nextSibling6 = nextSibling5.getNextSibling(); // r270Hz
                        Node nextSibling7 = nextSibling6.getNextSibling(); // r570Hz
                        Node nextSibling8 = nextSibling7.getNextSibling(); // r870Hz
                        Node nextSibling9 = nextSibling8.getNextSibling(); // r1170Hz
                        Node nextSibling10 = nextSibling9.getNextSibling(); // r1470Hz

                        String measureName = "object_" + MUtils.removeSpecialChars(nameobj) + "_test-" + firstChild.getTextContent() + "_annotation.3gp";
                        File audioName = new File(dirsite, measureName);

                        String audiopath = "";
                        if (audioName.exists()) {
                            audiopath = audioName.toString();
                        }

                        // A non-integer number text throws here and the method returns null.
                        int valnumber = Integer.parseInt(firstChild.getTextContent());
                        MeasureAndroid singlemeasure = new MeasureAndroid(valnumber);
                        singlemeasure.setObjectName(objectselected);
                        singlemeasure.setAudioPath(audiopath);
                        singlemeasure.setTestDate(nextSibling.getTextContent());
                        singlemeasure.setTestType(nextSibling1.getTextContent());
                        singlemeasure.setDistance(nextSibling2.getTextContent());
                        singlemeasure.setFrequency(nextSibling3.getTextContent());
                        singlemeasure.setVoltage(nextSibling4.getTextContent());
                        singlemeasure.setResult(nextSibling5.getTextContent());
                        singlemeasure.setResult270Hz(nextSibling6.getTextContent());
                        singlemeasure.setResult570Hz(nextSibling7.getTextContent());
                        singlemeasure.setResult870Hz(nextSibling8.getTextContent());
                        singlemeasure.setResult1170Hz(nextSibling9.getTextContent());
                        singlemeasure.setResult1470Hz(nextSibling10.getTextContent());
                        ListMeasure.add(singlemeasure);
                    }
                }
            }
            return ListMeasure;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    private Node getObject(Document document) {
        // Returns the readings element (last child) of the first object whose name child equals
        // currentObject, or null. A file without an objects element throws, and the caller's catch
        // handles it.
        Node readset = null;
        NodeList rootobjects = document.getElementsByTagName("objects");
        Node objects = rootobjects.item(0);
        NodeList readsxobj = objects.getChildNodes();
        for (int j = 0; j < readsxobj.getLength(); j++) {
            Node node = readsxobj.item(j);
            Node objname = node.getFirstChild();

            if (currentObject.equals(objname.getTextContent())) {
                readset = node.getLastChild();
                break;
            }
        }

        return readset;
    }

    public void setEquipmentModel(String model, String serial) {
        // Affects only what the next Save writes; files already on disk keep their equipment
        // block.
        this.model = model;
        this.serial = serial;
    }

    public String getEquipmentModel() {
        // Always joins with " - ", so unset values give " - ".
        return model + " - " + serial;
    }

    public void createCompanyFile() {
        try {
            // Creates company.xml once, with blank companydetails fields and an empty operators
            // list; an existing file is left untouched. The document is serialised into memory
            // first and then written as bytes.
            File F = new File(dirlib, fileCompany);

            if (F.exists()) {
                return;
            }

            Document document = documentBuilder.newDocument();

            Element rootlist = document.createElement("companydata");
            document.appendChild(rootlist); /* Appending Nodes into document. */

            Element details = document.createElement("companydetails");
            rootlist.appendChild(details);

            details.appendChild(setNode("company", "", document));
            details.appendChild(setNode("address", "", document));
            details.appendChild(setNode("city", "", document));
            details.appendChild(setNode("state", "", document));
            details.appendChild(setNode("zipcode", "", document));
            details.appendChild(setNode("phone", "", document));
            details.appendChild(setNode("fax", "", document));

            Element operators = document.createElement("operators");
            rootlist.appendChild(operators);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document.getDocumentElement()); /* DOM struc. */
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transformer.transform(domSource, result); /* Convert XML into Java Strings */

            String xmlString = output.toString();

            FileOutputStream fos = new FileOutputStream(F);
            fos.write(xmlString.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    public void createSitesFile() {
        try {
            // Creates an empty testsites root once; addSite does nothing until this file exists.
            File F = new File(dirlib, fileTestsites);

            if (F.exists()) {
                return;
            }

            Document document = documentBuilder.newDocument();

            Element rootlist = document.createElement("testsites");
            document.appendChild(rootlist); /* Appending Nodes into document. */

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(F);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    public void addSite(String sitename, String contact, String address, String city, String state, String zipcode, String phone, String fax) {
        try {
            // Site names are unique: a site with the same name leaves the file untouched, even if
            // its other fields differ. The child order written below is what getSiteDetails reads
            // by position.
            File F = new File(dirlib, fileTestsites);

            if (!F.exists()) {
                return;
            }

            Document document = documentBuilder.parse(F);

            NodeList sites = document.getElementsByTagName("testsites");
            Node item1 = sites.item(0);

            NodeList childs = item1.getChildNodes();

            //to check if site name already exists.
            for (int i = 0; i < childs.getLength(); i++) {
                Node item = childs.item(i);
                Node firstChild = item.getFirstChild();
                // The name compared is the text of each site's first child, its sitename element.
                Node firstChild1 = firstChild.getFirstChild();
                String s = firstChild1.getNodeValue();

                if (sitename.equals(s)) {
                    return;
                }
            }

            Element list = document.createElement("site");
            item1.appendChild(list);

            list.appendChild(setNode("sitename", sitename, document));
            list.appendChild(setNode("contact", contact, document));
            list.appendChild(setNode("address", address, document));
            list.appendChild(setNode("city", city, document));
            list.appendChild(setNode("state", state, document));
            list.appendChild(setNode("zipcode", zipcode, document));
            list.appendChild(setNode("phone", phone, document));
            list.appendChild(setNode("fax", fax, document));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(F);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    public void updateSiteInFile(String contact, String address, String city, String state, String zipcode, String phone, String fax, String opname, String exten, String email) {
        // Takes the first element of each tag in the session file. Save writes the operator and
        // testsite blocks once each and no other element uses these tags, so these are the site
        // and operator fields. Site name and equipment are not changed here.
        try {
            File datafilename = new File(dirsite, fileData);

            Document document = documentBuilder.parse(datafilename);

            Node contactItem = document.getElementsByTagName("contact").item(0);
            contactItem.setTextContent(contact);

            Node addressItem = document.getElementsByTagName("address").item(0);
            addressItem.setTextContent(address);

            Node cityItem = document.getElementsByTagName("city").item(0);
            cityItem.setTextContent(city);

            Node stateItem = document.getElementsByTagName("state").item(0);
            stateItem.setTextContent(state);

            Node zipcodeItem = document.getElementsByTagName("zipcode").item(0);
            zipcodeItem.setTextContent(zipcode);

            Node phoneItem = document.getElementsByTagName("phone").item(0);
            phoneItem.setTextContent(phone);

            Node faxItem = document.getElementsByTagName("fax").item(0);
            faxItem.setTextContent(fax);

            Node nameItem = document.getElementsByTagName("opname").item(0);
            nameItem.setTextContent(opname);

            Node extenItem = document.getElementsByTagName("extension").item(0);
            extenItem.setTextContent(exten);

            Node emailItem = document.getElementsByTagName("email").item(0);
            emailItem.setTextContent(email);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);

            File F = new File(dirsite, fileData);

            FileOutputStream fos = new FileOutputStream(F);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    public void updateCompany(String companyname, String address, String city, String state, String zipcode, String phone, String fax) {
        // In company.xml the first address, city and other fields are those under companydetails,
        // since operators carry only name, extension and email. The file must already exist, as
        // created by createCompanyFile.
        try {
            File F = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F);

            Node nameItem = document.getElementsByTagName("company").item(0);
            nameItem.setTextContent(companyname);

            Node addItem = document.getElementsByTagName("address").item(0);
            addItem.setTextContent(address);

            Node cityItem = document.getElementsByTagName("city").item(0);
            cityItem.setTextContent(city);

            Node stateItem = document.getElementsByTagName("state").item(0);
            stateItem.setTextContent(state);

            Node zipcodeItem = document.getElementsByTagName("zipcode").item(0);
            zipcodeItem.setTextContent(zipcode);

            Node phoneItem = document.getElementsByTagName("phone").item(0);
            phoneItem.setTextContent(phone);

            Node faxItem = document.getElementsByTagName("fax").item(0);
            faxItem.setTextContent(fax);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);

            File F2 = new File(dirlib, fileCompany);

            FileOutputStream fos = new FileOutputStream(F2);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    public String[] getCompany() {
        // Returns the seven company fields in the order createCompanyFile writes them, or null
        // when the file or any field is missing.
        try {
            String[] companyDetails = new String[7];

            File F = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F);

            companyDetails[0] = document.getElementsByTagName("company").item(0).getTextContent();
            companyDetails[1] = document.getElementsByTagName("address").item(0).getTextContent();
            companyDetails[2] = document.getElementsByTagName("city").item(0).getTextContent();
            companyDetails[3] = document.getElementsByTagName("state").item(0).getTextContent();
            companyDetails[4] = document.getElementsByTagName("zipcode").item(0).getTextContent();
            companyDetails[5] = document.getElementsByTagName("phone").item(0).getTextContent();
            companyDetails[6] = document.getElementsByTagName("fax").item(0).getTextContent();

            return companyDetails;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return null;
    }

    public void addOperator(String name, String extension, String email) {
        try {
            // Operator names are unique: a duplicate name leaves the file as it is. New operators
            // go to the end, which sets the order getOperators lists them in.
            File F = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F);

            NodeList ops = document.getElementsByTagName("operators");
            Node item1 = ops.item(0);

            NodeList childs = item1.getChildNodes();

            //to check if operator name already exists.
            for (int i = 0; i < childs.getLength(); i++) {
                Node item = childs.item(i);
                Node firstChild = item.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                String s = firstChild1.getNodeValue();

                if (name.equals(s)) {
                    return;
                }
            }

            Element operator = document.createElement("operator");
            item1.appendChild(operator);

            operator.appendChild(setNode("name", name, document));
            operator.appendChild(setNode("extension", extension, document));
            operator.appendChild(setNode("email", email, document));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);

            File F2 = new File(dirlib, fileCompany);

            FileOutputStream fos = new FileOutputStream(F2);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    public boolean removeOperator(String name) {
        // true means the file was rewritten, not that a match was found; updateOperator relies on
        // this to add operators that were not yet listed.
        try {
            File F = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F);

            NodeList ops = document.getElementsByTagName("operators");
            Node item1 = ops.item(0);

            NodeList childs = item1.getChildNodes();

            for (int i = 0; i < childs.getLength(); i++) {
                Node item = childs.item(i);
                Node firstChild = item.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                String s = firstChild1.getNodeValue();

                if (name.equals(s)) {
                    item1.removeChild(item);
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);

            File F2 = new File(dirlib, fileCompany);

            FileOutputStream fos = new FileOutputStream(F2);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return false;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeObject(String objectname) {
        try {
            // Removes the object's XML entry first; its photo and audio files are deleted only
            // after the document has been written.
            File F2 = new File(dirsite, fileData);

            Document document = documentBuilder.parse(F2);
            NodeList objects = document.getElementsByTagName("objects");
            Node rootobjs = objects.item(0);

            // Besides the XML entry, this deletes the object's photo and every file in the folder
            // whose name starts with "object_", the cleaned object name and "_test-". That covers its
            // audio annotations.
            Node objectelement = document.getElementById(objectname);

            rootobjs.removeChild(objectelement);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(F2);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.

            File photo = getPictureFile(objectname);

            if (photo.exists()) {
                photo.delete();
            }

            String objectNameRemove = MUtils.removeSpecialChars(objectname);
            if (dirsite.isDirectory()) {
                for (File child : Objects.requireNonNull(dirsite.listFiles())) {

                    String audioPath = child.getName();

                    // For an object cleaned to "P1" the prefix is "object_P1_test-", which matches
                    // "object_P1_test-2_annotation.3gp".
                    if (audioPath.startsWith("object_" + objectNameRemove + "_test-")) {
                        File deleteAudio = new File(dirsite, audioPath);
                        if (deleteAudio.exists()) {
                            deleteAudio.delete();
                        }
                    }

                }
            }


        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeTestAudio(String objectname, String testnumber) {
        // Builds the same name as computeNewAudioFile; a missing file is simply ignored.
        String measureName = "object_" + MUtils.removeSpecialChars(objectname) + "_test-" + testnumber + "_annotation.3gp";
        File audioName = new File(dirsite, measureName);
        if (audioName.exists()) {
            audioName.delete();
        }
    }

    public void removeTest(String objectname, String testnumber) {
        try {
            // The audio note is deleted before the XML is parsed, so it goes even if the reading
            // itself cannot be removed. Readings are matched by the text of their number child.
            removeTestAudio(objectname, testnumber);
            File F2 = new File(dirsite, fileData);

            Document document = documentBuilder.parse(F2);

            Node obj = document.getElementById(objectname);
            Node lastChild = obj.getLastChild();
            NodeList children = lastChild.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node item = children.item(i);
                Node firstChild = item.getFirstChild(); // - number
                String s = firstChild.getTextContent();

                if (testnumber.equals(s)) {
                    lastChild.removeChild(item);
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(F2);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); // - Write the XML to the file.

            // Clears currentTestNumber only when the removed reading was the last one recorded.
            if (currentTestNumber.equals(testnumber)) {
                currentTestNumber = "";
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    public String[] getOperators() {
        // Lists names in file order, with the default operator's name followed by a space and the
        // localised "defaults" string. getDefaultOperator reads the preferences once per operator.
        try {
            File F2 = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F2);

            NodeList operators = document.getElementsByTagName("operators");

            Node operator = operators.item(0);

            NodeList childOperators = operator.getChildNodes();

            String[] value = new String[childOperators.getLength()];

            for (int i = 0; i < childOperators.getLength(); i++) {
                Node item2 = childOperators.item(i);
                Node firstChild = item2.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                if (firstChild1.getNodeValue().equals(getDefaultOperator())) {
                    value[i] = firstChild1.getNodeValue() + " " + activity.getResources().getString(R.string.defaults);
                } else {
                    value[i] = firstChild1.getNodeValue();
                }
            }

            return value;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    public String[] getOperatorsOrderByDefault() {
        try {
            File F2 = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F2);

            NodeList operators = document.getElementsByTagName("operators");

            Node operator = operators.item(0);

            NodeList childOperators = operator.getChildNodes();

            String[] value;

            // With a default operator set, the default takes slot 0. Without one, slot 0 is left
            // blank and every operator follows it. The array is trimmed to the filled slots.
            if (!getDefaultOperator().equals("")) {
                value = new String[childOperators.getLength() + 1];
                value[0] = getDefaultOperator();
            } else {
                value = new String[childOperators.getLength() + 1];
                value[0] = "";
            }

            // Slot 0 holds the default operator; the others follow in order.
            int next = 1;
            for (int i = 0; i < childOperators.getLength(); i++) {
                Node item2 = childOperators.item(i);
                Node firstChild = item2.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                if (!firstChild1.getNodeValue().equals(getDefaultOperator()) && next < value.length) {
                    value[next++] = firstChild1.getNodeValue();
                }
            }

            // With operators A, B, C and default B, value starts as [B, _, _, _], the loop adds A
            // and C, next reaches 3 and the result is [B, A, C]. With no default the result is
            // ["", A, B, C].
            return Arrays.copyOf(value, next);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        // A failure yields a single blank entry rather than null.
        return new String[]{""};
    }

    public List<String> getSites() {
        // Names in file order; returns null on failure, unlike getSitesForSpinner.
        try {
            File F2 = new File(dirlib, fileTestsites);

            Document document = documentBuilder.parse(F2);

            NodeList testsites = document.getElementsByTagName("testsites");

            Node sites = testsites.item(0);

            NodeList childSites = sites.getChildNodes();

            List<String> value = new ArrayList<String>();

            for (int i = 0; i < childSites.getLength(); i++) {
                Node item2 = childSites.item(i);
                Node firstChild = item2.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                value.add(firstChild1.getNodeValue());
            }
            return value;
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    public String[] getSitesForSpinner() {
        try {
            File F2 = new File(dirlib, fileTestsites);

            Document document = documentBuilder.parse(F2);

            NodeList testsites = document.getElementsByTagName("testsites");

            Node sites = testsites.item(0);

            NodeList childSites = sites.getChildNodes();

            String[] value = new String[childSites.getLength() + 1];

            // Index 0 is a blank "no site" entry and site names follow from index 1, so a file
            // with two sites gives three entries.
            value[0] = "";

            for (int i = 0; i < childSites.getLength(); i++) {
                Node item2 = childSites.item(i);
                Node firstChild = item2.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                value[i + 1] = firstChild1.getNodeValue();
            }
            return value;

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return new String[]{};
    }

    public String[] getOperatorDetails(String op) {
        try {
            // The name "operator" short-cuts to two blanks. Otherwise the match index i is reused
            // on the document-wide list of operator elements; in company.xml those exist only
            // under operators, so i points at the same entry and children 1 and 2 are extension
            // and email. An unmatched name returns three blanks.
            if (op.equals("operator")) {
                //noinspection HardCodedStringLiteral
                return new String[]{"", ""};
            }

            File F2 = new File(dirlib, fileCompany);

            Document document = documentBuilder.parse(F2);

            NodeList operators = document.getElementsByTagName("operators");

            Node operator = operators.item(0);

            NodeList childOperators = operator.getChildNodes();

            String[] value = new String[2];

            for (int i = 0; i < childOperators.getLength(); i++) {
                Node item2 = childOperators.item(i);
                Node firstChild = item2.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                if (op.equals(firstChild1.getNodeValue())) {
                    NodeList opdetails = document.getElementsByTagName("operator");
                    Node opitem = opdetails.item(i);
                    NodeList items = opitem.getChildNodes();
                    value[0] = items.item(1).getTextContent();
                    value[1] = items.item(2).getTextContent();
                    return value;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        //noinspection HardCodedStringLiteral
        return new String[]{"", "", ""};
    }

    public String[] getSiteDetails(String site) {
        try {

            // "testsite", the name setDataFile gives unnamed sessions, yields seven blanks.
            // Otherwise the matching position i is reused on the document-wide site list, and
            // children 1 to 7 are contact through fax. An unmatched name or a read failure returns
            // null.
            if (site.equals("testsite")) {
                //noinspection HardCodedStringLiteral
                return new String[]{"", "", "", "", "", "", ""};
            }

            File F2 = new File(dirlib, fileTestsites);

            Document document = documentBuilder.parse(F2);

            NodeList testsites = document.getElementsByTagName("testsites");

            Node sites = testsites.item(0);

            NodeList childSites = sites.getChildNodes();

            String[] value = new String[7];

            for (int i = 0; i < childSites.getLength(); i++) {
                Node item2 = childSites.item(i);
                Node firstChild = item2.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                if (site.equals(firstChild1.getNodeValue())) {
                    NodeList siteRoot = document.getElementsByTagName("site");
                    Node item3 = siteRoot.item(i);
                    NodeList items = item3.getChildNodes();
                    value[0] = items.item(1).getTextContent();
                    value[1] = items.item(2).getTextContent();
                    value[2] = items.item(3).getTextContent();
                    value[3] = items.item(4).getTextContent();
                    value[4] = items.item(5).getTextContent();
                    value[5] = items.item(6).getTextContent();
                    value[6] = items.item(7).getTextContent();

                    return value;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    public String[] getFileSiteDetails() {
        try {
            // Reads children 1 to 7 of the open session's testsite, contact through fax, and skips
            // sitename at index 0.
            File F2 = new File(dirsite, fileData);

            Document document = documentBuilder.parse(F2);

            NodeList testsite = document.getElementsByTagName("testsite");

            Node sites = testsite.item(0);

            NodeList child = sites.getChildNodes();
            //noinspection HardCodedStringLiteral
            return new String[]{child.item(1).getTextContent(), child.item(2).getTextContent(), child.item(3).getTextContent(), child.item(4).getTextContent(), child.item(5).getTextContent(), child.item(6).getTextContent(), child.item(7).getTextContent()};
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return null;
    }

    public void updateOperator(String opname, String extension, String email) {
        // The entry is rebuilt at the end of the list. If company.xml cannot be read,
        // removeOperator returns false and nothing is added.
        if (!removeOperator(opname)) {
            return;
        }
        addOperator(opname, extension, email);
    }

    public void removeSite(String site) {
        try {
            // Removes the site entries whose sitename matches, then rewrites testsites.xml.
            File F2 = new File(dirlib, fileTestsites);

            Document document = documentBuilder.parse(F2);

            NodeList testsites = document.getElementsByTagName("testsites");
            Node item = testsites.item(0);
            NodeList childs = item.getChildNodes();

            for (int i = 0; i < childs.getLength(); i++) {
                Node item1 = childs.item(i);
                Node firstChild = item1.getFirstChild();
                Node firstChild1 = firstChild.getFirstChild();
                String s = firstChild1.getNodeValue();

                if (site.equals(s)) {
                    item.removeChild(item1);
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource domSource = new DOMSource(document);
            FileOutputStream fos = new FileOutputStream(F2);
            StreamResult streamResult = new StreamResult(fos);
            transformer.transform(domSource, streamResult); /* Write the XML to the file. */
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private Element setNode(String name, String dataValue, Document document) {
        Element element = document.createElement(name); /* create a node structure. ex <name>data</name>. */
        Text text_node = document.createTextNode(dataValue); /* create text node ex ""data"". */
        element.appendChild(text_node); /* append text node into name node. ex <name>data</name> */
        return element;
    }

    public void setDefaultOperator(String opname) {
        String value;

        // Works as a toggle: passing the current default clears it to "", and any other name
        // replaces it. The value lives in this activity's private preferences under "default_op",
        // so other activities do not see it.
        if (opname.equals(getDefaultOperator())) {
            value = "";
        } else {
            value = opname;
        }

        Activity context = activity;
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("default_op", value);
        editor.apply();
    }

    public String getDefaultOperator() {
        // "" means no default operator is set.
        Activity context = activity;

        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        //noinspection HardCodedStringLiteral
        return sharedPref.getString("default_op", "");
    }
}
