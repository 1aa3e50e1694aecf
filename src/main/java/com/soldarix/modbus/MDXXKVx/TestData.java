package com.soldarix.modbus.MDXXKVx;

import com.soldarix.DeviceInfo;
import com.soldarix.DeviceList;
import com.soldarix.modbus.NumberParser;

import java.util.ArrayList;
import java.util.Date;

/**
 * Representa o teste realizado pelo dispositivo.
 * Ele tem informações sobre o ensaio, data e hora, capacitância e informações como o DAI, PI e SVT.
 * Também tem informações resumidas das medições realizadas bem como seu objeto de localização geográfica.
 * 
 */
public class TestData {

	private int id;
	private int testNumber;
	private String reportTitle = "";
	private String reportDescription = "";
	private String reportConclusion = "";
	private Date date;
	/**
	 * Capacitance stays at -15 and dai, pi and svt stay at -1 until their setters run.
	 */
	private int cap = -15;
	private double dai = -1;
	private double pi = -1;
	private double svt = -1;	
	private final DeviceInfo deviceModel;
	private ArrayList<Measure> measures = new ArrayList<Measure>();
	private double GpsLatitude = 0, GpsAltitude = 0, GpsLongitude = 0, GpsAcuraccy = 0;
	
	/**
	 * Cria o ensaio com as informações do dispositivo.
	 */
	public TestData(DeviceInfo deviceModel){
		this.deviceModel = deviceModel;
	}
	
	/**
	 * Cria o ensaio a partir do modelo e do número de série do dispositivo.
	 */
	public TestData(String modelNumber, String serialNumber) {
		// The device id is looked up from the model number, and the serial number is kept as
		// given.
		this.deviceModel = new DeviceInfo(DeviceList.getIdByModel(modelNumber), modelNumber, serialNumber);
	}

	/**
	 * Retorna o objeto com as informações do rastreio do equipamento.
	 */
	public DeviceInfo info(){
		return this.deviceModel;
	}
	
	/**
	 * Informa o ID do ensaio.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Retorna o ID do ensaio.
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * Informa o número do ensaio no dispositivo.
	 */
	public void setTestNumber(int testNumber) {
		this.testNumber = testNumber;
	}
	
	/**
	 * Retorna o número do ensaio no dispositivo.
	 */
	public int getTestNumber() {
		return this.testNumber;
	}
	
	/**
	 * Informa o objeto da data e hora do ensaio.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Retorna o objeto da data e hora do ensaio.
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * Retorna a data do ensaio formatada de acordo com o padrão informado.
	 * @param pattern - Formatação da data.
	 */
	public String getDateAsString(String pattern) {
		return NumberParser.getDateTimeAsString(this.date, pattern);
	}
	
	/**
	 * Informa o valor do índice DAI.
	 */
	public void setDai(double dai) {
		this.dai = dai;
	}
	
	/**
	 * Retorna o índice DAI.
	 */
	public double getDai() {
		return this.dai;
	}
	
	/**
	 * Retorna o índice DAI formatado.
	 */
	public String getDaiAsString() {
		return NumberParser.getIndexAsString(this.dai);
	}
	
	/**
	 * Informa o valor do índice PI.
	 */
	public void setPi(double pi) {
		this.pi = pi;
	}
	
	/**
	 * Retorna o índice PI.
	 */
	public double getPi() {
		return this.pi;
	}
	
	/**
	 * Retorna o índice PI formatado.
	 */
	public String getPiAsString() {
		return NumberParser.getIndexAsString(this.pi);
	}

	/**
	 * Informa o valor do índice SVT.
	 */
	public void setSvt(double svt) {
		this.svt = svt;
	}
	
	/**
	 * Retorna o índice SVT.
	 */
	public double getSvt() {
		return this.svt;
	}
	
	/**
	 * Retorna o índice SVT formatado.
	 */
	public String getSvtAsString() {
		return NumberParser.getIndexAsString(this.svt);
	}
	
	/**
	 * Informa o valor da capacitância.
	 */
	public void setCapacitance(int cap) {
		this.cap = cap;
	}
	
	/**
	 * Retorna a capacitância.
	 */
	public int getCapacitance() {
		return this.cap;
	}
	
	/**
	 * Retorna a capacitância amigavelmente formatada.
	 */
	public String getCapacitanceAsString() {
		
		try {
			if(this.cap>=1000) {
				// Capacitance is held in nF. From 1000 nF up it is shown in µF, so 2200 becomes
				// 2.2 µF.
				return NumberParser.format2D.format(this.cap/1000.0) + " \u00b5F";
			}
			return NumberParser.format0D.format(this.cap) + " nF";
		}
		catch(Exception e) {
			return "- - -";
		}
	}
	
	/**
	 * Adiciona um ponto de medição para compor o ensaio.
	 * @param measure - Ponto de medição completo.
	 */
	public void addMeasure(Measure measure) {
		
		// somente medições a partir de 10 s e em múltiplos de 5 s
		if(measure.getElapsed()>=10 && ((measure.getElapsed()%5)==0)) {
			// Only the last stored point is compared. An earlier elapsed time arriving later is
			// appended, not merged.
			if(measures.size()>0) {
				int lP = measures.size()-1;
				int elapsed = measures.get(lP).getElapsed(); // tempo da ultima medição
				// A repeated time replaces the last point, so repeated readings at 15 s keep only
				// the newest one. A point at 17 s never gets this far.
				if(measure.getElapsed()==elapsed) {
					// substituir a medição
					measures.remove(lP);
				}
				measures.add(measure);
			}
			else {				
				measures.add(measure);
			}
		}
	}
	
