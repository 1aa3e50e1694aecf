/*
 * Saves one MTD20KWR session through Database in the order a screen would: model, folder, company
 * and sites files, a site, a new session, an object and one measured value. It then checks the
 * session from the other side. SavedTests lists it under device id 20, Database reads the
 * measurement back by the listed identifier, and the device-20 adapter exports it to CSV.
 */
package com.soldarix.bluelogg.devices.MTD20KWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.filesmanager.SavedTests;
import com.soldarix.bluelogg.filesmanager.TestSummary;
import com.soldarix.bluelogg.filesmanager.adapters.DevicesAdapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** A session saved through the store, as the MTD20KWR screen saves it, is what the files manager lists and exports. */
    @Test
    public void savedSessionIsReadBackByTheFilesManager() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Database db = new Database(activity, "MTD20KWR");
        db.setEquipmentModel("MTD20KWR", "123456");
        db.createFolder();
        db.createCompanyFile();
        db.createSitesFile();
        db.addSite("Plant", "Ann", "Main St", "Town", "ST", "1000", "555", "556");
        db.New("Plant", "", new Date(1700000000000L));
        db.Save();
        db.addTestObject("Rod 1");
        db.addNewMeasuredValues(1);
        MeasureAndroid measure = db.getLastMeasuredValues();
        measure.setTestNumber(1700000060000L);
        measure.setMode(1);
        measure.setTestType("Soil resistivity");
        measure.setResult("10.39 kΩ");
        measure.setRho("2.05 kΩ.m");
        measure.setDistance("1 m");
        measure.setRodDeep("0.25 m");
        db.addTestResult(measure);

        // The session is found through this separate list database, not through db, so the single
        // entry shows that Save registered it there.
        List<TestSummary> tests = new SavedTests(activity, "devices_list.db").getTestDataList();

        assertEquals(1, tests.size());
        TestSummary summary = tests.get(0);
        assertEquals(20, summary.getDeviceId());
        assertEquals("123456", summary.getSerial());
        // The comparison trims the subgroup, so it holds whether or not spaces surround the stored
        // site name.
        assertEquals("Plant", summary.getSubgroup().trim());
        // Results are looked up by the identifier SavedTests reports plus the object name, and the
        // long test number must come back unchanged.
        MeasureAndroid read = db.getTestResultsFromFile(summary.getIdentifier(), "Rod 1").get(0);
        assertEquals(1700000060000L, read.getTestNumber());
        assertEquals("0.25 m", read.getRodDeep());
        File csv = new DevicesAdapterFactory(activity).getAdapter(20).exportCsv(summary);
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // The rho value "2.05 kΩ.m" is expected as "2.05,kΩ.m", with its number and unit in
        // separate CSV columns; the first argument prints the whole file when the check fails.
        assertTrue(text, text.contains("Rod 1") && text.contains("2.05,kΩ.m") && text.contains("Ann"));
    }
}
