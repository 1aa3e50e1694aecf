/*
 * Wraps a file name that ends in a fixed 15-character date/time part and splits it into a site
 * name and a date. The site name is everything before that part with underscores turned to spaces.
 * The date part loses underscores and hyphens and is then read by position as year, month, day,
 * hour and minute. Names shorter than 15 characters make substring throw.
 */
package com.soldarix.bluelogg.devices.TM25R;

public class ListSites {

    private final String url;
    public ListSites(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getSiteName() {
        return parseFileNameTestsite(url);
    }

    public String getFileDate() {
        return parseFileNameDate(url);
    }

    public String getFileDateTime() {
        return parseFileNameDateTime(url);
    }

    public String parseFileNameDate(String name) {
        // After removing separators at least 12 characters must remain: positions 0-3 year, 4-6
        // month, 6-8 day, 8-10 hour, 10-12 minute; hour and minute are read but only the date is
        // returned.
        String date = name.substring(name.length()-15).replace("_","").replace("-","");
        String ano = date.substring(0,4);
        String mes = date.substring(4,6);
        String dia = date.substring(6,8);
        String hora = date.substring(8,10);
        String minuto = date.substring(10,12);
        return ano + "-" + mes + "-" + dia;
    }

    public String parseFileNameDateTime(String name) {
        String date = name.substring(name.length()-15).replace("_","").replace("-","");
        String ano = date.substring(0,4);
        String mes = date.substring(4,6);
        String dia = date.substring(6,8);
        String hora = date.substring(8,10);
        String minuto = date.substring(10,12);
        return ano + "-" + mes + "-" + dia + " " + hora + ":" + minuto;
    }

    /**
     * For example "Main_Yard" followed by the 15-character date part gives "Main Yard".
     */
    public String parseFileNameTestsite(String name) {
        return name.substring(0, name.length()-15).replace("_"," ");
    }
}
