package com.soldarix.bluelogg.extended;

/*
 * Notifies the listener of the chosen report export options.
 */
public interface ReportProviderListener {
    /**
     * Passes the chosen export directory and whether only the selected items are exported.
     */
    void onExportOptions(String directory, boolean filterBySelected);
}
