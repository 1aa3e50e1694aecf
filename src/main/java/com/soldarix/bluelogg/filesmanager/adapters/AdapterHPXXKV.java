/*
 * Adapts saved test records of one high-voltage tester family to the file manager. The records are
 * listed as TestSummary rows, and each action reopens the device Database from the summary's model
 * and database-name fields and reloads the test with getResult. From there it builds tabs,
 * attaches audio, pictures and GPS fixes, shows a map, deletes the record, or renders it to PDF
 * pages, CSV or XML. Every Database is opened in try-with-resources, so it is closed when each
 * call returns. Failures are logged and turned into an empty, false, zero or null result.
 */
package com.soldarix.bluelogg.filesmanager.adapters;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.chart.TimeChartView;
import com.soldarix.bluelogg.devices.HP60KV.Database;
import com.soldarix.bluelogg.devices.HP60KV.ReportPDF;
import com.soldarix.bluelogg.extended.Audio;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.GPS;
import com.soldarix.bluelogg.extended.MapData;
import com.soldarix.bluelogg.extended.Picture;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.tabpages.pagers.PagerAdapterHPXXKV;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.HP60KV.TestDataAndroid;
import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.NumberParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each action method is self-contained and keeps no test data between calls; only the Audio,
 * Picture and GPS helpers are kept in inherited fields and reused.
 */
@SuppressWarnings({"Convert2Lambda", "RedundantSuppression"})
public class AdapterHPXXKV extends DeviceAdapter {
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	public AdapterHPXXKV(Activity activity, int type, DevicesAdapterFactory apf) {
		super(activity, type, apf);
	}

	// Only getSummary uses this shared instance; SimpleDateFormat holds mutable parse state, so
	// calls using it should not overlap.
	private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	
	@Override
	public List<TestSummary> getSummary(String model, String serial, String deviceId) {
		// The list starts empty and is returned as is when the database gives no file list, so
		// callers never get null.
		List<TestSummary> tl = new ArrayList<>();
		List<FileDetails> f = null;
		// This try has no catch, so a failure opening or reading the database propagates to the
		// caller instead of being logged.
		try (Database database = new Database(mActivity, serial, model)) {
			f = database.getSavedFilesList(deviceId, mDateFormat, mTimeFormat);
		}
		if (f == null) {
			log.error("getSummary: FileDetails can not be null");
			return tl;
		}
		// Each entry is converted inside its own try, so an INDEX that Integer.parseInt rejects,
		// or a DATE and TIME that don't match yyyy-MM-dd HH:mm, drops only that entry.
		for (FileDetails fd: f) {
			try {
				TestSummary x = new TestSummary();
				x.setType(5);
				// The serial goes into the model field and the model into the database-name field;
				// the other methods pass getModel() then getDatabaseName() to Database, which
				// rebuilds exactly the (serial, model) order used to open it here.
				x.setModel(serial);
				x.setSerial(deviceId);
				x.setDeviceId(mDeviceId);
				x.setDatabaseName(model);
				x.setIdentifier(fd.FILENAME);
				String subgroup = mActivity.getString(R.string.number) + " " + fd.INDEX;
				x.setSubgroup(subgroup);
				x.setNumber(Integer.parseInt(fd.INDEX));
				x.setDate(mSimpleDateFormat.parse(fd.DATE + " " + fd.TIME));
				// The parsed Date is formatted again with the inherited simpleDate and simpleTime,
				// so the display strings follow those formats, not the stored text.
				x.setDateAsString(simpleDate.format(x.getDate()));
				x.setTimeAsString(simpleTime.format(x.getDate()));
				tl.add(x);
			} catch (Exception e) {
				log.error("getSummary", e);
			}
		}
		return tl;
	}

