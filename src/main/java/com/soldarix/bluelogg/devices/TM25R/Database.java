/*
 * Stores a measuring device's test records as XML files on disk. A library folder holds the
 * company details and operator list in one file and saved test sites in another. A data folder
 * holds one subfolder per test, with its XML file, photos (.jpg) and audio notes (.3gp). Only the
 * two folder paths are kept between calls, so createFolder must run first. Every edit reads the
 * whole file into a DOM, changes it and writes the whole file back, and the test file's child
 * order is relied on by position.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.soldarix.modbus.MUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.Objects;
import com.soldarix.modbus.TM25R.TestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Database {

    /**
     * Both stay null until createFolder sets them, so every method that builds a library or data
     * path needs that call first.
     */
    private File dirlib, dirdata;

    private final Activity activity;
    private final StorageManager storage;
    private final String model,serial;
    /**
     * Company details and the operator list share this file under dirlib, while testsites.xml next
     * to it holds the list of saved sites.
     */
    private final String fileCompany="company.xml";
    private final String fileTestsites="testsites.xml";
    private final Logger mLog = LoggerFactory.getLogger(this.getClass());

    /**
     * model and serial are written into the equipment section of each new test file. The
     * StorageManager built here from the model supplies the fallback file folder and the temporary
     * folder.
     */
    public Database(Activity act, String model, String serial){
        this.activity = act;
        this.model=model;
        this.serial=serial;
	    storage = new StorageManager(activity, model);
    }

    public boolean createFolder(){
        // The app root is tried first. If its lib folder is absent, both paths switch to the
        // StorageManager file folder, so lib and data always share one parent.
        dirlib   = new File(StorageManager.getRootDir(activity)  + "/lib");
        dirdata   = new File(StorageManager.getRootDir(activity)  + "/data");

        if(!dirlib.exists()){
            dirlib  = new File(storage.getFileDir()  + "/lib");
            dirdata   = new File(storage.getFileDir()  + "/data");
        }

        // The result is true only when both folders were created by this call. A folder that
        // already existed leaves its flag false, so a later call returns false even though both
        // folders are present.
        boolean libOK = false,dataOK = false;
        if(!dirlib.exists())
            libOK = dirlib.mkdir();

        if(!dirdata.exists())
            dataOK = dirdata.mkdir();

        // The library files are written after the folders because each goes into dirlib. Each
        // returns early when its file exists, so stored company and site data is kept.
        createCompanyFile();
        createSitesFile();

        return libOK && dataOK;
    }

    private void createCompanyFile(){
        try {
            File fileExists=new File(dirlib,  fileCompany);
            if(fileExists.exists()) return;

            // The skeleton has one companydetails block with seven empty fields, read and written
            // by tag in getCompany and updateCompany, plus an empty operators list that
            // addOperator fills.
            Document doc = uGetDoc(null);
            //create root node
            Element rootElement = doc.createElement("companydata");
            doc.appendChild(rootElement);

            Element rootCompany = doc.createElement("companydetails");
            rootElement.appendChild(rootCompany);

            rootCompany.appendChild(setNode("company","", doc));
            rootCompany.appendChild(setNode("address","", doc));
            rootCompany.appendChild(setNode("city","", doc));
            rootCompany.appendChild(setNode("state","", doc));
            rootCompany.appendChild(setNode("zipcode","", doc));
            rootCompany.appendChild(setNode("phone","", doc));
            rootCompany.appendChild(setNode("fax","", doc));

            Element rootOperators = doc.createElement("operators");
            rootElement.appendChild(rootOperators);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // The document is serialized into memory first and then written with String.getBytes,
            // which encodes with the platform default charset.
            DOMSource source = new DOMSource(doc.getDocumentElement());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(baos);
            transformer.transform(source, result);
            String xmlFileStr  = baos.toString();
            FileOutputStream fos = new FileOutputStream(fileExists);
            fos.write(xmlFileStr.getBytes());
            fos.close();
        } catch (Exception e) {
            mLog.error("createCompanyFile",e);
        }
    }

    public void createSitesFile(){
        try {
            File fileExists=new File(dirlib,  fileTestsites);
            if(fileExists.exists()) return;

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            //create root node
            Element rootElement = doc.createElement("testsites");
            doc.appendChild(rootElement);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(fileExists)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
        } catch (Exception e) {
            mLog.error("createSitesFile",e);
        }
    }

    /**
     * Saves one measurement. If the test already has a file, its object is added when missing and
     * the newest measurement is appended. Otherwise a new test file is written, using cDate for the
     * folder name.
     */
    public void save(TestData t,Boolean isImpedance, Date cDate){
       // Each branch reaches the file through separate parse-and-rewrite calls, and their order
       // matters. The object element must be on disk before addMeasurement can find its readings
       // container, so addTestObject always runs first. Exceptions are logged, not rethrown, so
       // callers get no sign that saving failed.
       try {
            // There are two short paths when the test already names a file and an object. If the
            // object is stored, only the measurement is appended. If the file exists without it,
            // the object is added first.
            if(t.getFile()!=null && t.getObject()!=null) {
                File f=t.getFile();
                String oName=t.getObjectName();
                if(objectExists(f,oName)){
                    addMeasurement(t,isImpedance);
                    return ;
                }
                if(f.exists()){
                    addTestObject(t);
                    addMeasurement(t,isImpedance);
                    return ;
                }
            }
            
            // A site name of "" becomes "testsite" before naming. The folder is the cleaned site
            // name, an underscore and cDate as yyyy-MM-dd_HHmm, placed under dirdata.
            if(t.getFolder()==null){
                if(t.getSiteName().equals("")) t.setSiteName("testsite");
                
                // The stamp has minute resolution, so two new tests for the same site started
                // within one minute resolve to the same folder.
                String dataFolder = MUtils.removeSpecialChars(t.getSiteName()) + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault()).format(cDate) ;
                t.setFolder(new File(dirdata + "/" + dataFolder));
            }
            // mkdir creates one level only, so dirdata must already exist, which createFolder
            // ensures.
            if(!t.getFolder().exists()) t.getFolder().mkdir();

           // The XML file takes its folder's name, folder/folder.xml, which is the layout load,
           // loadDataForReport and getDataFileDetails expect.
           if(t.getFile()==null){
               t.setFile(new File(t.getFolder() + "/" + t.getFolder().getName() + ".xml"));
           }

            // The new document holds operator, equipment, testsite, an empty objects list and an
            // empty comments element. Later methods find each section by tag name and take the
            // first match.
            Document doc = uGetDoc(null);
            //main
            Element rootElement = doc.createElement("test");     //Main root
            doc.appendChild(rootElement);

            Element root = doc.createElement("operator"); //operator
            rootElement.appendChild(root);
            root.appendChild(setNode("opname", t.getOperatorName(), doc));
            root.appendChild(setNode("extension", t.getOperatorExtension(), doc));
            root.appendChild(setNode("email", t.getOperatorEmail(), doc));

            Element rootE = doc.createElement("equipment"); //equipment
            rootElement.appendChild(rootE);
            rootE.appendChild(setNode("model", model, doc));
            rootE.appendChild(setNode("serial", serial, doc));
            // A null or false isImpedance is stored as 0, and true as 1.
            rootE.appendChild(setNode("isImpedance", ((isImpedance!=null && isImpedance)?1:0)+"", doc));

            Element rootS = doc.createElement("testsite"); //site
            rootElement.appendChild(rootS);

            rootS.appendChild(setNode("sitename", t.getSiteName(), doc));
            rootS.appendChild(setNode("contact", t.getSiteContact(), doc));
            rootS.appendChild(setNode("address", t.getSiteAddress(), doc));
            rootS.appendChild(setNode("city", t.getSiteCity(), doc));
            rootS.appendChild(setNode("state", t.getSiteState(), doc));
            rootS.appendChild(setNode("zipcode", t.getSiteZipCode(), doc));
            rootS.appendChild(setNode("phone", t.getSitePhone(), doc));
            rootS.appendChild(setNode("fax", t.getSiteFax(), doc));

            Element rootO = doc.createElement("objects"); //objects
            rootElement.appendChild(rootO);

	        Element rootComments = doc.createElement("comments"); //comments
            rootElement.appendChild(rootComments);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            // Opening the stream truncates any file already at this path before the skeleton is
            // written.
            try (FileOutputStream fos = new FileOutputStream(t.getFile())) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
           // With the skeleton on disk, the object and then the newest measurement go in through
           // the same calls as the short paths.
           if(!objectExists(t.getFile(),t.getObjectName())){
                addTestObject(t);
            }
            addMeasurement(t,isImpedance);
        } catch (Exception e) {
	        mLog.error("save",e);
        }
    }


    /**
     * Same steps as the overload above, except that a new folder is stamped with the current time
     * rather than a given date.
     */
    public void save(TestData t,Boolean isImpedance){
        try {
            if(t.getFile()!=null && t.getObject()!=null) {
                File f=t.getFile();
                String oName=t.getObjectName();
                if(objectExists(f,oName)){
                    addMeasurement(t,isImpedance);
                    return ;
                }
                if(f.exists()){
                    addTestObject(t);
                    addMeasurement(t,isImpedance);
                    return ;
                }
            }
            
            if(t.getFolder()==null){
                if(t.getSiteName().equals("")) t.setSiteName("testsite");

                String dataFolder = MUtils.removeSpecialChars(t.getSiteName()) + "_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault()).format(new Date());
                t.setFolder(new File(dirdata + "/" + dataFolder));
            }
            if(!t.getFolder().exists()) t.getFolder().mkdir();

            if(t.getFile()==null){
                t.setFile(new File(t.getFolder() + "/" + t.getFolder().getName() + ".xml"));
            }

            Document doc = uGetDoc(null);
            //main
            Element rootElement = doc.createElement("test");     //Main root
            doc.appendChild(rootElement);

            Element root = doc.createElement("operator"); //operator
            rootElement.appendChild(root);
            root.appendChild(setNode("opname", t.getOperatorName(), doc));
            root.appendChild(setNode("extension", t.getOperatorExtension(), doc));
            root.appendChild(setNode("email", t.getOperatorEmail(), doc));

            Element rootE = doc.createElement("equipment"); //equipment
            rootElement.appendChild(rootE);
            rootE.appendChild(setNode("model", model, doc));
            rootE.appendChild(setNode("serial", serial, doc));
            rootE.appendChild(setNode("isImpedance", ((isImpedance!=null && isImpedance)?1:0)+"", doc));

            Element rootS = doc.createElement("testsite"); //site
            rootElement.appendChild(rootS);

            rootS.appendChild(setNode("sitename", t.getSiteName(), doc));
            rootS.appendChild(setNode("contact", t.getSiteContact(), doc));
            rootS.appendChild(setNode("address", t.getSiteAddress(), doc));
            rootS.appendChild(setNode("city", t.getSiteCity(), doc));
            rootS.appendChild(setNode("state", t.getSiteState(), doc));
            rootS.appendChild(setNode("zipcode", t.getSiteZipCode(), doc));
            rootS.appendChild(setNode("phone", t.getSitePhone(), doc));
            rootS.appendChild(setNode("fax", t.getSiteFax(), doc));

            Element rootO = doc.createElement("objects"); //objects
            rootElement.appendChild(rootO);

	        Element rootComments = doc.createElement("comments"); //comments
            rootElement.appendChild(rootComments);


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            try (FileOutputStream fos = new FileOutputStream(t.getFile())) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
            if(!objectExists(t.getFile(),t.getObjectName())){
                addTestObject(t);
            }
            addMeasurement(t,isImpedance);
        } catch (Exception e) {
	        mLog.error("save",e);
        }
    }

    /**
     * A null file gives a new empty document to build from scratch. Otherwise the file is parsed,
     * and read or parse errors reach the caller's catch.
     */
    private Document uGetDoc(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document doc=null;
        if (xmlFile==null)
            doc = documentBuilder.newDocument();
        else
            doc = documentBuilder.parse(xmlFile);
        return doc;
    }

    /**
     * The child order written here is used by position. getObject(Document, String) reads the
     * first child as the name and returns the last, readings, as the read container. getGpsData
     * and addGpsData treat children 1 to 4 as longititude, latitude, altitude and accuracy.
     */
    public void addTestObject(TestData t) {
        try {
            File xmlFile=t.getFile();
            Document doc = uGetDoc(xmlFile);
            // Only the first objects element is used. A file without one makes appendChild throw,
            // and the error is logged.
            Node rootO =  doc.getElementsByTagName("objects").item(0);
           
            Element rootobj = doc.createElement("object"); //object
            rootO.appendChild(rootobj);
            // The id attribute holds the object name. The getElementById lookups in objectExists,
            // getObject, getGpsData, removeObject, removeMeasurement and addGpsData are keyed on
            // it.
            rootobj.setAttribute("id", t.getObjectName());
            rootobj.appendChild(setNode("name",t.getObjectName(), doc));
            rootobj.appendChild(setNode("longititude","", doc));
            rootobj.appendChild(setNode("latitude","", doc));
            rootobj.appendChild(setNode("altitude","", doc));
            rootobj.appendChild(setNode("accuracy","", doc));
            rootobj.appendChild(setNode("readings","", doc));

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
        } catch (Exception e) {
	        mLog.error("addTestObject",e);
        }
    }

	/**
	 * Rebuilds one object from the test file by its id, with its GPS fields and every read entry
	 * below it. A missing object, an unreadable file or any other failure returns null instead of
	 * throwing.
	 */
	public Objects getObject(TestData t, String name){
        try {
            Document doc = uGetDoc(t.getFile());
            Element eFind= doc.getElementById(name);
            NodeList reads = eFind.getElementsByTagName("read");
            Objects o=new Objects();
            o.setObjectName(content(eFind,"name"));
            o.setLongitude(content(eFind,"longititude"));
            o.setLatitude(content(eFind,"latitude"));
            o.setAltitude(content(eFind,"altitude"));
            o.setAccuracy(content(eFind,"accuracy"));
            // Stored dates of the dd/MM/yyyy HH:mm shape are rewritten as yyyy-MM-dd HH:mm. Other
            // shapes, and values that fail to parse, pass through unchanged.
            SimpleDateFormat dateOldFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            SimpleDateFormat dateNewFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            for (int x = 0; x < reads.getLength(); x++) {
                final Node node = reads.item(x);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    final Element eElement = (Element) reads.item(x);
                    Measurement m=new Measurement();
                    m.setTestNumber(content(eElement,"number"));
                    String date=content(eElement,"date");
                    try {
                        // The pattern needs exactly two, two, four, two and two digits split by
                        // slashes, a space and a colon. A value already in the dash form with the
                        // year first does not match and stays as it is.
                        if(date.matches("\\d{2}/\\d{2}/\\d{4}\\s\\d{2}:\\d{2}")){
                            Date dt=dateOldFormat.parse(date);
                            if(dt!=null) date=dateNewFormat.format(dt);
                        }
                    } catch (ParseException ignored) { }
                    m.setDate(date);
                    m.setResistance(content(eElement,"r"));
                    m.setResistanceCompensated(content(eElement,"rc"));
                    m.setCapacitance(content(eElement,"c"));
                    m.setInductance(content(eElement,"l"));

                    // Each measurement gets an audio path in the test folder from
                    // getAudioFileName, whether or not that file exists.
                    File audio=new File(t.getFolder(), getAudioFileName(name,m.getTestNumber()));
                    m.setAudio(audio);

                    o.addMeasurement(m);

                }

            }
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Object "A" test "3" gives "object_<cleaned A>_test-3_annotation.3gp". removeObject deletes
     * files by the "object_<cleaned name>_test-" prefix, and removeMeasurement deletes by this full
     * name.
     */
    public String getAudioFileName(String oName,String tNumber){
        // tNumber is inserted as given. Only the object name goes through removeSpecialChars.
        return "object_" +  MUtils.removeSpecialChars(oName) + "_test-" + tNumber + "_annotation.3gp";
    }

    /**
     * Appends the newest measurement of t's current object as one read element under that object's
     * readings. It also keeps the equipment isImpedance flag in step with the value passed.
     */
    public void addMeasurement(TestData t, boolean isImpedance) {
        try {
            // t's flag changes in memory before the file is touched, so it changes even when
            // nothing is written below.
            if(t.isImpedance()!=isImpedance) t.isImpedance(isImpedance);
            File xmlFile=t.getFile();
            Document doc = uGetDoc(xmlFile);

            NodeList nodeImpedance = doc.getElementsByTagName("isImpedance");

            Element eElementImpedance = (Element) nodeImpedance.item(0);
            // The stored flag is rewritten only when it differs: a stored 1 with isImpedance false
            // becomes 0. A file without the element is left without one. The change reaches disk
            // only through the write further down.
            if(eElementImpedance != null && eElementImpedance.getTextContent().equals("1")!=isImpedance ){
                eElementImpedance.setTextContent(((isImpedance)?1:0)+"");
            }


            // obj is the object's readings element, found by matching the name text rather than
            // the id.
            Node obj=getObject(doc,t.getObjectName());
            Element eRead=doc.createElement("read");

            // Only the last measurement is written, so each call adds at most one read. With no
            // measurement or no matching object, the file is not rewritten.
            Measurement m=t.getObject().getLastMeasurement();
            if(m!=null && obj!=null){
                obj.appendChild(eRead);
                eRead.appendChild(setNode("number", m.getTestNumber(), doc));
                eRead.appendChild(setNode("date", m.getDate(), doc));
                eRead.appendChild(setNode("r", m.getResistance(), doc));
                eRead.appendChild(setNode("rc", m.getResistanceCompensated(), doc));
                eRead.appendChild(setNode("c", m.getCapacitance(), doc));
                eRead.appendChild(setNode("l", m.getInductance(), doc));

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                    StreamResult file = new StreamResult(fos);
                    transformer.transform(source, file);
                }
            }
        } catch (Exception e) {
	        mLog.error("addMeasurement",e);
        }
    }

    /**
     * Scans the children of the first objects element and compares each one's first child text,
     * the name, with name. On a match it returns that object's last child, which addTestObject
     * makes the readings element. No match returns null.
     */
    private Node getObject(Document doc, String name){
        Node rootO =  doc.getElementsByTagName("objects").item(0);
        NodeList nList=rootO.getChildNodes();
        for (int x=0; x<nList.getLength(); x++) {
            Node actual=nList.item(x);
            String obj = actual.getFirstChild().getTextContent();
            if(name.equals(obj)){
                return actual.getLastChild();
            }
        }
        return null;
    }

    /**
     * Any failure, such as a missing or unparsable file, counts as not existing. For a file that
     * is not there yet, save then falls through to its other branches.
     */
    public boolean objectExists(File f,String object){
        boolean exists=false;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(f);
            if(doc.getElementById(object)!=null) exists=true;
        } catch (Exception e) {}
        return exists;
    }
    
    /**
     * Builds one label per child of operators from the text inside its first child, the name. The
     * default operator's label gets a space and the localized defaults string appended. Any
     * failure, such as a missing company file, returns null rather than a partial list.
     */
    public String[] getOperators(){
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(new File(dirlib,  fileCompany));
            Node rootO =  doc.getElementsByTagName("operators").item(0);
            NodeList nList=rootO.getChildNodes();
            // The array is sized by the child count, so every child must be an operator element
            // with a name for each slot to be filled.
            String[] data=new String[nList.getLength()];
            for (int x=0; x<nList.getLength(); x++) {
                Node actual=nList.item(x).getFirstChild().getFirstChild();
                // operatorExists matches a name against these labels, with or without the suffix.
                if(actual.getNodeValue().equals(getDefaultOperator())) data[x]=actual.getNodeValue() + " " + activity.getResources().getString(R.string.defaults);
                else data[x]=actual.getNodeValue();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks an operator up by its stored name, without the suffix getOperators adds to the
     * default. A match returns two entries, extension and email. No match or any failure returns
     * three empty strings.
     */
    public String[] getOperatorDetails(String name){
        try {
            Document doc = uGetDoc(new File(dirlib, fileCompany));
            Node rootO = doc.getElementsByTagName("operators").item(0);
            NodeList nList = rootO.getChildNodes();
            String []dataOp=new String[]{"",""};
            for (int x = 0; x < nList.getLength(); x++) {
                Node actual = nList.item(x).getFirstChild().getFirstChild();
                if (name.equals(actual.getNodeValue())) {
                    // Position x among the operators' children picks the x-th operator element in
                    // the whole document. The two line up because operator elements appear only in
                    // that list in the company file. Children 1 and 2 are extension and email,
                    // after name at 0.
                    Node rootOP = doc.getElementsByTagName("operator").item(x);
                    NodeList dataOperatorDetails = rootOP.getChildNodes();
                    dataOp[0] = dataOperatorDetails.item(1).getTextContent();
                    dataOp[1] = dataOperatorDetails.item(2).getTextContent();
                    return dataOp;
                }
            }
        } catch (Exception ignored) { }
        return new String[]{"","",""};
    }

    /**
     * Returns true whenever the file was read and written back, whether or not any operator
     * matched. It returns false only when an exception occurs.
     */
    public boolean removeOperator(String data){
        try {
            Document doc = uGetDoc(new File(dirlib, fileCompany));
            Node rootO = doc.getElementsByTagName("operators").item(0);
            NodeList nList = rootO.getChildNodes();
            for (int x = 0; x < nList.getLength(); x++) {
                Node actual = nList.item(x);
                String obj = actual.getFirstChild().getFirstChild().getNodeValue();
                if (data.equals(obj)) {
                    rootO.removeChild(actual);
                }
            }

            TransformerFactory xformFactory = TransformerFactory.newInstance();
            Transformer idTransform = xformFactory.newTransformer();
            DOMSource input = new DOMSource(doc);
            File xmlFile = new File(dirlib, fileCompany);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult output = new StreamResult(fos);
                idTransform.transform(input, output);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replacing means removing and then adding, so the updated operator moves to the end of the
     * list. If removal fails, nothing is added.
     */
    public void updateOperator(String name, String extension, String email){
        boolean removed = removeOperator(name);
        if(!removed) return ;
        addOperator(name, extension, email);
    }

    /**
     * Names are compared exactly. A stored name leaves the file unchanged, so this never edits an
     * existing operator's extension or email; updateOperator removes first to allow that.
     */
    public void addOperator(String name,String extension, String email){
        try {
            Document doc = uGetDoc(new File(dirlib, fileCompany));
            Node rootO = doc.getElementsByTagName("operators").item(0);
            NodeList nList = rootO.getChildNodes();
            for (int x = 0; x < nList.getLength(); x++) {
                Node actual = nList.item(x);
                String exist = actual.getFirstChild().getFirstChild().getNodeValue();
                if (name.equals(exist)) {
                    return ;
                }
            }

            Element rootOP = doc.createElement("operator");
            rootO.appendChild(rootOP);

            rootOP.appendChild(setNode("name", name, doc));
            rootOP.appendChild(setNode("extension", extension, doc));
            rootOP.appendChild(setNode("email", email, doc));

            TransformerFactory xformFactory = TransformerFactory.newInstance();
            Transformer idTransform = xformFactory.newTransformer();
            DOMSource input = new DOMSource(doc);
            File xmlFile = new File(dirlib, fileCompany);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult output = new StreamResult(fos);
                idTransform.transform(input, output);
            }
        } catch (Exception e) {
            mLog.error("addOperator",e);
        }
    }

    /**
     * Returns seven entries in the order company, address, city, state, zipcode, phone, fax, the
     * same order as updateCompany's parameters. Each is the first element with that tag, and any
     * failure returns null.
     */
    public String[] getCompany(){
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(new File(dirlib,  fileCompany));
            String[] dataCompany=new String[7];
            dataCompany[0] =  doc.getElementsByTagName("company").item(0).getTextContent();
            dataCompany[1] =  doc.getElementsByTagName("address").item(0).getTextContent();
            dataCompany[2] =  doc.getElementsByTagName("city").item(0).getTextContent();
            dataCompany[3] =  doc.getElementsByTagName("state").item(0).getTextContent();
            dataCompany[4] =  doc.getElementsByTagName("zipcode").item(0).getTextContent();
            dataCompany[5] =  doc.getElementsByTagName("phone").item(0).getTextContent();
            dataCompany[6] =  doc.getElementsByTagName("fax").item(0).getTextContent();
            return dataCompany;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when the operator labels cannot be read. Matching is exact, so case or spacing
     * differences count as different operators.
     */
    public boolean operatorExists(String op){
        boolean exists = false;
        String[] sList = getOperators();
        if(sList == null) return false;
        String suffix = " " + activity.getResources().getString(R.string.defaults);
        for(String te : sList){
            if(te.equals(op) || te.equals(op + suffix)){
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Overwrites the first element of each tag. In the file createCompanyFile writes, these tags
     * appear only inside companydetails, so the operators list is untouched.
     */
    public void updateCompany(String company,String address,String city,String state,String zipcode,String phone, String fax){
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(new File(dirlib,  fileCompany));

            doc.getElementsByTagName("company").item(0).setTextContent(company);
            doc.getElementsByTagName("address").item(0).setTextContent(address);
            doc.getElementsByTagName("city").item(0).setTextContent(city);
            doc.getElementsByTagName("state").item(0).setTextContent(state);
            doc.getElementsByTagName("zipcode").item(0).setTextContent(zipcode);
            doc.getElementsByTagName("phone").item(0).setTextContent(phone);
            doc.getElementsByTagName("fax").item(0).setTextContent(fax);

            TransformerFactory xformFactory = TransformerFactory.newInstance();
            Transformer idTransform = xformFactory.newTransformer();
            DOMSource input = new DOMSource(doc);
            File xmlFile = new File(dirlib, fileCompany);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult output = new StreamResult(fos);
                idTransform.transform(input, output);
            }
        } catch (Exception e) {
	        mLog.error("updateCompany",e);
        }
    }

    /**
     * Reads folder/folder.xml under the data folder into t. It returns null when the folder or
     * file is missing or when parsing fails.
     */
    public TestData load(String folder, TestData t){
       try {
            File fDir = new File(dirdata + "/" + folder);
            File fXML = new File(fDir + "/" + folder + ".xml");
            if (!fDir.exists()) return null;
            if (!fXML.exists()) return null;

            // The folder and file are set on t before parsing. After a parse failure, t already
            // points at this test even though null is returned.
            t.setFolder(fDir);
            t.setFile(fXML);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(fXML);

            // Each section is the first operator, equipment or testsite element. content returns
            // an empty string for any field or section that is missing.
            Element eOperator = (Element) doc.getElementsByTagName("operator").item(0);
            Element eEquip = (Element) doc.getElementsByTagName("equipment").item(0);
            Element eSite = (Element) doc.getElementsByTagName("testsite").item(0);
            NodeList nObject = doc.getElementsByTagName("object");


            t.setOperatorName(content(eOperator, "opname"));
            t.setOperatorExtension(content(eOperator, "extension"));
            t.setOperatorEmail(content(eOperator, "email"));
            t.setModel(content(eEquip, "model"));
            t.setSerial(content(eEquip, "serial"));
            // Only the exact text 1 loads as impedance. Anything else, a missing element included,
            // loads as false.
            t.isImpedance(content(eEquip, "isImpedance").equals("1"));
            t.setSiteName(content(eSite, "sitename"));
            t.setSiteContact(content(eSite, "contact"));
            t.setSiteAddress(content(eSite, "address"));
            t.setSiteCity(content(eSite, "city"));
            t.setSiteState(content(eSite, "state"));
            t.setSiteZipCode(content(eSite, "zipcode"));
            t.setSitePhone(content(eSite, "phone"));
            t.setSiteFax(content(eSite, "fax"));

            // Objects come from every object element in document order, each with all of its read
            // entries, and are added to t.
            for(int x=0;x<nObject.getLength();x++){
                final Node node = nObject.item(x);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    final Element obj = (Element) nObject.item(x);
                    Objects o=new Objects();
                    o.setObjectName(content(obj, "name"));
                    o.setLongitude(content(obj, "longititude"));
                    o.setLatitude(content(obj, "latitude"));
                    o.setAltitude(content(obj, "altitude"));
                    o.setAccuracy(content(obj, "accuracy"));

                    NodeList reads = obj.getElementsByTagName("read");
                    for(int y=0;y<reads.getLength();y++){
                        final Node nResult = reads.item(y);
                        if(nResult.getNodeType() == Node.ELEMENT_NODE){
                            final Element read = (Element) reads.item(y);
                            Measurement m=new Measurement();
                            m.setTestNumber(content(read, "number"));
                            // Dates are kept as stored here, without the dd/MM/yyyy conversion
                            // getObject applies, and no audio file is attached.
                            m.setDate(content(read, "date"));
                            m.setResistance(content(read, "r"));
                            m.setResistanceCompensated(content(read, "rc"));
                            m.setCapacitance(content(read, "c"));
                            m.setInductance(content(read, "l"));
                            o.addMeasurement(m);
                        }
                    }
                    t.addObject(o);
                }
            }
        } catch (Exception e) {
           mLog.error("load",e);
           return null;
        }
        return t;
    }

    /**
     * Parses the same file as load and fills t's header fields the same way, but returns the
     * objects as a new list instead of adding them to t. A missing folder or file, or any failure,
     * returns null.
     */
    public ArrayList<Objects> loadDataForReport(String folder, TestData t){
        try {
            File fDir = new File(dirdata + "/" + folder);
            File fXML = new File(fDir + "/" + folder + ".xml");
            if (!fDir.exists()) return null;
            if (!fXML.exists()) return null;

            t.setFolder(fDir);
            t.setFile(fXML);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(fXML);

            Element eOperator = (Element) doc.getElementsByTagName("operator").item(0);
            Element eEquip = (Element) doc.getElementsByTagName("equipment").item(0);
            Element eSite = (Element) doc.getElementsByTagName("testsite").item(0);
            NodeList nObject = doc.getElementsByTagName("object");

            t.setOperatorName(content(eOperator, "opname"));
            t.setOperatorExtension(content(eOperator, "extension"));
            t.setOperatorEmail(content(eOperator, "email"));
            t.setModel(content(eEquip, "model"));
            t.setSerial(content(eEquip, "serial"));
            t.isImpedance(content(eEquip, "isImpedance").equals("1"));
            t.setSiteName(content(eSite, "sitename"));
            t.setSiteContact(content(eSite, "contact"));
            t.setSiteAddress(content(eSite, "address"));
            t.setSiteCity(content(eSite, "city"));
            t.setSiteState(content(eSite, "state"));
            t.setSiteZipCode(content(eSite, "zipcode"));
            t.setSitePhone(content(eSite, "phone"));
            t.setSiteFax(content(eSite, "fax"));

	        ArrayList<Objects> lObjs=new ArrayList<>();
            for(int x=0;x<nObject.getLength();x++){
                final Node node = nObject.item(x);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    final Element obj = (Element) nObject.item(x);
                    Objects o=new Objects();
                    o.setObjectName(content(obj, "name"));
                    o.setLongitude(content(obj, "longititude"));
                    o.setLatitude(content(obj, "latitude"));
                    o.setAltitude(content(obj, "altitude"));
                    o.setAccuracy(content(obj, "accuracy"));

                    NodeList reads = obj.getElementsByTagName("read");
                    for(int y=0;y<reads.getLength();y++){
                        final Node nResult = reads.item(y);
                        if(nResult.getNodeType() == Node.ELEMENT_NODE){
                            final Element read = (Element) reads.item(y);
                            Measurement m=new Measurement();
                            m.setTestNumber(content(read, "number"));
                            m.setDate(content(read, "date"));
                            m.setResistance(content(read, "r"));
                            m.setResistanceCompensated(content(read, "rc"));
                            m.setCapacitance(content(read, "c"));
                            m.setInductance(content(read, "l"));
                            o.addMeasurement(m);
                        }
                    }
	                lObjs.add(o);
                }
            }
	        return lObjs;
        } catch (Exception e) {
	        mLog.error("loadDataForReport",e);
        }
	    return null;
    }

    /**
     * Returns the text of the first descendant with the given tag. It returns an empty string when
     * obj is null, the tag is absent or anything else fails.
     */
    private String content(Element obj, String node){
        try {
            return obj.getElementsByTagName(node).item(0).getTextContent();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns longitude, latitude, altitude and accuracy from the object's children 1 to 4. An
     * object with two or fewer children gives four empty strings. Any failure, including no object
     * with that id, gives null.
     */
    public String[] getGpsData(File xmlFile,String o){
        try {
            Document doc = uGetDoc(xmlFile);
            Element eFind = doc.getElementById(o);
            NodeList nodes=eFind.getChildNodes();
            String[] data=new String[4];
            if(nodes.getLength()>2){
                data[0]=nodes.item(1).getTextContent();
                data[1]=nodes.item(2).getTextContent();
                data[2]=nodes.item(3).getTextContent();
                data[3]=nodes.item(4).getTextContent();
            }else{
                data[0]="";
                data[1]="";
                data[2]="";
                data[3]="";
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists the first-child text, the name, of each child of the first objects element. On failure
     * an empty string is appended to whatever was already collected, so the result is never empty:
     * a missing file yields a list holding one empty string.
     */
    public List<String> getObjectsList(File xmlFile){
        List<String> objs=new ArrayList<>();
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(xmlFile);
            Node rootO =  doc.getElementsByTagName("objects").item(0);
            NodeList nList=rootO.getChildNodes();
            for (int x=0; x<nList.getLength(); x++) {
                Node actual=nList.item(x).getFirstChild();
                String data=actual.getTextContent();
                objs.add(data);
            }
        } catch (Exception e){
            objs.add("");
        }
        return objs;
    }

    /**
     * Removes the object element found by id and writes the file back. It then deletes the
     * object's photo and every audio file carrying its prefix. If anything throws before the
     * write, no files are deleted.
     */
    public void removeObject(File xmlFile,String object){
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(xmlFile);
            Node rootO =  doc.getElementsByTagName("objects").item(0);
            Element elementChild=doc.getElementById(object);
            rootO.removeChild(elementChild);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }

            //delete image && audios
            File dir = xmlFile.getAbsoluteFile().getParentFile();
            // The photo name comes from getPictureFile, the same rule used when photos are looked
            // up elsewhere.
            File ph=getPictureFile(dir,object);
            if(ph.exists()) ph.delete();
            String tObject = MUtils.removeSpecialChars(object);
            File deleteFile;
            // The file sweep runs over the folder that holds the XML file.
            if (dir.isDirectory() && dir.listFiles() != null) {
                 String str_place_schraub_tmp;
                 for (File f : java.util.Objects.requireNonNull(dir.listFiles())) {
                     str_place_schraub_tmp = f.getName();
                     // Matches the "object_<cleaned name>_test-" prefix that getAudioFileName produces.
                     if (str_place_schraub_tmp.startsWith("object_" + tObject + "_test-")) {
                         deleteFile = new File(dir, str_place_schraub_tmp);
                         if (deleteFile.exists()) deleteFile.delete();
                     }
                 }
             }
        } catch (Exception e) {
	        mLog.error("removeObject",e);
        }
    }

    /**
     * Removes read entries whose number equals tNumber from the object's readings element, writes
     * the file and deletes the matching audio file. true means the write succeeded, even when no
     * entry matched.
     */
    public boolean removeMeasurement(File xmlFile, String object,String tNumber){
        try {
            Document doc=uGetDoc(xmlFile);
            Element eobj = doc.getElementById(object);
            Element rootO = (Element)eobj.getElementsByTagName("readings").item(0);
            NodeList nList=eobj.getElementsByTagName("read");
            for (int x=0; x<nList.getLength(); x++) {
                Element actual=(Element)nList.item(x);
                if(actual.getNodeType() == Node.ELEMENT_NODE){
                    String number=actual.getElementsByTagName("number").item(0).getTextContent();
                    if(tNumber.equals(number)) rootO.removeChild(actual);
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }

            //delete audio
            String path=xmlFile.getAbsolutePath().replace(xmlFile.getName(),"");
            File audio=new File(path + getAudioFileName(object,tNumber));
            if(audio.exists()) audio.delete();

            return true;
        } catch (Exception e) {
	        mLog.error("removeMeasurement",e);
	        return false;
        }
    }

    /**
     * The name " Pole 7 " is trimmed to "Pole 7", passed through removeSpecialChars and given
     * .jpg, making a file of that name inside tmpFile.
     */
    public File getPictureFile(File tmpFile, String object){
        object = object.trim();
        object = MUtils.removeSpecialChars(object);
        object = object + ".jpg";
        return new File(tmpFile,  object);
    }

    /**
     * The name always derives from the fixed word snapshot. getDataFileDetails leaves names
     * containing it out of its image count.
     */
    public File getMapSnapshotFile(File tmpFile){
        String object = MUtils.removeSpecialChars("snapshot");
        object = object + ".jpg";
        return new File(tmpFile,  object);
    }

    /**
     * Copies t's site contact fields and operator fields into the first element of each tag.
     * sitename is not among them, so the stored site name keeps its original value.
     */
    public void updateSiteInFile(TestData t){
        try {
            Document doc = uGetDoc(t.getFile());
            doc.getElementsByTagName("contact").item(0).setTextContent(t.getSiteContact());
            doc.getElementsByTagName("address").item(0).setTextContent(t.getSiteAddress());
            doc.getElementsByTagName("city").item(0).setTextContent(t.getSiteCity());
            doc.getElementsByTagName("state").item(0).setTextContent(t.getSiteState());
            doc.getElementsByTagName("zipcode").item(0).setTextContent(t.getSiteZipCode());
            doc.getElementsByTagName("phone").item(0).setTextContent(t.getSitePhone());
            doc.getElementsByTagName("fax").item(0).setTextContent(t.getSiteFax());
            doc.getElementsByTagName("opname").item(0).setTextContent(t.getOperatorName());
            doc.getElementsByTagName("extension").item(0).setTextContent(t.getOperatorExtension());
            doc.getElementsByTagName("email").item(0).setTextContent(t.getOperatorEmail());

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(t.getFile())) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
        } catch (Exception e) {
            mLog.error("updateSiteInFile",e);
        }
    }

    /**
     * Replaces the whole text of the comments element, so any earlier comment is dropped.
     */
    public void addComments(File xmlFile, String comments){
        try {
            Document doc = uGetDoc(xmlFile);
            Node rootO =  doc.getElementsByTagName("comments").item(0);
            rootO.setTextContent(comments);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
        }catch (Exception e) {
            mLog.error("addComments",e);
        }
    }

    /**
     * A missing file or comments element gives an empty string.
     */
    public String getComments(File xmlFile){
        try {
            Document doc = uGetDoc(xmlFile);
            return doc.getElementsByTagName("comments").item(0).getTextContent();
        }catch (Exception e) {
            return "";
        }
    }

    /**
     * Null until createFolder has run.
     */
    public File getDataFolder(){
        return dirdata;
    }
    
    /**
     * Lists every entry in the data folder by name, sorted lexicographically. New test folders are
     * named site_yyyy-MM-dd_HHmm, so one site's folders sort oldest first. A folder that cannot be
     * listed gives an empty list, and an exception gives null.
     */
    public ArrayList<ListSites> getSavedFiles(){
        try {
            ArrayList<ListSites> files = new ArrayList<>();
            String[] savedFiles = dirdata.list();
            if(savedFiles!=null){
                Arrays.sort(savedFiles);
                for (String entry : savedFiles) {
                    files.add(new ListSites(entry));
                }
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds a site by exact name and returns its seven other fields, contact through fax, in the
     * order addSite writes them. No match or any failure returns null.
     */
    public String[] getSiteDetails(String name){
        try {
            Document doc = uGetDoc(new File(dirlib, fileTestsites));
            Node rootSite = doc.getElementsByTagName("testsites").item(0);
            NodeList nList=rootSite.getChildNodes();
            String []dataSite=new String[]{"","","","","","",""};
            for(int x=0;x<nList.getLength();x++){
                Node actual=nList.item(x).getFirstChild().getFirstChild();
                if(name.equals(actual.getNodeValue())) {
                    // As in getOperatorDetails, position x among the testsites children picks the
                    // x-th site element in the document. Children 1 to 7 follow sitename at 0.
                    Node rootS = doc.getElementsByTagName("site").item(x);
                    NodeList dataSiteDetails = rootS.getChildNodes();
                    dataSite[0] = dataSiteDetails.item(1).getTextContent();
                    dataSite[1] = dataSiteDetails.item(2).getTextContent();
                    dataSite[2] = dataSiteDetails.item(3).getTextContent();
                    dataSite[3] = dataSiteDetails.item(4).getTextContent();
                    dataSite[4] = dataSiteDetails.item(5).getTextContent();
                    dataSite[5] = dataSiteDetails.item(6).getTextContent();
                    dataSite[6] = dataSiteDetails.item(7).getTextContent();
                    return dataSite;
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Does nothing when the sites file is missing or a site with the same exact name is stored.
     * Otherwise it appends a site with sitename first, which getSites, getSiteDetails and
     * removeSite read as the first child.
     */
    public void  addSite(String name,String contact,String address,String city,String state,String zipcoe,String phone,String fax){
        try {
            File fTS=new File(dirlib, fileTestsites);
            if(!fTS.exists()) return;
            
            Document doc = uGetDoc(fTS);
            Node rootS = doc.getElementsByTagName("testsites").item(0);
            NodeList nList=rootS.getChildNodes();
            for(int x=0;x<nList.getLength();x++){
                Node actual=nList.item(x).getFirstChild().getFirstChild();
                String exists=actual.getNodeValue();
                if(name.equals(exists))  return ;
            }

            Element rootSite = doc.createElement("site");
            rootS.appendChild(rootSite);
            rootSite.appendChild(setNode("sitename",name, doc));
            rootSite.appendChild(setNode("contact",contact, doc));
            rootSite.appendChild(setNode("address",address, doc));
            rootSite.appendChild(setNode("city",city, doc));
            rootSite.appendChild(setNode("state",state, doc));
            rootSite.appendChild(setNode("zipcode",zipcoe, doc));
            rootSite.appendChild(setNode("phone",phone, doc));
            rootSite.appendChild(setNode("fax",fax, doc));

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(fTS)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
        } catch (Exception e) {
	        mLog.error("addSite",e);
        }
    }

    /**
     * Removes each site whose name matches exactly and writes the file back. Failures are only
     * logged.
     */
    public void removeSite(String data){
        try {
            File f =new File(dirlib, fileTestsites);
            Document doc = uGetDoc(f);
            Node rootS = doc.getElementsByTagName("testsites").item(0);
            NodeList nList=rootS.getChildNodes();
            for(int x=0;x<nList.getLength();x++){
                Node actual=nList.item(x);
                String obj=actual.getFirstChild().getFirstChild().getNodeValue();
                if(data.equals(obj)){
                    rootS.removeChild(actual);
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                StreamResult file = new StreamResult(fos);
                transformer.transform(source, file);
            }
        } catch (Exception e) {
	        mLog.error("removeSite",e);
        }
    }

    /**
     * The match is exact and case-sensitive against the names getSites returns.
     */
    public boolean testsiteExists(String name){
        boolean exists=false;
        List<String> sList = getSites();
        for(String s:sList){
            if(s.equals(name)){
                exists=true;
                break;
            }
        }
        return exists;
    }

    /**
     * Returns operator names with the default first. Slot 0 holds an empty string when no default
     * is set.
     */
    public String[] getOperatorsOrderByDefault(){
        try {
            Document doc =uGetDoc(new File(dirlib,fileCompany));
            Node rootO = doc.getElementsByTagName("operators").item(0);
            NodeList nList = rootO.getChildNodes();
	        String operators[];
	        // Both branches size the array one longer than the operator count to leave room for
	        // slot 0.
	        if(!getDefaultOperator().equals("")) {
		        operators = new String[nList.getLength() + 1];
		        operators[0] = getDefaultOperator();
	        } else {
		        operators = new String[nList.getLength() + 1];
		        operators[0] = "";
	        }

	        // slot 0 holds the default (or empty) entry, the others follow in order
	        int next = 1;
	        // The default is skipped in the loop, so it appears only once, at the front.
	        for (int x = 0; x<nList.getLength(); x++) {
                Node actual = nList.item(x).getFirstChild().getFirstChild();
                String data=actual.getNodeValue();
                if(!data.equals(getDefaultOperator())) operators[next++]=data;
            }
            // copyOf trims unused slots. With operators A, B, C and default B, the loop fills A
            // and C, next ends at 3, and the result is B, A, C. With no default it is an empty
            // string followed by A, B, C.
            return Arrays.copyOf(operators, next);
        } catch (Exception e) {
            // On failure a single empty entry is returned, so callers always get at least slot 0.
            return new String[]{""};
        }
    }

    /**
     * Passing the current default clears it, so a repeated call toggles. Any other name replaces
     * it. The value lives in this activity's private preferences under default_op, not in the
     * company file.
     */
    public void setDefaultOperator(String data){
	    if(data.equals(getDefaultOperator())) data = "";
	    SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
	    SharedPreferences.Editor preference = settings.edit();
        preference.putString("default_op", data);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preference.apply();
    }

    public String getDefaultOperator(){
	    SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        // An empty string means no default is set.
        return settings.getString("default_op","");
    }

    /**
     * Deletes each entry directly inside the test folder, then the folder. Nothing is removed
     * recursively, so a non-empty subfolder keeps the folder and the result is false. A path
     * naming a plain file is deleted directly.
     */
    public boolean deleteDataFile(String path){
        File tmpFile = new File(dirdata + "/" + path);
        try {
            if (tmpFile.isDirectory()) {
                for (File file : java.util.Objects.requireNonNull(tmpFile.listFiles())) {
                    file.delete();
                }
            }
            return tmpFile.delete();         
        } catch (Exception e) {
	        mLog.error("deleteDataFile",e);
        }
        return false;
    }

    public File getTemporaryFolder(){
        return storage.getTempDir();
    }
    
    /**
     * Returns six strings: total size, audio count, image count, operator name, object count and
     * read count. A null or empty name, a missing or unparsable file, or any failure returns null.
     */
    public String[] getDataFileDetails(String file){
        try {
            if(file!=null && !file.equals("")){
                File fDir = new File(dirdata, file);
                File fileXML = new File(fDir, file + ".xml");
                String details[] = new String[6];
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(fileXML);
                
                Node sitename =  doc.getElementsByTagName("opname").item(0);
                // details[3] comes from the first opname element, the operator name, or an empty
                // string when there is none.
                String data=(sitename!=null)?sitename.getTextContent():"";
                
                NodeList nObjects = doc.getElementsByTagName("object");
                String objects=(nObjects!=null)?""+nObjects.getLength():"";
                
                NodeList nReads = doc.getElementsByTagName("read");
                String readings=(nReads!=null)?""+nReads.getLength():"";
                
	            long size = 0;
                
	            if (fDir.isDirectory()) {
		            int countAudio = 0, countImages = 0;
		            for (File f : java.util.Objects.requireNonNull(fDir.listFiles())) {
			            // Matching uses contains. Any name with .3gp counts as audio, and any with
			            // .jpg counts as a picture unless it contains snapshot. The size adds
			            // every entry's length, the XML file included.
			            if (f.getName().contains(".3gp")) countAudio += 1;
			            if (f.getName().contains(".jpg") && !f.getName().contains("snapshot"))
				            countImages += 1;
			            size = size + f.length();
		            }
		            details[0] = sizeFormater(size);
		            details[1] = String.valueOf(countAudio);
		            details[2] = String.valueOf(countImages);
		            details[3] = data;
		            details[4] = objects;
		            details[5] = readings;
	            }
                return details;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns each site's name, the text inside its first child. Failures are logged and give
     * null.
     */
    public List<String> getSites(){
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(new File(dirlib, fileTestsites));
            Node rootS = doc.getElementsByTagName("testsites").item(0);
            NodeList nList = rootS.getChildNodes();
            List<String> sites = new ArrayList<>();
            for (int x = 0; x < nList.getLength(); x++) {
                Node actual = nList.item(x);
                String entityName = actual.getFirstChild().getFirstChild().getNodeValue();
                sites.add(entityName);
            }
            return sites;
        } catch (Exception e) {
	        mLog.error("getSites",e);
	        return null;
        }
    }

    /**
     * Writes one object's GPS values into its children 1 to 4. A value that is not numeric makes
     * parsing throw, which is logged, and the file stays unwritten.
     */
    public void addGpsData(File file, Objects o){
        try {
            Document doc = uGetDoc(file);
            Element eFind = doc.getElementById(o.getObjectName());
            NodeList nodes=eFind.getChildNodes();

            DecimalFormatSymbols otherSymbols;
            otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            otherSymbols.setDecimalSeparator('.');
            // The point is forced as the decimal separator, and RoundingMode.DOWN truncates toward
            // zero. 12.3456789 becomes 12.345678, and since # allows no integer digit, 0.5 becomes
            // .500000.
            DecimalFormat df=new DecimalFormat("#.000000", otherSymbols);
            df.setRoundingMode(RoundingMode.DOWN);

            double lon=Double.parseDouble(o.getLongitude());
            nodes.item(1).setTextContent(df.format(lon));
            double lat=Double.parseDouble(o.getLatitude());
            nodes.item(2).setTextContent(df.format(lat));
            // A value already containing m is stored as is, so saving an already formatted value
            // again does not add a second unit. Otherwise the number is truncated to an int and
            // given " m": 123.9 becomes 123 m.
            if(o.getAltitude().contains("m")){
                nodes.item(3).setTextContent(o.getAltitude());
            }else{
                double alt=Double.parseDouble(o.getAltitude());
                nodes.item(3).setTextContent((int)alt + " m");
            }
            // Likewise, an accuracy without m gets a ± prefix and " m" suffix: 5 becomes ±5 m.
            if(o.getAccuracy().contains("m")){
                nodes.item(4).setTextContent(o.getAccuracy());
            }else{
                nodes.item(4).setTextContent("±"+o.getAccuracy() + " m");
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                StreamResult xmlResult=new StreamResult(fos);
                transformer.transform(source, xmlResult);
            }
        } catch (Exception e) {
	        mLog.error("addGpsData",e);
        }

    }

    /**
     * Picks the largest unit of 1024 the size reaches and keeps up to two decimals. 1536 gives 1.5
     * KB, and 500 gives 500 bytes. The pattern uses the default locale, so the decimal mark can be
     * a comma.
     */
    private String sizeFormater(float length){
        DecimalFormat format=new DecimalFormat("#.##");
        String xiSize;
        if(length>=1024*1024*1024){
            float mLenth=length/(1024*1024*1024);
            xiSize=format.format(mLenth) + " GB";
        }else if (length>=1024*1024){
            float mLenth=length/(1024*1024);
            xiSize=format.format(mLenth)+" MB";
        }else if(length>=1024){
            float mLenth=length/1024;
            xiSize=format.format(mLenth) +" KB";
        }else{
            xiSize=format.format(length) +" bytes";
        }
        return xiSize;
    }

    /**
     * Creates the element with a single text child. Empty data is written as an element with no
     * content, so after re-parsing it has no child node.
     */
    private Element setNode(String tag,String data,Document doc){
        Element el = doc.createElement(tag);
        el.appendChild(doc.createTextNode(data));
        return el;
    }
}
