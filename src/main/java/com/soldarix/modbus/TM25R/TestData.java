/*
 * Holds one test session's data and reports changes through java.util.Observable. That data covers
 * site and operator details, instrument model and serial, one selected Objects entry and a list of
 * Measurements. Each notification carries one of the ID_* codes, so observers can tell whether the
 * selected object, the site name or the measurements changed. Only the measurement, object and
 * site-name mutators notify; the other setters, the file fields and the saved flag change
 * silently. reset returns everything except the impedance flag to its initial state.
 */
package com.soldarix.modbus.TM25R;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

public class TestData extends Observable{
	/**
	 * Notification arguments; each one identifies which part changed, not the new value.
	 */
	public static final int ID_SELECTED_OBJECT = 1;
	public static final int ID_TEST_NAME = 2;
	public static final int ID_MEASUREMENT = 3;
	
	private File folder;
	private File file;
	/**
	 * Changed only through setSaved and reset; adding or removing measurements does not clear it.
	 */
	private boolean saved = false;
	
	private String siteName = "";
	private String operatorName = "";
	private String operatorEmail = "";
	private String operatorExtension = "";
	private String siteContact = "";
	private String siteAddress = "";
	private String siteCity = "";
	private String siteState = "";
	private String siteZipCode = "";
	private String sitePhone = "";
	private String siteFax = "";
	
	private String model = "";
	private String serial = "";
	
	/**
	 * Holds a single selected object, not a collection: both addObject overloads replace it, and
	 * clearObject can set it to null.
	 */
	private Objects objects = new Objects();
	private ArrayList<Measurement> measurements = new ArrayList<Measurement>();
	
	private boolean isImpedance;
	
	public TestData(){
		setChanged();
		notifyObservers(ID_SELECTED_OBJECT);
		notifyObservers(ID_TEST_NAME);
		notifyObservers(ID_MEASUREMENT);
	}
	
	/**
	 * Setter overload; it does not notify observers, and reset leaves the flag unchanged.
	 */
	public void isImpedance(boolean isImpedance){
		this.isImpedance = isImpedance;
	}
	
	public boolean isImpedance(){
		return isImpedance;
	}
	
	/**
	 * Returns the live list, so changes made through it skip the ID_MEASUREMENT notification.
	 */
	public ArrayList<Measurement> getMeasurements(){
		return measurements;
	}
	
	public void removeMeasurement(String numTest){
		// The loop does not stop at a match, so with duplicate test numbers only the last one is
		// removed. No match removes nothing and sends nothing, and a null numTest throws.
		int remover = -1;
		for(int i = 0; i < measurements.size(); i++){
			if(numTest.equals(measurements.get(i).getTestNumber()) ) remover = i;
		}
		
		if(remover > -1){
			measurements.remove(remover);
			setChanged();
			notifyObservers(ID_MEASUREMENT);
		}
	}

	public void setMeasurements(ArrayList<Measurement> measurements){
		// Keeps the caller's list reference rather than a copy, so the caller and this object
		// share one list.
		this.measurements = measurements;
		setChanged();
		notifyObservers(ID_MEASUREMENT);
	}
	
	public void addMeasurement(Measurement m){
		measurements.add(m);
		setChanged();
		notifyObservers(ID_MEASUREMENT);
	}
	
	public Measurement getMeasurement(int index){
		return measurements.get(index);
	}

	public Measurement getLastMeasurement(){
		// On an empty list get(-1) throws, which is caught so the method returns null.
		try{
			return measurements.get(measurements.size()-1);
		}catch(Exception e){}
		return null;
	}
	
	public void reset(){
		folder = null;
		file = null;
		objects = new Objects();		
		// Because these are fresh instances, references taken earlier through getMeasurements or
		// getObject keep the old contents.
		measurements = new ArrayList<Measurement>();
		saved = false;
		
		siteName = "";
		operatorName = "";
		operatorEmail = "";
		operatorExtension = "";
		siteContact = "";
		siteAddress = "";
		siteCity = "";
		siteState = "";
		siteZipCode = "";
		sitePhone = "";
		siteFax = "";
		
		model = "";
		serial = "";
		
		// setChanged comes before every notification because notifyObservers clears the changed
		// flag; without it the second and third calls would reach no observer.
		setChanged();
		notifyObservers(ID_SELECTED_OBJECT);
		setChanged();
		notifyObservers(ID_TEST_NAME);
		setChanged();
		notifyObservers(ID_MEASUREMENT);
	}
	
	public String getSiteName(){
		return siteName;
	}
	
	public Objects getObject(){
		return objects;
	}
	
	public void addObject(String oName){
		// Replaces the current object with a new one that carries only the given name.
		Objects o = new Objects();
		o.setObjectName(oName);
		objects = o;
		setChanged();
		notifyObservers(ID_SELECTED_OBJECT);
	}
	
	public void addObject(Objects o){
		objects = o;
		setChanged();
		notifyObservers(ID_SELECTED_OBJECT);
	}
	
	public void setObjectName(String name){
		objects.setObjectName(name);
		setChanged();
		notifyObservers(ID_SELECTED_OBJECT);
	}
	
	public String getObjectName(){
		return objects.getObjectName();
	}
	
	public void clearObject(String name){
		// After clearing, getObjectName and setObjectName dereference null until addObject is
		// called again.
		if(objects != null && objects.getObjectName().equals(name)){
			objects = null;
			setChanged();
			notifyObservers(ID_SELECTED_OBJECT);
		}
	}
	
	public void setSiteName(String sName){
		siteName = sName;
		setChanged();
		notifyObservers(ID_TEST_NAME);
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public File getFolder() {
		return folder;
	}

	public File getFile() {
		return file;
	}

	public void setFolder(File folder){
		this.folder = folder;
	}

	public void setFile(File file){
		this.file = file;
	}
	
	public String getOperatorName(){
		return operatorName;
	}

	public String getOperatorEmail(){
		return operatorEmail;
	}

	public String getOperatorExtension(){
		return operatorExtension;
	}

	public void setOperatorName(String name){
		operatorName = name;
	}

	public void setOperatorEmail(String name){
		operatorEmail = name;
	}

	public void setOperatorExtension(String name){
		operatorExtension = name;
	}

	public String getSiteContact(){
		return siteContact;
	}

	public String getSiteAddress(){
		return siteAddress;
	}

	public String getSiteCity(){
		return siteCity;
	}

	public String getSiteState(){
		return siteState;
	}

	public String getSiteZipCode(){
		return siteZipCode;
	}

	public String getSitePhone(){
		return sitePhone;
	}
	
	public String getSiteFax(){
		return siteFax;
	}

	public void setSiteContact(String name){
		siteContact = name;
	}

	public void setSiteAddress(String name){
		siteAddress = name;
	}

	public void setSiteCity(String name){
		siteCity = name;
	}
	public void setSiteState(String name){
		siteState = name;
	}

	public void setSiteZipCode(String name){
		siteZipCode = name;
	}

	public void setSitePhone(String name){
		sitePhone = name;
	}
	
	public void setSiteFax(String name){
		siteFax = name;
	}
	
	public String getModel(){
		return model;
	}
	
	public String getSerial(){
		return serial;
	}

	public void setModel(String name){
		model = name;
	}
	
	public void setSerial(String name){
		serial = name;
	}

}
