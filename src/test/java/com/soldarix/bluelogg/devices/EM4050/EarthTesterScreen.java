/*
 * Gives the instrument screen tests shared steps: taps on views in main, clicks, typing and list
 * picks in the newest dialog, a test ended by writing result blocks into instrument memory, and
 * reads of the XML files the screen stores for each model. A subclass must set instrument and main
 * before most helpers run, since they go through those fields; dialog() alone uses neither.
 */
package com.soldarix.bluelogg.devices.EM4050;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.stub.Host;
import com.soldarix.bluelogg.stub.Instrument;
import com.soldarix.modbus.CoreTestBase;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What the EM4050 and EM4058 screen tests share: the taps on the screen and its dialogs, a test
 * ended with result blocks in the instrument's memory, and the session files the screen stores.
 */
public abstract class EarthTesterScreen extends CoreTestBase {
    /**
     * model picks the folder under DEVICES, status is the register whose bit 0 finish clears, and
     * resultWait is the time run after that.
     */
    private final String model;
    private final int status;
    private final long resultWait;
    protected Instrument instrument;
    protected Main main;

    /** The model names the data folder; status is the first status register. */
    protected EarthTesterScreen(String model, int status, long resultWait) {
        this.model = model;
        this.status = status;
        this.resultWait = resultWait;
    }

    /** A new session from the files manager: the site first (there is none yet), then the setup. */
    protected void newSession(String site, String object) {
        tap(R.id.bt_manager);
        click(R.id.btn_new);
        type(R.id.txt_site, site);
        type(R.id.txt_site_contact, "Ann");
        click(R.id.btn_site_save);
        ((Spinner) dialog().findViewById(R.id.spinner_sites)).setSelection(1);
        type(R.id.txt_object_name, object);
        click(R.id.btn_save);
    }

    /** The test stops with the given blocks last in the instrument's memory. */
    protected void finish(int pointer, String... blocks) {
        // Each block is 16 hex digits split into four registers, and the blocks end just before
        // pointer: with pointer 2 and two blocks, block 0 fills 0x8000 to 0x8003 and block 1 fills
        // 0x8004 to 0x8007. A block shorter than 16 digits makes substring throw.
        instrument.set(0x0200, pointer);
        for (int b = 0; b < blocks.length; b++) {
            for (int r = 0; r < 4; r++) {
                int register = 0x8000 + 4 * (pointer - blocks.length + b) + r;
                instrument.set(register, Integer.parseInt(blocks[b].substring(4 * r, 4 * r + 4), 16));
            }
        }
        // Only bit 0 is cleared, so other status bits the test set stay on.
        instrument.set(status, instrument.get(status) & ~1); // running bit off
        // resultWait is the host time the screen gets to read the blocks after the running bit
        // drops.
        Host.run(resultWait);
    }

    protected void tap(int id) {
        main.findViewById(id).performClick();
    }

    protected Dialog dialog() {
        // Returns the latest shown dialog, so once a message or confirmation appears, older
        // dialogs must be passed in explicitly.
        return ShadowDialog.getLatestDialog();
    }

    protected void click(int id) {
        click(dialog(), id);
    }

    protected void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    protected void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    protected void tab(int index) {
        ((TabHost) dialog().findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    protected void pick(int listId, int position) {
        pick(dialog(), listId, position);
    }

    protected void pick(Dialog dialog, int listId, int position) {
        ListView list = dialog.findViewById(listId);
        // A fresh row view is built for the click, and position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected ListView table() {
        ViewGroup chart = main.findViewById(R.id.chart);
        // The table is taken as the chart's last child.
        return (ListView) chart.getChildAt(chart.getChildCount() - 1);
    }

    protected Path lib(String name) {
        return new File(main.getFilesDir(), "DEVICES/" + model + "/lib/" + name).toPath();
    }

    protected Stream<Path> data() throws Exception {
        // Files.walk throws if the data folder is absent; stored indexes into this walk order.
        return Files.walk(new File(main.getFilesDir(), "DEVICES/" + model + "/data").toPath())
                .filter(p -> p.toString().endsWith(".xml"));
    }

    protected File stored(int index) throws Exception {
        return data().map(Path::toFile).collect(Collectors.toList()).get(index);
    }

    /**
     * Reads the first stored XML as UTF-8; tests with a single session take it as that session.
     */
    protected String stored() throws Exception {
        return new String(Files.readAllBytes(stored(0).toPath()), StandardCharsets.UTF_8);
    }
}
