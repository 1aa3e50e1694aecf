/*
 * Callbacks the TM25R screens and dialogs call on their host: device updates, naming objects,
 * audio and picture display, export, file load, save, delete and close, object selection and
 * memory erase.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.content.DialogInterface;

import com.soldarix.modbus.TM25R.Device;

import java.io.File;

public interface DialogsInterface {

    void updateDevice(Device device);

    void newObjectName(String name);

    void playAudio(File audioFile, String title);

    void pictureShow(File pictureFile, DialogInterface.OnDismissListener onDismiss);

    void export(String file);

    void loadedFile(String fileName);

    void savedFile(String fileName, String oldFileName, String saved);

    void deletedFile(String fileName);

    void closeFile();

    void objectSelected();

    void eraseMemory();
}
