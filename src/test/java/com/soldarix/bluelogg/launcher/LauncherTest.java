/*
 * Drives the Launcher activity under Robolectric against a host stub with paired Bluetooth
 * instruments. It checks the four tabs, the rows of the device list, unpairing from a row, and the
 * hand-off to Main. Every test builds a fresh Launcher through launch() after start() has paired
 * the devices, so the list reflects only what start() and the test itself set up. Rows are read
 * back through the list's adapter by their model label.
 */
package com.soldarix.bluelogg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.ListDevicesAdapter;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private BluetoothDevice paired;
    private Launcher launcher;
    private ListView list;

    /**
     * Runs before each test and before launch(), so the list is built from these pairings; paired
     * is the instrument later unpaired or tapped in row 0.
     */
    @Before
    public void start() {
        Host.start();
        paired = Host.pair(new Instrument("MD10KVR", "123456"), "MD10KVR", "123456", "00:11:22:33:44:55");
        // a paired device whose name is no known model
        Host.pair(new Instrument("MD10KVR", "1"), "XK99", "1", "00:11:22:33:44:66");
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so the views
        // looked up below already exist.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        list = launcher.findViewById(R.id.list);
    }

    private String row(int position) {
        // Builds a fresh row view for the position from the adapter instead of reading a laid-out
        // child, so it works before the list has been measured.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.lbl_model)).getText().toString();
    }

    @Test
    public void opensWithFourTabsEachPageBuilt() {
        launch();
        TabLayout tabs = launcher.findViewById(R.id.ui_tab_layout);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) ((ViewPager) launcher.findViewById(R.id.ui_view_pager)).getAdapter();
        String[] names = {"Devices", "Files", "Reports", "About"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
            assertNotNull(pages.getItem(i).getView());
        }
    }

    @Test
    public void devicesTabListsKnownModelsAndFoundInstruments() {
        launch();
        // Two devices are paired but XK99 is filtered out, so one row remains; its label joins
        // model and serial with a space.
        assertEquals(1, list.getCount());
        assertEquals("MD10KVR 123456", row(0));

        launcher.findViewById(R.id.bt_scan).performClick();
        Host.run(100);
        BluetoothDevice found = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:11:22:33:44:77");
        // The name EM4058-777 is shown as EM4058 777 in row 1, after the paired row.
        shadowOf(found).setName("EM4058-777");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Host.run(100);
        assertEquals(2, list.getCount());
        assertEquals("EM4058 777", row(1));
    }

    @Test
    public void longPressUnpairs() {
        shadowOf(paired).setCreatedBond(true);
        launch();
        // A long press on row 0 opens a confirmation dialog, and only its yes button removes the
        // row and the bond.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(0, list.getCount());
        assertEquals(BluetoothDevice.BOND_NONE, paired.getBondState());
    }

    @Test
    public void trashButtonOnAPairedRowUnpairs() {
        shadowOf(paired).setCreatedBond(true);
        launch();
        // populateItems creates the list's child views; without it getChildAt(0) has no row to
        // click.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.bt_unpair).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(0, list.getCount());
        assertEquals(BluetoothDevice.BOND_NONE, paired.getBondState());
    }

    @Test
    public void tapOnRowStartsMainWithItsExtras() {
        launch();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", intent.getStringExtra("MAC"));
        assertEquals("123456", intent.getStringExtra("SERIAL"));
        assertEquals("MD10KVR", intent.getStringExtra("MODEL"));
        // 10000 is the same id the legacy protocol gives an MD10KVR model line.
        assertEquals(10000, intent.getIntExtra("ID", -1));
        // The Launcher finishes itself once Main is started.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void modelWithoutScreenLeadsBackToTheList() {
        Host.pair(new Instrument("MD5060e", "42"), "MD5060e", "42", "00:11:22:33:44:88");
        launch();
        ListDevicesAdapter rows = (ListDevicesAdapter) list.getAdapter();
        // The order of the two paired MD devices is not fixed here, so the row is picked by name.
        int row = rows.getDevice(0).getName().equals("MD5060e") ? 0 : 1;
        list.performItemClick(rows.getView(row, null, list), row, row);
        // Only create() is run, so Main must finish, show the toast and start Launcher while it is
        // being created.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(launcher).getNextStartedActivity()).create().get();
        assertTrue(main.isFinishing());
        assertEquals("MD5060e is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(Launcher.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