	@Override
	public void getTabView(FragmentActivity fragmentActivity, ViewPager2 pager, TabLayout tabLayout, TestSummary summary) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier()); 
			if (td != null) {
				// This cast requires mActivity to be a FragmentActivity; otherwise the
				// ClassCastException is caught and logged and no tabs are set.
				pager.setAdapter(new PagerAdapterHPXXKV((FragmentActivity)mActivity, td));
				tabMediatorAttach(tabLayout, pager);
			}
		} catch (Exception e) {
			log.error("getTabView", e);
		}
	}

	@Override
	public void recordAudio(TestSummary summary) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td != null) {
				// Attachments are keyed by the test's serial and the date in epoch milliseconds as
				// text, the same key that takePicture, showMap and createPages use.
				File audioFile = database.getAudioFile(td.getSerial(), "" + td.getDate().getTime());
				// The Audio helper is created on first use and then reused by later calls on this
				// adapter.
				if (mAudio == null) {
					mAudio = new Audio(mActivity);
				}
				mAudio.setFile(audioFile);
				mAudio.showDialog("" + td.getTestNumber());
			}
		} catch (Exception e) {
			log.error("recordAudio", e);
		}
	}

	@Override
	public void takePicture(TestSummary summary) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td != null) {
				// Picture is a shared instance, initialized only the first time this adapter needs
				// it.
				if (mPicture == null) {
					mPicture = Picture.getInstance();
					mPicture.initialize(mActivity, null);
				}
				File pictureFile = database.getPictureFile(td.getSerial(), "" + td.getDate().getTime());
				mPicture.showDialog(pictureFile);
			}
		} catch (Exception e) {
			log.error("takePicture", e);
		}
	}

	@Override
	public void getGPS(TestSummary summary, ImageButton imageButton) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td != null) {
				// The callback updates the button through runOnUiThread, so view changes run on
				// the UI thread whichever thread reports the state.
				GPS.GpsInterface gpsInterface = new GPS.GpsInterface() {
					final CommonUI commonUI = new CommonUI(mActivity);
					@Override
					public void GpsData(int state, String[] gpsData) {
						switch (state) {
							case 0: mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_wait_black, false)); break;
							case 1: {
								// State 1 with data stores longitude, latitude, altitude and
								// accuracy from indexes 0 to 3 and saves them with updateGpsData;
								// without data only the icon is restored.
								if (gpsData != null) {
									td.setGpsLongitude(Double.parseDouble(gpsData[0]));
									td.setGpsLatitude(Double.parseDouble(gpsData[1]));
									td.setGpsAltitude(Double.parseDouble(gpsData[2]));
									td.setGpsAcuraccy(Double.parseDouble(gpsData[3]));
									database.updateGpsData(td);
								}
								mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true));
								break;
							}
							case 2: mActivity.runOnUiThread(() -> commonUI.changeButtonImage(imageButton, R.drawable.ic_gps_small_black, true)); break;
						}
					}
				};
				mGPS = new GPS(gpsInterface, mActivity);
				// An accuracy of exactly 0 is taken as no stored fix, so a new reading is
				// requested; otherwise the stored values are offered in the replace dialog.
				if (td.getGpsAcuraccy() == 0) {
					mGPS.getDataGPS();
				} else {
					String[] s = new String[] {
							"" + td.getGpsLongitude(),
							"" + td.getGpsLatitude(),
							"" + td.getGpsAltitude(),
							"" + td.getGpsAcuraccy(),
					};
					mGPS.dialogConfirmReplace(s);
				}
			}
		} catch (Exception e) {
			log.error("getGPS", e);
		}
	}

	@Override
	public void showMap(TestSummary summary) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td == null) {return;}
			// The same accuracy-of-zero rule as getGPS decides whether a position exists; without
			// one, an alert is shown instead of the map.
			if (td.getGpsAcuraccy() == 0) {
				uiShowAlert();
			} else {
				MapData mapData = new MapData("" + td.getTestNumber(),
						td.getGpsLongitude(),
						td.getGpsLatitude(),
						"" + td.getGpsAltitude(),
						"" + td.getGpsAcuraccy());
				mAdapterFactory.getMapInstance().showMap(database.getMapSnapshotFile(td.getSerial(), "" + td.getDate().getTime()), mapData);
			}
		} catch (Exception e) {
			log.error("showMap", e);
		}
	}

	@Override
	public boolean delete(TestSummary summary) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			// Any exception, including one opening the database, gives false.
			return database.deleteTable(summary.getIdentifier());
		} catch (Exception e) {
			log.error("delete", e);
			return false;
		}
	}

	@Override
	public int getPageCount(TestSummary ts) {
		try (Database database = new Database(mActivity, ts.getModel(), ts.getDatabaseName())) {
			// The page count comes from a ReportPDF built only from the temporary folder, without
			// loading the test, and is 0 if that fails.
			ReportPDF reportPDF = new ReportPDF((FragmentActivity)mActivity, database.getTemporaryFolder(), database.getTemporaryFolder(), null);
			return reportPDF.getPageCount();
		} catch (Exception e) {
			log.error("createPages", e);
		}

		return 0;
	}
	
	@Override
	public void createPages(TestSummary summary, PdfDocument pdfDocument) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			ReportPDF reportPDF = new ReportPDF((FragmentActivity)mActivity, database.getTemporaryFolder(), database.getTemporaryFolder(), null);
			Device device = new Device();
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td == null) return;
			// The adapter's date and time formats are pushed onto the test's device before
			// rendering, so the report uses them.
			td.getDevice().setDateFormat(mDateFormat);
			td.getDevice().setTimeFormat(mTimeFormat);
			// The test result is turned into four hex digits and then into a bit array. Bit 4
			// forces yellow; bits 2 and 3 both set give green; bit 3 without bit 2 gives red; any
			// other mix gives yellow.
			String sTestResult = MUtils.intToHex(td.getTestResult(), 4);
			boolean[] b = MUtils.hexToBitArray(sTestResult);
			int color;
			if (b[4]) {
				color = ResourcesCompat.getColor(mActivity.getResources(), R.color.yellow, null);
			}
			else if (!b[2] || !b[3]) { //not passed
				if (!b[2] && b[3]) { //failed
					color = ResourcesCompat.getColor(mActivity.getResources(), R.color.red, null);
				}
				else { //aborted or undefined
					color = ResourcesCompat.getColor(mActivity.getResources(), R.color.yellow, null);
				}
			}
			else {
				color = ResourcesCompat.getColor(mActivity.getResources(), R.color.green, null);
			}
			// ohm stays null when the firmware has no resistance data, so the chart array passed
			// to generatePage then holds null in its third slot.
			File ohm = null;
			if (device.fwHasOhms(td.getFirmware())) {
				// Ohm Chart
				TimeChartView ohm1 = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_resistance), "\u03A9", td.getOhmMap(), false);
				ohm1.setLineColor(color);
				ohm = new File(database.getTemporaryFolder(), "ohm_chart.png");
				// Each chart is written to the temporary folder as a 600 by 1000 bitmap file, and
				// that file is what the page generator receives.
				ohm1.saveAsBitmapFile(ohm, 600, 1000);
			}
			// Volt & Amp Chart
			TimeChartView volt1 = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_voltage), "V", td.getVoltMap(), false);
			volt1.setLineColor(color);
			File volt = new File(database.getTemporaryFolder(), "volt_chart.png");
			volt1.saveAsBitmapFile(volt, 600, 1000);
			TimeChartView amp1 = new TimeChartView(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.md_current), "A", td.getAmpMap(), false);
			amp1.setLineColor(color);
			File amp = new File(database.getTemporaryFolder(), "amp_chart.png");
			amp1.saveAsBitmapFile(amp, 600, 1000);
			File picture = database.getPictureFile(td.getSerial(), "" + td.getDate().getTime());
			File map = database.getMapSnapshotFile(td.getSerial(), "" + td.getDate().getTime());
			reportPDF.generatePage(pdfDocument, td, device, picture, map, new File[] {volt, amp, ohm});
			
			// After the page is generated, every regular file in the temporary folder is deleted,
			// not only the three charts. If an earlier step throws, this cleanup is skipped and
			// the files remain.
			if (database.getTemporaryFolder() != null && database.getTemporaryFolder().listFiles() != null) {
				for (File file: Objects.requireNonNull(database.getTemporaryFolder().listFiles())) {
					if (file.isFile() && file.exists()) {
						//noinspection ResultOfMethodCallIgnored
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			log.error("createPages", e);
		}
	}
	
	@Override
	public File exportCsv(TestSummary summary) {
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td != null) {
				// This local pattern has the same pattern and US locale as the field, so CSV dates
				// match the summary format.
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

				StringBuffer sb = new StringBuffer();

				buffAdd(sb, mActivity.getString(R.string.test_number), "" + td.getTestNumber());
				buffAdd(sb, mActivity.getString(R.string.date), mSimpleDateFormat.format(td.getDate()));
				// Duration is taken from the elapsed time of the last measurement.
				String duration = NumberParser.getTimeFormattedString(td.getMeasurementLast().getElapsed());
				buffAdd(sb, mActivity.getString(R.string.duration_mmss), duration);
				String result, reason;
				String sTestResult = MUtils.intToHex(td.getTestResult(), 4);
				boolean[] b = MUtils.hexToBitArray(sTestResult);
				// Bit 0 (spark) outranks bit 1 (overcurrent) for the reason. If neither is set,
				// the reason is a dash placeholder.
				if (b[0]) {
					reason = mActivity.getString(R.string.spark_detection).toUpperCase();
				}
				else if (b[1]) {
					reason = mActivity.getString(R.string.overcurrent).toUpperCase();
				}
				else {
					reason = "- - -";
				}
				// Result uses the same bits 2 and 3 as the PDF colour: both set pass, only 3 fail,
				// only 2 aborted, neither a dash placeholder. Bit 4 is not consulted here.
				if (b[2] && b[3]) {
					result = mActivity.getString(R.string.pass);
				}
				else if (!b[2] && b[3]) {
					result = mActivity.getString(R.string.fail);
				}
				else {
					result = b[2] ? mActivity.getString(R.string.aborted) : " - - - ";
				}
				buffAdd(sb, mActivity.getString(R.string.result), result);
				buffAdd(sb, mActivity.getString(R.string.reason), reason);
				buffAdd(sb, mActivity.getString(R.string.md_model), td.getModel());
				buffAdd(sb, mActivity.getString(R.string.md_serial), td.getSerial());

				//header:
				boolean h = td.getDevice().fwHasOhms(td.getFirmware());
				if (h) {
					buffAdd(sb, "MM:SS", "U", "", "I", "", "R", "");
				}
				else {
					buffAdd(sb, "MM:SS", "U", "", "I", "");
				}

				FormatData formatData = new FormatData();
				for (Measurement m: td.getMeasurement()) {
					String tFv = formatData.formatElapsedTime(m.getElapsed());
					String tVv = formatData.formatVoltage(m.getVoltage());
					// tRv holds the formatted current and tAv the formatted resistance, so each
					// row goes elapsed, voltage, current, then resistance, matching U, I, R in the
					// header.
					String tRv = formatData.formatCurrentRT(m.getCurrent(), td.getFirmware());
					String tAv = formatData.formatResistance(m.getResistance(), m.getStats());
					if (h) {
						String[] data = split(tFv, tVv, tRv, tAv);
						buffAdd(sb, data);
					} else {
						String[] data = split(tFv, tVv, tRv);
						buffAdd(sb, data);
					}
				}
				// The CSV file comes from saveCsvFile; a missing test or any exception makes the
				// method return null instead.
				return saveCsvFile(sb.toString(), summary);
			}
		} catch (Exception e) {
			log.error("exportCsv", e);
		}
		return null;
	}
	
	@Override
	public File exportProprietaryFormat(TestSummary summary) { //xml
		try (Database database = new Database(mActivity, summary.getModel(), summary.getDatabaseName())) {
			TestDataAndroid td = database.getResult(summary.getIdentifier());
			if (td != null) {
				// The XML file is written to the test temp folder under the name from
				// generateFileName.
				File file = new File(getTestTemp(), generateFileName(summary));
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				Transformer transformer;
				DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
				DOMImplementation domImplementation = docBuilder.getDOMImplementation();
				Document document = domImplementation.createDocument(null, "test", null);
				Element eRoot = document.getDocumentElement();

				//add number:
				Element eName = document.createElement("testNumber");
				eName.appendChild(document.createTextNode("" + td.getTestNumber()));
				eRoot.appendChild(eName);
				//add date:
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				eName = document.createElement("date");
				eName.appendChild(document.createTextNode(mSimpleDateFormat.format(td.getDate())));
				eRoot.appendChild(eName);
				//add model:
				eName = document.createElement("model");
				eName.appendChild(document.createTextNode(td.getModel()));
				eRoot.appendChild(eName);
				//add serial:
				eName = document.createElement("serialNumber");
				eName.appendChild(document.createTextNode(td.getSerial()));
				eRoot.appendChild(eName);
				//add versionPreffix:
				eName = document.createElement("versionPreffix");
				// versionPreffix is always written as the literal 1.
				eName.appendChild(document.createTextNode("1"));
				eRoot.appendChild(eName);
				//add hardware:
				eName = document.createElement("hardware");
				eName.appendChild(document.createTextNode("" + td.getHardware()));
				eRoot.appendChild(eName);
				//add firmware:
				eName = document.createElement("firmware");
				eName.appendChild(document.createTextNode("" + td.getFirmware()));
				eRoot.appendChild(eName);
				//add mode:
				eName = document.createElement("mode");
				eName.appendChild(document.createTextNode("" + td.getMode()));
				eRoot.appendChild(eName);

				//add PI_Result:
				eName = document.createElement("piResult");
				eName.appendChild(document.createTextNode("" + td.getPI()));
				eRoot.appendChild(eName);
				//add SVT:
				eName = document.createElement("svt");
				eName.appendChild(document.createTextNode("" + td.getSVT()));
				eRoot.appendChild(eName);
				//add testResult:
				eName = document.createElement("testResult");
				eName.appendChild(document.createTextNode("" + td.getTestResult()));
				eRoot.appendChild(eName);
				//add title:
				eName = document.createElement("title");
				eName.appendChild(document.createTextNode(td.getReportTitle()));
				eRoot.appendChild(eName);
				//add description:
				eName = document.createElement("description");
				eName.appendChild(document.createTextNode(td.getReportDescription()));
				eRoot.appendChild(eName);
				//add conclusion:
				eName = document.createElement("conclusion");
				eName.appendChild(document.createTextNode(td.getReportConclusion()));
				eRoot.appendChild(eName);

				//add results:
				Element eResult = document.createElement("results");
				// Measurements are written raw, without the FormatData formatting used for CSV.
				// Each result holds seconds, voltage, resistance, current and stats in that order.
				for (Measurement m: td.getMeasurement()) {
					eName = document.createElement("result");
					Element eSeconds = document.createElement("seconds");
					Element eVoltage = document.createElement("voltage");
					Element eResistance = document.createElement("resistance");
					Element eCurrent = document.createElement("current");
					Element eStats = document.createElement("stats");
					eSeconds.appendChild(document.createTextNode("" + m.getElapsed()));
					eVoltage.appendChild(document.createTextNode("" + m.getVoltage()));
					eResistance.appendChild(document.createTextNode(m.getResistance() + ""));
					eCurrent.appendChild(document.createTextNode("" + m.getCurrent()));
					eStats.appendChild(document.createTextNode("" + m.getStats()));
					eName.appendChild(eSeconds);
					eName.appendChild(eVoltage);
					eName.appendChild(eResistance);
					eName.appendChild(eCurrent);
					eName.appendChild(eStats);
					eResult.appendChild(eName);
				}
				eRoot.appendChild(eResult);

				// write the content into xml file
				DOMSource domSource = new DOMSource(document);
				StreamResult streamResult = new StreamResult(new FileOutputStream(file));
				try {
					transformer = TransformerFactory.newInstance().newTransformer();
					// The declared encoding is ISO-8859-1, and the transformer applies it to the
					// bytes it writes.
					transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.transform(domSource, streamResult);
				} finally {
					// The output stream is closed by hand here, whether or not the transform succeeded.
					streamResult.getOutputStream().close();
				}
				// The file is returned only after the transform succeeded; a failure in it
				// propagates to the outer catch, which logs it and returns null.
				return file;
			}
		} catch (Exception e) {
			log.error("exportProprietaryFormat", e);
		}
		return null;
	}
}