	/**
	 * Define todos os pontos de medições do ensaio.
	 * @param list - Lista completa com os pontos de medições do ensaio.
	 */
	public void addMeasume(ArrayList<Measure> list) {
		// Keeps the caller's list itself, so later changes through either reference affect both.
		// The 10 s / 5 s filter is not applied.
		this.measures = list;
	}

	/**
	 * Substitui a última medição pela informada.
	 * @param measure - Ponto de medição completo.
	 */
	public void updateLastMeasure(Measure measure) {
		
		// The new point is always appended, even when the list was empty. The addMeasure filter
		// does not apply here.
		int lP = measures.size();
		
		if(lP>0){
			measures.remove(lP-1);
		}
		measures.add(measure);
	}
	
	/**
	 * Retorna a listagem dos pontos de medição do ensaio.
	 */
	public ArrayList<Measure> getMeasure() {
		// Returns the live list, so callers that modify it change this test.
		return this.measures;
	}
	
	/**
	 * Retorna o ponto de medição especificado com o índice.
	 * @param position - Índice do ponto de medição.
	 */
	public Measure getMeasureAt(int position) {
		return this.measures.get(position);
	}
	
	/**
	 * Retorna o ultimo ponto de medição realizado.
	 */
	public Measure getMeasureLast() {
		// On an empty list the index is -1 and get throws.
		int lP = this.measures.size()-1;
		return this.measures.get(lP);
	}
	
	/**
	 * Informa o valor lida pelo GPS da latitude em graus.
	 */
	public void setGpsLatitude(double value) {
		this.GpsLatitude = value;
	}	
	
	/**
	 * Retorna o valor lida pelo GPS da latitude em graus.
	 */
	public double getGpsLatitude() {
		return this.GpsLatitude;
	}

	/**
	 * Retorna o valor da latitude lida pelo GPS formatada. 
	 */
	public String getGpsLatitudeAsString(){
		// An accuracy of exactly 0 hides latitude, longitude, altitude and accuracy text, even
		// when coordinates were set.
		if(this.GpsAcuraccy != 0){
			return GpsLatitude+"";
		}
		return "";
	}
	
	/**
	 * Informa o valor lida pelo GPS da altitude em metros.
	 */
	public void setGpsAltitude(double value) {
		this.GpsAltitude = value;
	}
	
	/**
	 * Retorna o valor lida pelo GPS da altitude em metros.
	 */
	public double getGpsAltitude() {
		return this.GpsAltitude;
	}
	
	/**
	 * Retorna o valor da altitude lida pelo GPS formatada.
	 */
	public String getGpsAltitudeAsString(){
		if(this.GpsAcuraccy != 0){
			return String.format("%.1f m", GpsAltitude);
		}
		return "";
	}

	/**
	 * Informa o valor lida pelo GPS da longitude em graus.
	 */
	public void setGpsLongitude(double value) {
		this.GpsLongitude = value;
	}
	
	/**
	 * Retorna o valor lida pelo GPS da longitude em graus.
	 */
	public double getGpsLongitude() {
		return this.GpsLongitude;
	}
	
	/**
	 * Retorna o valor da longitude lida pelo GPS formatada. 
	 */
	public String getGpsLongitudeAsString(){
		if(this.GpsAcuraccy != 0){
			return GpsLongitude+"";
		}
		return "";
	}

	/**
	 * Informa o valor lida pelo GPS da precisão em metros.
	 */
	public void setGpsAcuraccy(double value) {
		this.GpsAcuraccy = value;
	}
	
	/**
	 * Retorna o valor lida pelo GPS da precisão em metros.
	 */
	public double getGpsAcuraccy() {
		return this.GpsAcuraccy;
	}
	
	/**
	 * Retorna o valor da precisão da localização pelo GPS.
	 */
	public String getGpsAccuracyAsString(){
		if(this.GpsAcuraccy != 0){
			return String.format("\u00B1 %.1f m", GpsAcuraccy);
		}
		return "";
	}
	
	/**
	 * Define o valor do título do ensaio usado pelo relatório.
	 * @param str - Texto do título.
	 */
	public void setReportTitle(String str) {
		this.reportTitle = str;
	}
	
	/**
	 * Retorna o valor do título do ensaio usado pelo relatório.
	 */
	public String getReportTitle() {
		return this.reportTitle;
	}
	
	/**
	 * Define o valor da descrição do ensaio usado pelo relatório.
	 * @param str - Texto da descrição.
	 */
	public void setReportDescription(String str) {
		this.reportDescription = str;
	}
	
	/**
	 * Retorna o valor da descrição do ensaio usado pelo relatório.
	 */
	public String getReportDescription() {
		return this.reportDescription;
	}
	
	/**
	 * Define o valor das conclusões do ensaio usada pelo relatório.
	 * @param str - Texto da conclusão.
	 */
	public void setReportConclusion(String str) {
		this.reportConclusion = str;
	}
	
	/**
	 * Retorna o valor das conclusões do ensaio usada pelo relatório.
	 */
	public String getReportConclusion() {
		return this.reportConclusion;
	}

}
