/*
 * Holds one saved record's id, name and change time for listing.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import java.util.Date;

public class FileDetails {
    public String recordName;
    public int id;
    public Date lastChanged;
}
