/*
 * Callback Audio uses to hand back its file when the dialog closes.
 */
package com.soldarix.bluelogg.extended;

import java.io.File;

public interface AudioCloseDialogInterface {
    public void audioDialogClosed(File file);
}
